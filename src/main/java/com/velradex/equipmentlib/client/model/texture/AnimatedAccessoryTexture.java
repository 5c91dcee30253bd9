package com.velradex.equipmentlib.client.model.texture;

import net.minecraft.class_1011;
import net.minecraft.class_1043;

import org.jetbrains.annotations.NotNull;

/**
 * Animated texture for a mesh accessory (see {@link AnimatedTextures}). Keeps the full frame strip
 * ({@link #source}) and copies only the currently displayed frame into this texture's own image,
 * re-uploading it when the frame changes. Owns the source image (closed via {@link #close}).
 */
public final class AnimatedAccessoryTexture extends class_1043 {

    @NotNull
    private final class_1011 source;

    private final int frameSize;

    private final int frameTime;

    private final int @NotNull [] frames;

    /** {@code -1} until first upload. */
    private int currentFrame = -1;

    public AnimatedAccessoryTexture(
            @NotNull final class_1011 source,
            final int frameTime,
            final int @NotNull [] frames
    ) {
        super(new class_1011(source.method_4307(), source.method_4307(), false));
        this.source = source;
        this.frameSize = source.method_4307();
        // Clamped to at least 1 so the division in tick can never divide by zero.
        this.frameTime = Math.max(1, frameTime);
        this.frames = frames;
        // With an empty frame list, frame 0 is uploaded once and tick never changes it.
        this.uploadFrame(frames.length > 0 ? frames[0] : 0);
    }

    /** Sets the uploaded frame for {@code worldTime} — a no-op when the frame did not change. */
    public void tick(final long worldTime) {
        if (this.frames.length == 0)
            return;
        // Example: worldTime 10, frameTime 3, four frames gives 10 / 3 = 3, then 3 % 4 = 3, so
        // frames[3]. The modulo runs on the long before the cast, so pos stays within the array.
        int pos = (int) ((worldTime / this.frameTime) % this.frames.length);
        // A negative worldTime leaves a negative remainder; shifting by the length wraps it back
        // into range.
        if (pos < 0)
            pos += this.frames.length;
        final int frame = this.frames[pos];
        if (frame != this.currentFrame)
            this.uploadFrame(frame);
    }

    private void uploadFrame(final int frame) {
        final class_1011 dst = this.method_4525();
        // Without an image nothing is copied and currentFrame is left as is, so a later tick tries
        // again.
        if (dst == null)
            return;
        // Copy the frame slice out of the strip into this texture's image; the offset moves it up
        // to row 0.
        this.source.method_47594(dst, 0, frame * this.frameSize, 0, -frame * this.frameSize,
                this.frameSize, this.frameSize, false, false);
        // Recorded so tick skips re-uploading a frame that is already shown.
        this.currentFrame = frame;
        this.method_4524();
    }

    @Override
    public void close() {
        // The source strip is owned here and is closed after the superclass.
        super.close();

        this.source.close();
    }

}
