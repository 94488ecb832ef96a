// Stand-in for the game's AttributeModifier: an id, amount and operation applied to an attribute.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, AttributeModifier.Operation operation) {
    public enum Operation {
        ADD_VALUE("add_value", 0), ADD_MULTIPLIED_BASE("add_multiplied_base", 1), ADD_MULTIPLIED_TOTAL("add_multiplied_total", 2);

        private final String name;
        private final int id;

        Operation(String name, int id) { this.name = name; this.id = id; }

        public int id() { return id; }
        public String getSerializedName() { return name; }

        /**
         * Out-of-range ids clamp to the nearest operation here, so 5 gives ADD_MULTIPLIED_TOTAL;
         * the game's id lookup gives ADD_VALUE for any id out of range.
         */
        public static Operation byId(int id) { return values()[Math.max(0, Math.min(values().length - 1, id))]; }
    }

    public boolean is(ResourceLocation other) { return id.equals(other); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id.toString());
        tag.putDouble("amount", amount);
        tag.putString("operation", operation.getSerializedName());
        return tag;
    }

    public static AttributeModifier load(CompoundTag tag) {
        Operation operation = Operation.ADD_VALUE;
        for (Operation op : Operation.values()) if (op.getSerializedName().equals(tag.getString("operation"))) operation = op;
        return new AttributeModifier(ResourceLocation.parse(tag.getString("id")), tag.getDouble("amount"), operation);
    }
}
