/*
 * Draws the GeoItem equipment that EquipmentLibAPI reports for an entity's UUID when a given armor
 * slot renders. The public renderArmorItem copies that list, keeps the class_1738 entries and
 * passes each one to the private overload. The overload skips items whose slot differs and items
 * that are not EquipmentsArmorItem. Skin-layer items are drawn onto a model from
 * SkinLayerModelCache with their own texture. Animated items go through GeckoLib: frozen
 * controllers are stopped, part transforms are copied from the context model, and, when
 * player-animator is present, EmoteSync moves bones to follow emote offsets before the draw.
 * Failures are logged per item and never thrown.
 */
package com.velradex.equipmentlib.api.renderer;

import com.google.common.collect.Lists;
import com.velradex.equipmentlib.api.EquipmentLibAPI;
import com.velradex.equipmentlib.client.mixins.armor.accessors.ArmorFeatureRendererAccessor;
import com.velradex.equipmentlib.client.mixins.armor.accessors.FeatureRendererAccessor;
import com.velradex.equipmentlib.client.model.registry.EquipmentArmorModels;
import com.velradex.equipmentlib.client.model.registry.SkinLayerModelCache;
import com.velradex.equipmentlib.common.items.EquipmentsArmorItem;

import dev.kosmx.playerAnim.core.impl.AnimationProcessor;
import dev.kosmx.playerAnim.core.util.SetableSupplier;
import dev.kosmx.playerAnim.impl.IMutableModel;

import java.util.List;
import java.util.UUID;

import lombok.NonNull;

import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1738;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_970;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

/**
 * Утилитарный класс для рендеринга надетых предметов брони.
 */
public final class EquipmentArmorItemRenderer {

    private static final Logger LOGGER = LoggerFactory.getLogger(EquipmentArmorItemRenderer.class);
    /**
     * Computed once when the class is initialized; EmoteSync is only reached when this is true, so
     * its player-animator types are not touched otherwise.
     */
    private static final boolean DALDELIN_EMOTES_AVAILABLE = checkDaldelinEmotes();

    /**
     * Returns true only if both player-animator classes load by name; if either one is missing, it
     * logs at info level and returns false rather than failing.
     */
    private static boolean checkDaldelinEmotes() {
        try {
            Class.forName("dev.kosmx.playerAnim.impl.IMutableModel");
            Class.forName("dev.kosmx.playerAnim.core.impl.AnimationProcessor");
            LOGGER.info("DaldelinEmotes/player-animator detected — armor emote sync enabled");
            return true;
        } catch (ClassNotFoundException ignored) {
            LOGGER.info("DaldelinEmotes/player-animator not detected — armor emote sync disabled");
            return false;
        }
    }

    public <T extends class_1309, M extends class_572<T>, A extends class_572<T>> void renderArmorItem(
            @NonNull final class_4587 matrices, @NonNull final class_4597 vertexConsumers,
            @NonNull final T entity, @NonNull final class_1304 armorSlot,
            final int light, final float tickDelta,
            @NonNull final A model,
            @NonNull final class_970<T, M, A> armorFeatureRenderer
    ) {
        final @NonNull UUID uuid = entity.method_5667();
        final @NonNull List<GeoItem> geoItems = EquipmentLibAPI.getInstance().getRenderingEquipments(uuid);

        // A null or empty list means there is no equipment for this UUID, so nothing is drawn.
        if (geoItems == null || geoItems.isEmpty()) return;

        // Iterates over a copy, so changes to the API's list during rendering do not affect this
        // loop; entries that are not class_1738 are skipped silently.
        Lists.newArrayList(geoItems)
                .stream()
                .filter(geoItem -> geoItem instanceof class_1738)
                .forEach(geoItem -> this.renderArmorItem(
                        matrices, vertexConsumers, entity, armorSlot,
                        light, tickDelta,
                        model, armorFeatureRenderer,
                        (class_1738) geoItem, uuid
                ));
    }

