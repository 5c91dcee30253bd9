// Stand-in for Minecraft 1.21.1 (client): NativeImageBackedTexture. Not the game's code; written from the mod's calls.
package net.minecraft;

/** A texture backed by an image it owns. Uploads are counted instead of sent to a GPU. */
public class class_1043 implements AutoCloseable {
    private class_1011 image;
    private int uploads;

    public class_1043(class_1011 image) {
        this.image = image;
    }

    /** getImage, or null after close() */
    public class_1011 method_4525() {
        return image;
    }

    /** upload */
    public void method_4524() {
        if (image == null || image.isClosed()) throw new IllegalStateException("upload of a closed texture");
        uploads++;
    }

    /** Stand-in getter: how many times method_4524 ran. */
    public int uploadCount() {
        return uploads;
    }

    /** Closes the image and drops it. */
    @Override
    public void close() {
        if (image != null) {
            image.close();
            image = null;
        }
    }
}
