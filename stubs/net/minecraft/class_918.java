// Stand-in for Minecraft 1.21.1 (client): ItemRenderer. Not the game's code; written from the mod's calls.
package net.minecraft;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.client.GeoRenderProvider;

/**
 * Draws an item as one textured quad: a unit square centred on the current origin in the XY plane,
 * facing +Z, into the entity-translucent layer of "<item ns>:textures/item/<item path>.png".
 * Empty stacks draw nothing; an item missing from the item registry throws. A stack whose GeckoLib
 * render provider supplies an item renderer is drawn by that renderer instead (GeckoLib's part in
 * the game).
 */
public class class_918 {
    public class_918() {
    }

    /** renderItem(entity, stack, mode, leftHanded, matrices, vertexConsumers, world, light, overlay, seed) */
    public void method_23177(class_1309 entity, class_1799 stack, class_811 mode, boolean leftHanded,
                             class_4587 matrices, class_4597 vertexConsumers, class_638 world,
                             int light, int overlay, int seed) {
        class_756 geoRenderer = GeoRenderProvider.of(stack).getGeoItemRenderer();
        if (geoRenderer != null) geoRenderer.method_3166(stack, mode, matrices, vertexConsumers, light, overlay);
        else emitQuad(stack, matrices, vertexConsumers, light, overlay);
    }

    static void emitQuad(class_1799 stack, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {
        if (stack.method_7960()) return;
        class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
        if (itemId == null) throw new IllegalStateException("item is not in the item registry: " + stack.method_7909());
        class_2960 texture = class_2960.method_60655(itemId.method_12836(), "textures/item/" + itemId.method_12832() + ".png");
        class_4588 vc = vertexConsumers.getBuffer(class_1921.method_23580(texture));

        Matrix4f position = matrices.method_23760().method_23761();
        Vector3f n = matrices.method_23760().method_23762().transform(new Vector3f(0f, 0f, 1f)).normalize();
        float[][] corners = {{0f, 0f}, {1f, 0f}, {1f, 1f}, {0f, 1f}};
        Vector3f p = new Vector3f();
        for (float[] c : corners) {
            position.transformPosition(c[0] - 0.5f, c[1] - 0.5f, 0f, p);
            vc.method_22912(p.x, p.y, p.z)
                    .method_39415(-1)
                    .method_22913(c[0], 1f - c[1])
                    .method_22922(overlay)
                    .method_60803(light)
                    .method_22914(n.x, n.y, n.z);
        }
    }
}
