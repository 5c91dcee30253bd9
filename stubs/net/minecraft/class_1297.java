// Stand-in for Minecraft 1.21.1 (client): Entity. Not the game's code; written from the mod's calls.
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** An entity in a world: id, uuid, age, current and previous position, and an optional vehicle. */
public class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();
    private final class_638 world;
    private final UUID uuid;
    /** age in ticks */
    public int field_6012;

    private double x, y, z;
    private double prevX, prevY, prevZ;
    private class_1297 vehicle;

    public class_1297(class_638 world, UUID uuid) {
        this.world = world;
        this.uuid = uuid;
    }

    /** getId: unique per entity in this JVM, counting up from 1. */
    public int method_5628() {
        return id;
    }

    /** getUuid */
    public UUID method_5667() {
        return uuid;
    }

    /** getWorld */
    public class_638 method_37908() {
        return world;
    }

    /** setPosition: the current position only (the previous one moves on tick). */
    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** tick: previous position := current position, age + 1. */
    public void method_5773() {
        prevX = x;
        prevY = y;
        prevZ = z;
        field_6012++;
    }

    /** getLerpedPos: previous position + (current - previous) * tickDelta. */
    public class_243 method_30950(float tickDelta) {
        return new class_243(prevX + (x - prevX) * tickDelta, prevY + (y - prevY) * tickDelta, prevZ + (z - prevZ) * tickDelta);
    }

    /** getPos: the current position. */
    public class_243 method_19538() {
        return new class_243(x, y, z);
    }

    /** startRiding: refuses this entity itself and anything that would make a loop. */
    public boolean method_5804(class_1297 vehicle) {
        for (class_1297 v = vehicle; v != null; v = v.vehicle)
            if (v == this) return false;
        this.vehicle = vehicle;
        return true;
    }

    /** getRootVehicle: the bottom of the riding chain, or this entity when it rides nothing. */
    public class_1297 method_5668() {
        class_1297 root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }
}
