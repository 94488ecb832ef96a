// Stand-in for the game's AttributeSupplier: the attributes (with base values) an entity type starts with.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> baseValues;

    public AttributeSupplier(Map<Holder<Attribute>, Double> baseValues) { this.baseValues = Map.copyOf(baseValues); }

    public static Builder builder() { return new Builder(); }

    public Map<Holder<Attribute>, Double> baseValues() { return baseValues; }
    public boolean hasAttribute(Holder<Attribute> attribute) { return baseValues.containsKey(attribute); }
    public double getBaseValue(Holder<Attribute> attribute) {
        Double value = baseValues.get(attribute);
        if (value == null) throw new IllegalArgumentException("Can't find attribute " + attribute.getRegisteredName());
        return value;
    }
    /**
     * Returns the stored base value as is, with no clamping; the game's AttributeSupplier.getValue
     * reads the attribute instance's computed value, which is clamped by the attribute's
     * sanitizeValue.
     */
    public double getValue(Holder<Attribute> attribute) { return getBaseValue(attribute); }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> baseValues = new LinkedHashMap<>();

        public Builder() {}
        public Builder(AttributeSupplier from) { baseValues.putAll(from.baseValues); }

        public Builder add(Holder<Attribute> attribute) { return add(attribute, attribute.value().getDefaultValue()); }
        public Builder add(Holder<Attribute> attribute, double baseValue) { baseValues.put(attribute, baseValue); return this; }
        public boolean hasAttribute(Holder<Attribute> attribute) { return baseValues.containsKey(attribute); }
        public AttributeSupplier build() { return new AttributeSupplier(baseValues); }
    }
}
