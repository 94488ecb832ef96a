// Stand-in for the game's AttributeMap: the attribute instances of one entity.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Set<AttributeInstance> dirty = new LinkedHashSet<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
        // Instances for every supplied attribute are made up front here; the game makes each one
        // only when first asked for.
        supplier.baseValues().keySet().forEach(this::getInstance);
    }

    /**
     * The entity's instance of the attribute. Attributes the supplier lacks are made on first use with their
     * default value (in the game each mod adds its attributes to the entity types through events).
     */
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        if (attribute == null) return null;
        // In the game an attribute missing from the supplier gives null here instead of a new
        // instance.
        return attributes.computeIfAbsent(attribute, a -> {
            AttributeInstance instance = new AttributeInstance(a, dirty::add);
            if (supplier.hasAttribute(a)) instance.setBaseValue(supplier.getBaseValue(a));
            return instance;
        });
    }

    public Collection<AttributeInstance> getAttributesToSync() { return dirty.stream().filter(i -> i.getAttribute().value().isClientSyncable()).toList(); }
    public Set<AttributeInstance> getDirtyAttributes() { return dirty; }
    public Collection<AttributeInstance> getInstances() { return List.copyOf(attributes.values()); }

    public boolean hasAttribute(Holder<Attribute> attribute) { return attributes.containsKey(attribute) || supplier.hasAttribute(attribute); }
    public boolean hasModifier(Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null && instance.hasModifier(id);
    }
    public double getValue(Holder<Attribute> attribute) { return getInstance(attribute).getValue(); }
    public double getBaseValue(Holder<Attribute> attribute) { return getInstance(attribute).getBaseValue(); }
    public double getModifierValue(Holder<Attribute> attribute, ResourceLocation id) {
        AttributeModifier modifier = getInstance(attribute).getModifier(id);
        if (modifier == null) throw new IllegalArgumentException("No modifier " + id + " on " + attribute.getRegisteredName());
        return modifier.amount();
    }

    public void assignAllValues(AttributeMap other) {
        other.attributes.values().forEach(instance -> getInstance(instance.getAttribute()).replaceFrom(instance));
    }
    public void assignBaseValues(AttributeMap other) {
        other.attributes.values().forEach(instance -> getInstance(instance.getAttribute()).setBaseValue(instance.getBaseValue()));
    }

    public ListTag save() {
        ListTag list = new ListTag();
        for (AttributeInstance instance : attributes.values()) list.add(instance.save());
        return list;
    }

    public void load(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
            Optional<? extends Holder<Attribute>> holder = id == null ? Optional.empty() : BuiltInRegistries.ATTRIBUTE.getHolder(id);
            // Unknown ids are skipped silently here; the game logs a warning for each one.
            holder.ifPresent(h -> getInstance(h).load(tag));
        }
    }
}
