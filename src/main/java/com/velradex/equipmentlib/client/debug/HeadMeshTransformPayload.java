/*
 * Carries an opaque byte array on the equipmentlib head_mesh_transform channel; the codec moves
 * the bytes between buffer and record unchanged and does no parsing, which is left to the receiver
 * of the data array.
 */
package com.velradex.equipmentlib.client.debug;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Clientbound payload carrying a head-mesh transform snapshot.
 *
 * @param data opaque encoded snapshot bytes
 */
public record HeadMeshTransformPayload(byte[] data) implements class_8710 {

    public static final class_2960 CHANNEL =
            class_2960.method_60655("equipmentlib", "head_mesh_transform");

    public static final class_8710.class_9154<HeadMeshTransformPayload> ID =
            new class_8710.class_9154<>(CHANNEL);

    public static final class_9139<class_9129, HeadMeshTransformPayload> CODEC =
            new class_9139<>() {
                @Override
                public HeadMeshTransformPayload decode(class_9129 buf) {
                    // The array is sized to every remaining readable byte, so this payload must
                    // occupy the rest of the buffer; an empty remainder gives a zero-length array
                    // rather than an error.
                    final byte[] data = new byte[buf.readableBytes()];
                    buf.method_52979(data);
                    return new HeadMeshTransformPayload(data);
                }

                @Override
                public void encode(class_9129 buf, HeadMeshTransformPayload value) {
                    buf.method_52983(value.data);
                }
            };

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
