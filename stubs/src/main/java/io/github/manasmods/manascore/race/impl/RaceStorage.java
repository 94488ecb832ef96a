// Stand-in for ManasCore's RaceStorage: the race kept in an entity's storage; setting it swaps modifiers and ticks it.
package io.github.manasmods.manascore.race.impl;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.Races;
import io.github.manasmods.manascore.storage.api.Storage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.manascore.storage.api.StorageKey;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class RaceStorage extends Storage implements Races {
    private static final StorageKey<RaceStorage> KEY = new StorageKey<>(
            ResourceLocation.fromNamespaceAndPath("manascore", "race_storage"), RaceStorage.class, RaceStorage::new);

    private ManasRaceInstance race;

    public RaceStorage(StorageHolder holder) { super(holder); }

    public static StorageKey<RaceStorage> getKey() { return KEY; }

    @Override public LivingEntity getOwner() { return (LivingEntity) holder; }

    @Override public Optional<ManasRaceInstance> getRace() { return Optional.ofNullable(race); }

    @Override public boolean setRace(ManasRaceInstance instance, boolean evolution) {
        LivingEntity owner = getOwner();
        if (race != null) {
            race.removeAttributeModifiers(owner);
            race.getRace().onRaceRemoved(race, owner);
        }
        race = instance;
        if (instance != null) {
            instance.getRace().onRaceSet(instance, owner);
            instance.addAttributeModifiers(owner);
            if (evolution) instance.triggerEvolutionRewards(owner);
        }
        markDirty();
        return true;
    }

    public void tick() {
        if (race != null && race.canTick(getOwner())) race.onTick(getOwner());
    }

    @Override public void save(CompoundTag data) {
        if (race != null) data.put("race", race.toNBT());
    }

    @Override public void load(CompoundTag data) {
        race = data.contains("race") ? ManasRaceInstance.fromNBT(data.getCompound("race")) : null;
    }
}
