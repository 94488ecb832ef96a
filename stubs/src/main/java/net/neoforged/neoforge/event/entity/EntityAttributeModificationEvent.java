// Stand-in for NeoForge's EntityAttributeModificationEvent: mods add attributes to entity types' default attribute sets.
package net.neoforged.neoforge.event.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class EntityAttributeModificationEvent extends Event implements IModBusEvent {
    private final Map<EntityType<? extends LivingEntity>, Map<Holder<Attribute>, Double>> additions = new LinkedHashMap<>();
    private final List<EntityType<? extends LivingEntity>> types;

    public EntityAttributeModificationEvent(List<EntityType<? extends LivingEntity>> types) {
        this.types = new ArrayList<>(types);
    }

    public void add(EntityType<? extends LivingEntity> entityType, Holder<Attribute> attribute, double value) {
        additions.computeIfAbsent(entityType, type -> new LinkedHashMap<>()).put(attribute, value);
    }

    public void add(EntityType<? extends LivingEntity> entityType, Holder<Attribute> attribute) {
        add(entityType, attribute, attribute.value().getDefaultValue());
    }

    /**
     * Only attributes added through this event are checked, while NeoForge's version also reports
     * attributes already in the entity type's default set.
     */
    public boolean has(EntityType<? extends LivingEntity> entityType, Holder<Attribute> attribute) {
        return additions.getOrDefault(entityType, Map.of()).containsKey(attribute);
    }

    public List<EntityType<? extends LivingEntity>> getTypes() { return types; }

    public Map<EntityType<? extends LivingEntity>, Map<Holder<Attribute>, Double>> getAdditions() { return additions; }
}
