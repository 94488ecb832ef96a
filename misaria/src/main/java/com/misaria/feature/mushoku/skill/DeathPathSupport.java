/*
 * Helpers that let Death-path skills add and remove bonuses under fixed modifier ids. They also
 * recognize effects by the skill class and mode that sourced them. Requiem exposure is tracked per
 * owner in a target's persistent NBT: recordRequiemExposure grows stacks up to 5,
 * applyRequiemEffects turns them into anti-regeneration plus a scaled wither, and
 * pruneRequiemExposure removes owners unseen for over 60. The remaining helpers knock held items
 * to the ground, swap two entities' places and facings, and find a learned skill by class.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.platform.config.MisariaConfig;
import com.misaria.registry.MisariaMobEffects;
import com.misaria.shared.inventory.SyntheticBodySafety;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;

import java.util.ArrayList;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

final class DeathPathSupport {
    /**
     * Shared by applyPhantomRhythm and removePhantomRhythm, so removal targets exactly what was
     * added.
     */
    static final ResourceLocation PHANTOM_SPEED = id("death_path_phantom_speed");
    static final ResourceLocation PROJECTILE_DODGE = id("death_path_projectile_dodge");

    /**
     * Ids of the flat feast bonuses; applyFeastModifiers and removeFeastModifiers must agree on
     * them.
     */
    static final ResourceLocation FEAST_HEALTH = id("death_feast_health");
    static final ResourceLocation FEAST_MAGICULES = id("death_feast_magicules");

    /**
     * Under this persistent-data key, each owner's UUID string holds last-seen time, last-growth
     * time and stack count.
     */
    private static final String REQUIEM_EXPOSURES = "misaria_death_requiem_exposures";
    private static final String LAST_SEEN = "last_seen";
    private static final String LAST_GROWTH = "last_growth";
    private static final String STACKS = "stacks";

    /**
     * Every id lives in the "misaria" namespace.
     */
    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("misaria", path);
    }

    /**
     * Repeat calls replace both modifiers. A speed bonus of 0.5 multiplies the final speed by 1.5.
     */
    static void applyPhantomRhythm(LivingEntity owner, double speedBonus) {
        replaceModifier(owner, Attributes.MOVEMENT_SPEED, PHANTOM_SPEED, speedBonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Config value times 100 is added flat: 0.1 adds 10 to the dodge chance attribute.
        replaceModifier(owner, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, PROJECTILE_DODGE,
                MisariaConfig.VALUES.death.projectileAndMagicDodgeChance.get() * 100.0,
                AttributeModifier.Operation.ADD_VALUE);
    }

    static void removePhantomRhythm(LivingEntity owner) {
        removeModifier(owner, Attributes.MOVEMENT_SPEED, PHANTOM_SPEED);
        removeModifier(owner, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, PROJECTILE_DODGE);
    }

    /**
     * Matches only an active effect whose source slot has a non-null skill of skillClass and the
     * exact mode; anything else returns false.
     */
    static boolean isFamilyEffect(LivingEntity target, Holder<MobEffect> effect,
                                 Class<?> skillClass, int mode) {
        MobEffectInstance active = target.getEffect(effect);
        if (active == null) return false;
        TensuraMobEffectInstance metadata;
        try {
            metadata = (TensuraMobEffectInstance) active;
        } catch (ClassCastException e) {
            // An effect instance without Tensura source metadata cannot count as our source.
            return false;
        }
        AbilitySlot source = metadata.tensura$getSourceAbility();
        return source != null && source.getSkill() != null
                && skillClass.isInstance(source.getSkill()) && source.getMode() == mode;
    }

    /**
     * Hard confusion comes only from UndeadSkill in mode 0 or DeathGodSkill in mode 2; confusion
     * from other skills or modes is ignored.
     */
    static boolean isHardConfused(LivingEntity target) {
        return isFamilyEffect(target, TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION),
                UndeadSkill.class, 0)
                || isFamilyEffect(target, TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION),
                DeathGodSkill.class, 2);
    }

    /**
     * Only DeathGodSkill paralysis in mode 2 counts; enforceHardStun checks this before acting.
     */
    static boolean isHardStunned(LivingEntity target) {
        return isFamilyEffect(target, TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
                DeathGodSkill.class, 2);
    }

    /**
     * The owner's UUID, the skill and the mode handed to addEffect become the source that
     * isFamilyEffect compares.
     */
    static boolean addSourcedEffect(LivingEntity target, LivingEntity owner,
                                    ManasSkillInstance instance, int mode,
                                    Holder<MobEffect> effect, int ticks, int amplifier,
                                    boolean showParticles, boolean showIcon) {
        return TensuraMobEffect.addEffect(target, effect, ticks, amplifier, false,
                showParticles, showIcon, owner.getUUID(), instance.getSkill(), mode);
    }

    /**
     * Acts only while isHardStunned holds and resets motion just once, so it must run each tick to
     * keep the target still.
     */
    static void enforceHardStun(LivingEntity target) {
        if (!isHardStunned(target)) return;
        Vec3 motion = target.getDeltaMovement();
        // Only downward vertical motion survives: y 0.5 becomes 0 and y -0.2 stays, so the target
        // can drop but not jump.
        target.setDeltaMovement(0, Math.min(0, motion.y), 0);
        target.setSprinting(false);
        target.setShiftKeyDown(false);
        if (target instanceof Mob mob) mob.getNavigation().stop();
    }
    /**
     * Returns this owner's current stack count on the target, between 1 and 5; an absent entry
     * reads as zero stacks.
     */
    static int recordRequiemExposure(LivingEntity target, LivingEntity owner, long now,
                                     long growthIntervalTicks) {
        CompoundTag data = target.getPersistentData();
        CompoundTag exposures = data.contains(REQUIEM_EXPOSURES)
                ? data.getCompound(REQUIEM_EXPOSURES) : new CompoundTag();
        String ownerKey = owner.getStringUUID();
        CompoundTag exposure = exposures.contains(ownerKey)
                ? exposures.getCompound(ownerKey) : new CompoundTag();
        long lastSeen = exposure.getLong(LAST_SEEN);
        long lastGrowth = exposure.getLong(LAST_GROWTH);
        int stacks = exposure.getInt(STACKS);
        // Over 60 since the last exposure, or no stacks, resets to 1. Otherwise one stack is added
        // per elapsed interval (minimum 1), capped at 5. With interval 40, calls at 0, 30 and 40
        // give 1, 1 and 2.
        if (stacks <= 0 || now - lastSeen > 60L) {
            stacks = 1;
            lastGrowth = now;
        } else if (now - lastGrowth >= Math.max(1L, growthIntervalTicks)) {
            stacks = Math.min(5, stacks + 1);
            lastGrowth = now;
        }
        // Last-seen time advances on every call, so unbroken exposure keeps its stacks.
        exposure.putLong(LAST_SEEN, now);
        exposure.putLong(LAST_GROWTH, lastGrowth);
        exposure.putInt(STACKS, stacks);
        // Both compounds are written back so freshly created ones are saved.
        exposures.put(ownerKey, exposure);
        data.put(REQUIEM_EXPOSURES, exposures);
        return stacks;
    }

    /**
     * Uses the same 60 gap as recordRequiemExposure, so a pruned entry would have reset anyway.
     */
    static void pruneRequiemExposure(LivingEntity target, long now) {
        CompoundTag data = target.getPersistentData();
        if (!data.contains(REQUIEM_EXPOSURES)) return;
        CompoundTag exposures = data.getCompound(REQUIEM_EXPOSURES);
        // Copies the key set first, since keys are removed while looping.
        for (String key : new ArrayList<>(exposures.getAllKeys())) {
            if (now - exposures.getCompound(key).getLong(LAST_SEEN) > 60L) exposures.remove(key);
        }
        // The whole key is dropped once empty, so no bare compound stays in the data.
        if (exposures.isEmpty()) data.remove(REQUIEM_EXPOSURES);
        else data.put(REQUIEM_EXPOSURES, exposures);
    }

    /**
     * Stacks 1, 2, 3, 4 and 5 map to 2, 5, 8, 11 and 14.
     */
    static int witherAmplifierForStacks(int stacks) {
        // Three amplifier levels per stack, clamped to the range 2..14.
        return Math.max(2, Math.min(14, stacks * 3 - 1));
    }

    /**
     * Main hand first, then off hand; returns 0, 1 or 2.
     */
    static int disarmHands(LivingEntity target) {
        int dropped = 0;
        if (dropHandSafely(target, EquipmentSlot.MAINHAND)) dropped++;
        if (dropHandSafely(target, EquipmentSlot.OFFHAND)) dropped++;
        return dropped;
    }

    /**
     * Spawns the item half a block above the feet with a 20-tick pickup delay, a small random
     * sideways push and an upward speed of 0.22.
     */
    private static boolean dropHandSafely(LivingEntity target, EquipmentSlot slot) {
        // Nothing drops when SyntheticBodySafety.realSource rejects the target, nor for an empty
        // hand or a non-server level.
        if (!SyntheticBodySafety.realSource(target)) return false;
        ItemStack equipped = target.getItemBySlot(slot);
        if (equipped.isEmpty() || !(target.level() instanceof ServerLevel level)) return false;
        ItemStack detached = equipped.copy();
        // The hand is cleared before spawning so the detached copy is the only instance.
        target.setItemSlot(slot, ItemStack.EMPTY);
        ItemEntity item = new ItemEntity(level, target.getX(), target.getY() + 0.5,
                target.getZ(), detached);
        item.setPickUpDelay(20);
        item.setDeltaMovement(target.getRandom().nextGaussian() * 0.06, 0.22,
                target.getRandom().nextGaussian() * 0.06);
        if (!level.addFreshEntity(item)) {
            // Spawning failed, so the item goes back into the hand.
            target.setItemSlot(slot, detached);
            return false;
        }
        return true;
    }

    /**
     * Returns false and moves no one for the same entity, different levels or a removed entity.
     */
    static boolean swapPositions(LivingEntity owner, LivingEntity attacker) {
        if (owner == attacker || owner.level() != attacker.level()
                || owner.isRemoved() || attacker.isRemoved()) return false;
        // Both poses are saved before teleporting because the attacker's old position is lost once
        // it moves.
        Vec3 ownerPos = owner.position();
        Vec3 attackerPos = attacker.position();
        float ownerYaw = owner.getYRot();
        float ownerPitch = owner.getXRot();
        float attackerYaw = attacker.getYRot();
        float attackerPitch = attacker.getXRot();
        // Each is dismounted first so neither stays on a vehicle at its old spot.
        owner.stopRiding();
        attacker.stopRiding();
        attacker.teleportTo(ownerPos.x, ownerPos.y, ownerPos.z);
        owner.teleportTo(attackerPos.x, attackerPos.y, attackerPos.z);
        owner.setYRot(attackerYaw);
        owner.setXRot(attackerPitch);
        attacker.setYRot(ownerYaw);
        attacker.setXRot(ownerPitch);
        // Zeroed motion and fall distance stop either from bringing momentum or fall damage along.
        owner.setDeltaMovement(Vec3.ZERO);
        attacker.setDeltaMovement(Vec3.ZERO);
        owner.resetFallDistance();
        attacker.resetFallDistance();
        return true;
    }

    /**
     * Returns the first matching learned skill instance, or null when none matches.
     */
    static <T> ManasSkillInstance findSkill(LivingEntity owner, Class<T> skillClass) {
        return SkillAPI.getSkillsFrom(owner).getLearnedSkills().stream()
                .filter(instance -> skillClass.isInstance(instance.getSkill()))
                .findFirst().orElse(null);
    }

    static boolean hasDeathGod(LivingEntity owner) {
        return findSkill(owner, DeathGodSkill.class) != null;
    }

    /**
     * Does nothing when the attribute is missing; otherwise replaces any modifier with the same
     * id, so amounts never stack.
     */
    static void replaceModifier(LivingEntity owner, Holder<Attribute> attribute,
                                ResourceLocation id, double amount,
                                AttributeModifier.Operation operation) {
        AttributeInstance value = owner.getAttribute(attribute);
        if (value != null) value.addOrReplacePermanentModifier(
                new AttributeModifier(id, amount, operation));
    }

    static void removeModifier(LivingEntity owner, Holder<Attribute> attribute,
                               ResourceLocation id) {
        AttributeInstance value = owner.getAttribute(attribute);
        if (value != null) value.removeModifier(id);
    }

    /**
     * Reads the attribute's value after the modifier is gone; 0.0 when the attribute is missing.
     */
    static double removeAndReadValue(LivingEntity owner, Holder<Attribute> attribute,
                                     ResourceLocation modifier) {
        AttributeInstance value = owner.getAttribute(attribute);
        if (value == null) return 0.0D;
        value.removeModifier(modifier);
        return value.getValue();
    }

    /**
     * Flat bonuses replaced by id, so each call sets new totals rather than adding to old ones.
     */
    static void applyFeastModifiers(LivingEntity owner, double health, double magicules) {
        replaceModifier(owner, Attributes.MAX_HEALTH, FEAST_HEALTH, health,
                AttributeModifier.Operation.ADD_VALUE);
        replaceModifier(owner, TensuraAttributes.MAX_MAGICULE, FEAST_MAGICULES, magicules,
                AttributeModifier.Operation.ADD_VALUE);
    }

    static void removeFeastModifiers(LivingEntity owner) {
        removeModifier(owner, Attributes.MAX_HEALTH, FEAST_HEALTH);
        removeModifier(owner, TensuraAttributes.MAX_MAGICULE, FEAST_MAGICULES);
    }

    /**
     * Both effects run 35 ticks in mode 3, sourced to the owner; wither's amplifier follows the
     * stack count.
     */
    static void applyRequiemEffects(LivingEntity target, LivingEntity owner,
                                    ManasSkillInstance instance, int stacks) {
        addSourcedEffect(target, owner, instance, 3,
                MisariaMobEffects.ANTI_REGENERATION, 35, 0, true, true);
        addSourcedEffect(target, owner, instance, 3,
                MobEffects.WITHER, 35, witherAmplifierForStacks(stacks), true, true);
    }

    private DeathPathSupport() {}
}
