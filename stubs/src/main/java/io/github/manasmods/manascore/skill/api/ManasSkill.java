// Stand-in for ManasCore's ManasSkill: a registered skill type; its callbacks act on a ManasSkillInstance.
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.EntityHitResult;

public class ManasSkill {
    public ManasSkillInstance createDefaultInstance() {
        return new ManasSkillInstance(this);
    }

    public ResourceLocation getRegistryName() {
        return SkillAPI.getSkillRegistry().getKey(this);
    }

    public ResourceLocation getSkillIcon() {
        ResourceLocation id = getRegistryName();
        return id == null ? null : ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/skill/" + id.getPath() + ".png");
    }

    public String getNameTranslationKey() {
        ResourceLocation id = getRegistryName();
        return id == null ? "manascore.skill.unknown" : id.getNamespace() + ".skill." + id.getPath();
    }

    public MutableComponent getName() {
        return Component.translatable(getNameTranslationKey());
    }

    public MutableComponent getChatDisplayName(boolean withBrackets) {
        MutableComponent name = getName().withStyle(ChatFormatting.AQUA);
        return withBrackets ? Component.literal("[").append(name).append("]").withStyle(ChatFormatting.AQUA) : name;
    }

    public int getMaxMastery() { return 100; }

    public boolean isMastered(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= getMaxMastery();
    }

    public void addMasteryPoint(ManasSkillInstance instance, LivingEntity entity) {
        addMasteryPoint(instance, entity, 1.0D);
    }

    public void addMasteryPoint(ManasSkillInstance instance, LivingEntity entity, double points) {
        if (isMastered(instance, entity)) return;
        Changeable<Double> point = Changeable.of(points);
        if (SkillEvents.SKILL_MASTERY.invoker().master(instance, entity, point).isFalse() || point.isEmpty()) return;
        instance.setMastery(Math.min(getMaxMastery(), instance.getMastery() + point.get()));
        if (isMastered(instance, entity)) instance.onSkillMastered(entity);
    }

    public int getModes(ManasSkillInstance instance) { return 1; }

    public String getModeId(ManasSkillInstance instance, int mode) { return "default"; }

    public MutableComponent getModeName(ManasSkillInstance instance, int mode) {
        ResourceLocation id = getRegistryName();
        String ns = id == null ? "manascore" : id.getNamespace();
        return Component.translatable(ns + ".skill.mode." + getModeId(instance, mode));
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int current, boolean reverse) {
        int modes = Math.max(1, getModes(instance));
        return Math.floorMod(current + (reverse ? -1 : 1), modes);
    }

    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) { return true; }
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return false; }
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return false; }
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) { return false; }
    public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) { return true; }
    /** Ticks after which a hold ends by itself; -1 for no limit. */
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) { return -1; }
    /** Whether onRelease still runs when the hold is interrupted (onHeld returned false, or released by force). */
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) { return false; }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {}
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) { return false; }
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {}
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {}
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {}
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {}
    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {}

    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) { return true; }
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {}
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {}
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {}
    public void onRespawn(ManasSkillInstance instance, ServerPlayer owner, boolean conqueredEnd) {}

    public void addHeldAttributeModifiers(ManasSkillInstance instance, LivingEntity entity, int mode) {}
    public void removeAttributeModifiers(ManasSkillInstance instance, LivingEntity entity, int mode) {}

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) { return true; }
    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) { return true; }
    public boolean onBeingTargeted(ManasSkillInstance instance, LivingEntity entity, LivingEntity attacker) { return true; }
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) { return true; }
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) { return true; }
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) { return true; }
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, Entity source, Changeable<MobEffectInstance> effect) { return true; }
    public void onProjectileHit(ManasSkillInstance instance, LivingEntity entity, EntityHitResult hitResult, Projectile projectile,
                                Changeable<ProjectileDeflection> deflection, Changeable<EntityEvents.ProjectileHitResult> result) {}

    @Override public String toString() {
        ResourceLocation id = getRegistryName();
        return getClass().getSimpleName() + "[" + id + "]";
    }
}