    private <T extends class_1309, M extends class_572<T>, A extends class_572<T>> void renderArmorItem(
            @NonNull class_4587 matrices,
            @NonNull class_4597 vertexConsumers,
            @NonNull T entity,
            @NonNull class_1304 armorSlot,
            int light,
            float tickDelta,
            @NonNull A model,
            @NonNull class_970<T, M, A> armorFeatureRenderer,
            @NonNull class_1738 armorItem, @NonNull UUID uuid
    ) {
        // Each item is offered for every slot the caller renders; only an item whose
        // method_48398().method_48399() equals armorSlot is drawn in that pass.
        if (armorItem.method_48398().method_48399() != armorSlot)
            return;

        // Armor that is not an EquipmentsArmorItem falls through this check and is not drawn here.
        if (armorItem instanceof EquipmentsArmorItem equipmentsArmorItem) {
            // Skin-layer items return before the animated check, so they draw whether or not
            // isAnimated is set.
            if (equipmentsArmorItem.isSkinLayer()) {
                renderSkinLayerArmor(matrices, vertexConsumers, light, armorFeatureRenderer, equipmentsArmorItem);
                return;
            }

            // An item that is neither skin-layer nor animated draws nothing.
            if (!equipmentsArmorItem.isAnimated())
                return;

            try {
                equipmentsArmorItem.renderArmorItem(entity);

                // Stopping runs on every call after renderArmorItem(entity), so a controller whose
                // name is in the frozen list stays stopped; a null list leaves every controller
                // running.
                final @NonNull List<String> freezedAnimations = EquipmentLibAPI.getInstance().getFreezedAnimations(uuid);

                if (freezedAnimations != null) {
                    equipmentsArmorItem.getAnimationsControllers().forEach((name, controller) -> {
                        if (freezedAnimations.contains(name))
                            controller.stop();
                    });
                }

                final ArmorFeatureRendererAccessor<T, M, A> accessor = (ArmorFeatureRendererAccessor<T, M, A>) armorFeatureRenderer;
                final FeatureRendererAccessor<T, M> featureAccessor = (FeatureRendererAccessor<T, M>) armorFeatureRenderer;

                // The context model's state is passed to model with method_2818 first; when the
                // context model is a class_591, the per-part copies below then overwrite six of
                // model's parts.
                featureAccessor.invokeGetContextModel().method_2818(model);
                // Copy the outer-layer part transforms of the PlayerModel onto the armor model parts.
                final class_572<?> poseSourceForOuter = featureAccessor.invokeGetContextModel();
                if (poseSourceForOuter instanceof class_591<?> playerModel) {
                    model.field_3398.method_17138(playerModel.field_3394);
                    model.field_3391.method_17138(playerModel.field_3483);
                    model.field_3401.method_17138(playerModel.field_3486);
                    model.field_27433.method_17138(playerModel.field_3484);
                    model.field_3392.method_17138(playerModel.field_3479);
                    model.field_3397.method_17138(playerModel.field_3482);
                }

                // Sets part visibility on model for armorSlot through the accessor before the
                // GeckoLib model is fetched.
                accessor.invokeSetVisible(model, armorSlot);

                final class_1799 itemStack = equipmentsArmorItem.method_7854();
                final GeoRenderProvider provider = GeoRenderProvider.of(itemStack);

                // A stack that resolves to GeoRenderProvider.DEFAULT has no GeckoLib armor
                // renderer, so nothing is drawn.
                if (provider == GeoRenderProvider.DEFAULT) return;

                final @NonNull class_572<T> poseSource = featureAccessor.invokeGetContextModel();
                final class_572<?> geoModel = provider.getGeoArmorRenderer(entity, itemStack, armorSlot, poseSource);

                // Getting back null, or the pose source itself, means no separate armor model was
                // supplied; the texture lookup and bone access below also need a GeoArmorRenderer.
                if (geoModel == null || geoModel == poseSource) return;
                if (!(geoModel instanceof GeoArmorRenderer geoRenderer)) return;

                // Bone positions must be set before method_60879 draws, so the emote offsets
                // appear in the same frame.
                if (DALDELIN_EMOTES_AVAILABLE)
                    EmoteSync.apply(tickDelta, geoRenderer, model, poseSource);

                // The texture comes from the GeckoLib renderer for this item and becomes a render
                // layer through class_1921.method_25448; the model then draws with
                // class_4608.field_21444 as its overlay.
                class_2960 texture = geoRenderer.getTextureLocation(equipmentsArmorItem);
                class_1921 layer = class_1921.method_25448(texture);
                class_4588 vc = vertexConsumers.getBuffer(layer);
                geoModel.method_60879(matrices, vc, light, class_4608.field_21444);

            } catch (Exception exception) {
                LOGGER.warn("Failed to render armor item {}: {}", armorItem.getClass().getSimpleName(), exception.getMessage());
            }
        }
    }

