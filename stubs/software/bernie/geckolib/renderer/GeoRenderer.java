// Stand-in for GeckoLib 4: renderer contract. Not GeckoLib's code; written from equipmentlib's calls.
package software.bernie.geckolib.renderer;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/** A renderer of a GeoModel for animatables of type T. */
public interface GeoRenderer<T extends GeoAnimatable> {
    GeoModel<T> getGeoModel();

    /**
     * The texture of the animatable: its model's texture resource. Declared only here (not in the
     * renderer classes) so that a call through a raw renderer type has a single candidate.
     */
    default class_2960 getTextureLocation(T animatable) {
        return getGeoModel().getTextureResource(animatable);
    }

    /** Draws the baked model again into the given buffer (same quads as the main pass). */
    default void reRender(BakedGeoModel model, class_4587 poseStack, class_4597 bufferSource, T animatable,
                          class_1921 renderType, class_4588 buffer, float partialTick,
                          int packedLight, int packedOverlay, int colour) {
        GeoQuads.emit(model, poseStack, buffer, packedLight, packedOverlay, colour);
    }
}

/**
 * The drawing shared by the stand-in renderers: for every bone that is not hidden, one quad per
 * cube (its front face, at z = origin), at (cube origin + bone position) / 16 and cube size / 16,
 * moved through the matrix stack's current pose, with normal (0, 0, -1) through its normal matrix.
 */
final class GeoQuads {
    private GeoQuads() {}

    static void emit(BakedGeoModel model, class_4587 matrices, class_4588 buffer, int light, int overlay, int color) {
        Matrix4f pose = matrices.method_23760().method_23761();
        Matrix3f normalMatrix = matrices.method_23760().method_23762();
        Vector3f normal = normalMatrix.transform(0f, 0f, -1f, new Vector3f());
        if (normal.lengthSquared() > 0f) normal.normalize();
        for (GeoBone bone : model.getBones()) {
            if (bone.isHidden()) continue;
            for (GeoBone.Cube cube : bone.getCubes()) {
                float x0 = (cube.originX() + bone.getPosX()) / 16f;
                float y0 = (cube.originY() + bone.getPosY()) / 16f;
                float z0 = (cube.originZ() + bone.getPosZ()) / 16f;
                float x1 = x0 + cube.sizeX() / 16f;
                float y1 = y0 + cube.sizeY() / 16f;
                vertex(buffer, pose, normal, x0, y0, z0, 0f, 1f, light, overlay, color);
                vertex(buffer, pose, normal, x1, y0, z0, 1f, 1f, light, overlay, color);
                vertex(buffer, pose, normal, x1, y1, z0, 1f, 0f, light, overlay, color);
                vertex(buffer, pose, normal, x0, y1, z0, 0f, 0f, light, overlay, color);
            }
        }
    }

    private static void vertex(class_4588 buffer, Matrix4f pose, Vector3f normal, float x, float y, float z,
                               float u, float v, int light, int overlay, int color) {
        Vector3f p = pose.transformPosition(x, y, z, new Vector3f());
        buffer.method_22912(p.x, p.y, p.z)
                .method_39415(color)
                .method_22913(u, v)
                .method_22922(overlay)
                .method_60803(light)
                .method_22914(normal.x, normal.y, normal.z);
    }
}
