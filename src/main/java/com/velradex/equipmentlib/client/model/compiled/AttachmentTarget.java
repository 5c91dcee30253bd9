package com.velradex.equipmentlib.client.model.compiled;

import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Набор частей тела, к которым может быть привязана кость модели,
 * плюс {@link #WORLD} для костей без vanilla-ModelPart.
 */
public enum AttachmentTarget {
    HEAD,
    BODY,
    RIGHT_ARM,
    LEFT_ARM,
    RIGHT_LEG,
    LEFT_LEG,
    /**
     * WORLD has no vanilla part. resolve and resolveOuter throw for it, and vanillaCubeBoneLocal
     * returns false.
     */
    WORLD;

    /**
     * Роль кости по суффиксу имени: {@code Upper}, {@code Lower} или без суффикса.
     */
    public enum Role {
        UPPER,
        LOWER,
        NONE
    }

    /**
     * Парсит role-суффикс из имени кости: {@code "…Upper"} даёт
     * {@link Role#UPPER}, {@code "…Lower"} даёт {@link Role#LOWER},
     * остальное (и {@code null}) — {@link Role#NONE}.
     */
    @NotNull
    public static Role roleFromBoneName(@Nullable String name) {
        // Null gives NONE. The suffix checks are case-sensitive, so "armorHeadupper" also gives
        // NONE.
        if (name == null) return Role.NONE;
        if (name.endsWith("Upper")) return Role.UPPER;
        if (name.endsWith("Lower")) return Role.LOWER;
        return Role.NONE;
    }

    /**
     * Записывает в {@code dst[0..5]} границы vanilla-куба этой части
     * (min X/Y/Z, затем max X/Y/Z) относительно {@code bonePivot}.
     *
     * @return {@code false} для {@link #HEAD} и {@link #WORLD} (dst не трогается),
     *         {@code true} иначе.
     */
    public boolean vanillaCubeBoneLocal(@NotNull Vector3f bonePivot, float @NotNull [] dst) {
        float minX, minY, minZ, maxX, maxY, maxZ;
        switch (this) {
            // Returns before any write, so callers must not read dst after a false result.
            case HEAD -> { return false; }
            case BODY -> {
                minX = -4.0f; minY =  0.0f; minZ = -2.0f;
                maxX =  4.0f; maxY = 12.0f; maxZ =  2.0f;
            }
            case RIGHT_ARM -> {
                minX = -3.0f; minY = -2.0f; minZ = -2.0f;
                maxX =  1.0f; maxY = 10.0f; maxZ =  2.0f;
            }
            case LEFT_ARM -> {
                minX = -1.0f; minY = -2.0f; minZ = -2.0f;
                maxX =  3.0f; maxY = 10.0f; maxZ =  2.0f;
            }
            case RIGHT_LEG -> {
                minX = -2.0f; minY =  0.0f; minZ = -2.0f;
                maxX =  2.0f; maxY = 12.0f; maxZ =  2.0f;
            }
            case LEFT_LEG -> {
                minX = -2.0f; minY =  0.0f; minZ = -2.0f;
                maxX =  2.0f; maxY = 12.0f; maxZ =  2.0f;
            }
            default -> { return false; }
        }
        // dst needs at least six slots. Example: BODY with bonePivot (0, 6, 0) gives {-4, -6, -2,
        // 4, 6, 2}.
        dst[0] = minX - bonePivot.x; dst[1] = minY - bonePivot.y; dst[2] = minZ - bonePivot.z;
        dst[3] = maxX - bonePivot.x; dst[4] = maxY - bonePivot.y; dst[5] = maxZ - bonePivot.z;
        return true;
    }

    /**
     * Возвращает vanilla-ModelPart этой части у {@code base}.
     * Для {@link #WORLD} бросает {@link UnsupportedOperationException}.
     */
    @NotNull
    public class_630 resolve(@NotNull class_572<?> base) {
        // The switch covers every constant, so a new constant needs a case here and in
        // resolveOuter.
        return switch (this) {
            case HEAD       -> base.field_3398;
            case BODY       -> base.field_3391;
            case RIGHT_ARM  -> base.field_3401;
            case LEFT_ARM   -> base.field_27433;
            case RIGHT_LEG  -> base.field_3392;
            case LEFT_LEG   -> base.field_3397;
            case WORLD      -> throw new UnsupportedOperationException("WORLD target has no vanilla ModelPart");
        };
    }

    /**
     * Как {@link #resolve}, но для {@link class_591} возвращает
     * внешний overlay-слой части; для других моделей — обычную часть.
     */
    @NotNull
    public class_630 resolveOuter(@NotNull class_572<?> base) {
        // Only class_591 has overlay parts. Other models fall back to the base part.
        if (base instanceof class_591<?> pm) {
            return switch (this) {
                case HEAD       -> pm.field_3394;
                case BODY       -> pm.field_3483;
            case RIGHT_ARM  -> pm.field_3486;
            case LEFT_ARM   -> pm.field_3484;
            case RIGHT_LEG  -> pm.field_3479;
            case LEFT_LEG   -> pm.field_3482;
            case WORLD      -> throw new UnsupportedOperationException("WORLD target has no vanilla ModelPart");
            };
        }
        return resolve(base);
    }

    /**
     * Маппит имя кости с префиксом {@code armor} или {@code biped}
     * (например {@code bipedHead}, {@code armorLeftArmUpper}) к
     * {@link AttachmentTarget}. Суффикс {@code Upper} / {@code Lower}
     * снимается, обе части дают одинаковый target. Возвращает
     * {@code null} для других префиксов или неизвестных имён.
     */
    @Nullable
    public static AttachmentTarget fromBoneName(@Nullable String name) {
        if (name == null) return null;
        String n = name;
        // Both prefixes are five characters long, hence substring(5). For example, "bipedHead"
        // becomes "Head".
        if (n.startsWith("armor")) {
            n = n.substring(5);
        } else if (n.startsWith("biped")) {
            n = n.substring(5);
        } else {
            return null;
        }
        // Strip Upper / Lower role-суффикс.
        if (n.endsWith("Upper")) {
            n = n.substring(0, n.length() - 5);
        } else if (n.endsWith("Lower")) {
            n = n.substring(0, n.length() - 5);
        }
        // Matching is case-sensitive, so "bipedhead" gives null.
        return switch (n) {
            case "Head"     -> HEAD;
            case "Body"     -> BODY;
            case "RightArm" -> RIGHT_ARM;
            case "LeftArm"  -> LEFT_ARM;
            case "RightLeg" -> RIGHT_LEG;
            case "LeftLeg"  -> LEFT_LEG;
            default         -> null;
        };
    }
}
