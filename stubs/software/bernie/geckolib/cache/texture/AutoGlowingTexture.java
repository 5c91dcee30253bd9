// Stand-in for GeckoLib 4: glow-mask texture render types. Not GeckoLib's code; written from equipmentlib's calls.
package software.bernie.geckolib.cache.texture;

import net.minecraft.class_1921;
import net.minecraft.class_2960;

public final class AutoGlowingTexture {
    private AutoGlowingTexture() {}

    /**
     * The eyes (emissive) render layer of the texture's glow mask: same namespace, path with its
     * ".png" ending replaced by "_glowmask.png" ("textures/item/x.png" -> "textures/item/x_glowmask.png").
     */
    public static class_1921 getRenderType(class_2960 texture) {
        String path = texture.method_12832();
        if (path.endsWith(".png")) path = path.substring(0, path.length() - ".png".length());
        return class_1921.method_23026(class_2960.method_60655(texture.method_12836(), path + "_glowmask.png"));
    }
}
