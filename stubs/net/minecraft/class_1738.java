// Stand-in for Minecraft 1.21.1 (client): ArmorItem (with Type). Not the game's code; written from the mod's calls.
package net.minecraft;

import java.util.Objects;

public class class_1738 extends class_1792 {
    private final class_8051 type;

    public class_1738(class_6880<class_1741> material, class_8051 type, class_1792.class_1793 settings) {
        super(settings);
        Objects.requireNonNull(material, "material");
        this.type = Objects.requireNonNull(type, "type");
    }

    /** getType */
    public class_8051 method_48398() {
        return type;
    }

    /** Type: the armor piece, and the equipment slot it goes in. */
    public enum class_8051 {
        HELMET(class_1304.field_6169),
        CHESTPLATE(class_1304.field_6174),
        LEGGINGS(class_1304.field_6172),
        BOOTS(class_1304.field_6166),
        BODY(class_1304.field_48824);

        private final class_1304 slot;

        class_8051(class_1304 slot) {
            this.slot = slot;
        }

        /** getEquipmentSlot */
        public class_1304 method_48399() {
            return slot;
        }
    }
}
