// Stand-in for Minecraft 1.21.1 (client): NativeImage. Not the game's code; written from the mod's calls.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * An RGBA image held in memory. Colors are ints in ABGR order (alpha in the top byte, then blue,
 * green, red). Using a closed image throws IllegalStateException.
 */
public final class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public class_1011(int width, int height, boolean useStb) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** read(stream): decodes an image (PNG) through javax.imageio. */
    public static class_1011 method_4309(InputStream stream) throws IOException {
        BufferedImage image = ImageIO.read(stream);
        if (image == null) throw new IOException("Could not load image: unknown or broken format");
        class_1011 result = new class_1011(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < result.height; y++) {
            for (int x = 0; x < result.width; x++) {
                int argb = image.getRGB(x, y);
                int a = argb >>> 24, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
                result.pixels[y * result.width + x] = (a << 24) | (b << 16) | (g << 8) | r;
            }
        }
        return result;
    }

    /** getWidth */
    public int method_4307() {
        return width;
    }

    /** getHeight */
    public int method_4323() {
        return height;
    }

    /** getColor(x, y), ABGR */
    public int method_4315(int x, int y) {
        return live()[index(x, y)];
    }

    /** setColor(x, y, ABGR color) */
    public void method_4305(int x, int y, int color) {
        live()[index(x, y)] = color;
    }

    /**
     * copyRect(target, srcX, srcY, offsetX, offsetY, width, height, flipX, flipY): copies the
     * rectangle at (srcX, srcY) of this image into {@code target} at (srcX + offsetX, srcY + offsetY),
     * mirrored when asked. Both rectangles must lie inside their images.
     */
    public void method_47594(class_1011 target, int srcX, int srcY, int offsetX, int offsetY, int w, int h,
                             boolean flipX, boolean flipY) {
        int dstX = srcX + offsetX, dstY = srcY + offsetY;
        int[] src = live();
        int[] dst = target.live();
        if (!inside(this, srcX, srcY, w, h) || !inside(target, dstX, dstY, w, h))
            throw new IllegalArgumentException("copy rectangle " + w + "x" + h + " from (" + srcX + "," + srcY + ") of "
                    + width + "x" + height + " to (" + dstX + "," + dstY + ") of " + target.width + "x" + target.height + " is out of bounds");
        int[] copy = src == dst ? src.clone() : src;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int tx = dstX + (flipX ? w - 1 - i : i);
                int ty = dstY + (flipY ? h - 1 - j : j);
                dst[ty * target.width + tx] = copy[(srcY + j) * width + srcX + i];
            }
        }
    }

    @Override
    public void close() {
        pixels = null;
    }

    /** Stand-in getter: whether close() has run. */
    public boolean isClosed() {
        return pixels == null;
    }

    private static boolean inside(class_1011 image, int x, int y, int w, int h) {
        return w >= 0 && h >= 0 && x >= 0 && y >= 0 && (long) x + w <= image.width && (long) y + h <= image.height;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of " + width + "x" + height);
        return y * width + x;
    }

    private int[] live() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated (closed)");
        return pixels;
    }
}
