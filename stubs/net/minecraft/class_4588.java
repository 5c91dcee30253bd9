// Stand-in for Minecraft 1.21.1 (client): VertexConsumer. Not the game's code; written from the mod's calls.
package net.minecraft;

/** Receives vertices one element at a time; every call returns the consumer for chaining. */
public interface class_4588 {
    /** vertex position */
    class_4588 method_22912(float x, float y, float z);

    /** color, packed ARGB */
    class_4588 method_39415(int argb);

    /** texture coordinates */
    class_4588 method_22913(float u, float v);

    /** packed overlay coordinates */
    class_4588 method_22922(int overlay);

    /** packed light */
    class_4588 method_60803(int light);

    /** normal */
    class_4588 method_22914(float x, float y, float z);
}
