package com.velradex.equipmentlib;

import com.velradex.equipmentlib.example.HostDriver;

import java.nio.file.Path;

/** The one started host of the test run: the sample pack, test assets on the classpath, user DevPlayer. */
public final class TestHost {
    private TestHost() {
    }

    public static HostDriver host() {
        return HostDriver.start(Path.of("src/example/pack"), "DevPlayer");
    }
}
