// Stand-in for ManasCore's ManasRace: a registered race; its callbacks act on a ManasRaceInstance.
package io.github.manasmods.manascore.race.api;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class ManasRace {
    public enum Difficulty { EASY, INTERMEDIATE, HARD, EXTREME }

    private final Difficulty difficulty;

    public ManasRace(Difficulty difficulty) { this.difficulty = difficulty; }

    public Difficulty getDifficulty() { return difficulty; }

    public ManasRaceInstance createDefaultInstance() { return new ManasRaceInstance(this); }

    public ResourceLocation getRegistryName() { return RaceAPI.getRaceRegistry().getKey(this); }

    public MutableComponent getName() {
        ResourceLocation id = getRegistryName();
        return Component.translatable(id == null ? "manascore.race.unknown" : id.getNamespace() + ".race." + id.getPath());
    }

    public ResourceLocation getRaceIcon() {
        ResourceLocation id = getRegistryName();
        return id == null ? null : ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/race/" + id.getPath() + ".png");
    }

    public boolean canTick(ManasRaceInstance instance, LivingEntity entity) { return false; }
    public void onTick(ManasRaceInstance instance, LivingEntity entity) {}
    public void onRaceSet(ManasRaceInstance instance, LivingEntity entity) {}
    public void onRaceRemoved(ManasRaceInstance instance, LivingEntity entity) {}
    public void onActivateAbility(ManasRaceInstance instance, LivingEntity entity) {}
    public void addAttributeModifiers(ManasRaceInstance instance, LivingEntity entity) {}
    public void removeAttributeModifiers(ManasRaceInstance instance, LivingEntity entity) {}

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) { return List.of(); }

    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) { return null; }
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        ManasRace next = getDefaultEvolution(instance, entity);
        return next == null ? List.of() : List.of(next);
    }
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) { return List.of(); }
    public void triggerEvolutionRewards(ManasRaceInstance instance, LivingEntity entity) {}

    @Override public String toString() { return getClass().getSimpleName() + "[" + getRegistryName() + "]"; }
}