    private <T extends class_1309, M extends class_572<T>, A extends class_572<T>> void renderSkinLayerArmor(
            @NonNull class_4587 matrices, @NonNull class_4597 vertexConsumers,
            int light, @NonNull class_970<T, M, A> armorFeatureRenderer,
            @NonNull EquipmentsArmorItem item
    ) {
        try {
            FeatureRendererAccessor<T, M> accessor = (FeatureRendererAccessor<T, M>) armorFeatureRenderer;
            M base = accessor.invokeGetContextModel();
            // The cast of the SkinLayerModelCache result is unchecked; if the type does not match,
            // it throws here and the catch below logs it.
            class_591<T> layer = (class_591<T>) SkinLayerModelCache.get(item.getSkinDilation());

            // The base context model's state is copied onto the layer model first, and field_3400
            // is cleared afterwards, so the copy cannot set it back before the draw.
            base.method_2818(layer);
            layer.field_3400 = false;

            // The texture is looked up by the item's identifier and drawn through
            // class_1921.method_23580, with 0xFFFFFFFF passed as the last render argument.
            class_2960 texture = EquipmentArmorModels.texture(item.getIdentifier());
            class_4588 vc = vertexConsumers.getBuffer(class_1921.method_23580(texture));
            layer.method_2828(matrices, vc, light, class_4608.field_21444, 0xFFFFFFFF);

        } catch (Exception exception) {
            LOGGER.warn("Failed to render skin-layer armor {}: {}", item.getIdentifier(), exception.getMessage());
        }
    }

    /**
     * Copies player-animator part offsets onto the GeckoLib bones. Only reached through apply,
     * which is gated by DALDELIN_EMOTES_AVAILABLE.
     */
    private static final class EmoteSync {
        /**
         * These pivots are subtracted from each part's position, so a part resting at its pivot
         * moves its bone by zero. Example: a left arm at x = 7 gives -(7 - 5) = -2 for the bone's
         * X, and a left leg at y = 14 gives -(14 - 12) = -2 for Y.
         */
        private static final float[] DEFAULT_HEAD = {0f, 0f, 0f};
        private static final float[] DEFAULT_BODY = {0f, 0f, 0f};
        private static final float[] DEFAULT_LEFT_ARM = {5f, 2f, 0f};
        private static final float[] DEFAULT_RIGHT_ARM = {-5f, 2f, 0f};
        private static final float[] DEFAULT_LEFT_LEG = {1.9f, 12f, 0f};
        private static final float[] DEFAULT_RIGHT_LEG = {-1.9f, 12f, 0f};

        /**
         * The raw GeoArmorRenderer and GeoModel types let the bone getters take the model without
         * matching generics, which is why warnings are suppressed. The processor comes from
         * armorModel, but offsets are read from playerModel. If armorModel does not implement
         * IMutableModel, the cast throws and the caller logs it. With no supplier, no processor or
         * an inactive one, bones are left untouched.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        static void apply(float tickDelta,
                          @NonNull GeoArmorRenderer<?> geo, @NonNull class_572<?> armorModel, @NonNull class_572<?> playerModel) {
            IMutableModel mut = (IMutableModel) armorModel;
            SetableSupplier<AnimationProcessor> sup = mut.getEmoteSupplier();
            if (sup == null) return;
            AnimationProcessor proc = sup.get();
            if (proc == null || !proc.isActive()) return;
            // The tick delta is handed to the processor before the parts are read.
            proc.setTickDelta(tickDelta);

            GeoArmorRenderer rawGeo = geo;
            GeoModel rawModel = rawGeo.getGeoModel();
            // The left arm pairs with field_27433 and the left leg with field_3397, matching the
            // pairing the caller uses when it copies part transforms.
            applyPosDelta(playerModel.field_3398, DEFAULT_HEAD, rawGeo.getHeadBone(rawModel));
            applyPosDelta(playerModel.field_3391, DEFAULT_BODY, rawGeo.getBodyBone(rawModel));
            applyPosDelta(playerModel.field_27433, DEFAULT_LEFT_ARM, rawGeo.getLeftArmBone(rawModel));
            applyPosDelta(playerModel.field_3401, DEFAULT_RIGHT_ARM, rawGeo.getRightArmBone(rawModel));
            applyPosDelta(playerModel.field_3397, DEFAULT_LEFT_LEG, rawGeo.getLeftLegBone(rawModel));
            applyPosDelta(playerModel.field_3392, DEFAULT_RIGHT_LEG, rawGeo.getRightLegBone(rawModel));
        }

        /**
         * Applies the position delta of the PlayerModel part (relative to its default pivot)
         * to the corresponding GeckoLib bone, with X and Y inverted.
         */
        private static void applyPosDelta(@NonNull class_630 part, @NonNull float[] defaultPivot, GeoBone bone) {
            // A renderer may return no bone for a part; that part is then skipped.
            if (bone == null) return;
            bone.setPosX(-(part.field_3657 - defaultPivot[0]));
            bone.setPosY(-(part.field_3656 - defaultPivot[1]));
            // Z keeps its sign; only X and Y are negated.
            bone.setPosZ(part.field_3655 - defaultPivot[2]);
        }
    }
}
