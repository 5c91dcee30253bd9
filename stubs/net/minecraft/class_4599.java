// Stand-in for Minecraft 1.21.1 (client): BufferBuilderStorage. Not the game's code; written from the mod's calls.
package net.minecraft;

/** The client's buffers. A host driver hands in the buffer source of the frame it draws. */
public class class_4599 {
    private class_4597 entityVertexConsumers;

    /** getEntityVertexConsumers: the buffer source entities are drawn with; null before any frame. */
    public class_4597 method_23000() {
        return entityVertexConsumers;
    }

    /** Stand-in: set by a host driver to the buffers of the frame it draws. */
    public void setEntityVertexConsumers(class_4597 buffers) {
        this.entityVertexConsumers = buffers;
    }
}
