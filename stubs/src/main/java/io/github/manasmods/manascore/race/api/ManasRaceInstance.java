// Stand-in for ManasCore's ManasRaceInstance: one entity's race with its data tag; delegates to the race.
package io.github.manasmods.manascore.race.api;

import java.util.List;
import java.util.Objects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;

public class ManasRaceInstance {
    private final ManasRace race;
    private CompoundTag tag;
    private boolean dirty;

    public ManasRaceInstance(ManasRace race) { this.race = Objects.requireNonNull(race, "race"); }

    public ManasRace getRace() { return race; }
    public ResourceLocation getRaceId() { return race.getRegistryName(); }

    public boolean is(TagKey<ManasRace> tagKey) {
        ResourceLocation id = getRaceId();
        return id != null && RaceAPI.getRaceRegistry().isInTag(tagKey, id);
    }

    public CompoundTag getTag() { return tag; }
    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }
    public void setTag(CompoundTag tag) { this.tag = tag; markDirty(); }

    public void markDirty() { dirty = true; }
    public boolean isDirty() { return dirty; }
    public void resetDirty() { dirty = false; }

    public boolean canTick(LivingEntity entity) { return race.canTick(this, entity); }
    public void onTick(LivingEntity entity) { race.onTick(this, entity); }
    public void onActivateAbility(LivingEntity entity) { race.onActivateAbility(this, entity); }
    public void addAttributeModifiers(LivingEntity entity) { race.addAttributeModifiers(this, entity); }
    public void removeAttributeModifiers(LivingEntity entity) { race.removeAttributeModifiers(this, entity); }
    public ManasRace getDefaultEvolution(LivingEntity entity) { return race.getDefaultEvolution(this, entity); }
    public List<ManasRace> getNextEvolutions(LivingEntity entity) { return race.getNextEvolutions(this, entity); }
    public List<ManasRace> getPreviousEvolutions(LivingEntity entity) { return race.getPreviousEvolutions(this, entity); }
    public void triggerEvolutionRewards(LivingEntity entity) { race.triggerEvolutionRewards(this, entity); }

    public CompoundTag toNBT() {
        CompoundTag nbt = new CompoundTag();
        ResourceLocation id = getRaceId();
        nbt.putString("race", id == null ? "" : id.toString());
        if (tag != null) nbt.put("tag", tag.copy());
        return nbt;
    }

    public static ManasRaceInstance fromNBT(CompoundTag nbt) {
        ResourceLocation id = ResourceLocation.tryParse(nbt.getString("race"));
        ManasRace race = id == null ? null : RaceAPI.getRaceRegistry().get(id);
        if (race == null) return null;
        ManasRaceInstance instance = race.createDefaultInstance();
        if (nbt.contains("tag")) instance.tag = nbt.getCompound("tag").copy();
        return instance;
    }

    @Override public String toString() { return "ManasRaceInstance[" + getRaceId() + "]"; }
}
