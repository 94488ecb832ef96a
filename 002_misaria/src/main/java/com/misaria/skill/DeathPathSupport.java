/*
 * Shared helpers for the death-path skills. Hard stun and hard confusion are recognised by reading
 * the source ability stored on a Tensura effect instance, so they count only when applied with the
 * matching skill class and mode, as addSourcedEffect records them. Requiem exposure is kept as
 * per-owner stacks in the target's persistent data. recordRequiemExposure grows the stacks,
 * witherAmplifierForStacks turns them into wither strength, and pruneRequiemExposure expires them.
 * The remaining helpers add, replace or remove fixed-id attribute modifiers, disarm hands, swap
 * positions and look up learned skills.
 */
package com.misaria.skill;

import com.misaria.config.MisariaConfig;
import com.misaria.registry.MisariaMobEffects;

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
     * Fixed modifier ids. Reusing the same id lets replaceModifier overwrite a modifier instead of
     * stacking it, and lets the remove helpers find it again.
     */
    static final ResourceLocation PHANTOM_SPEED = id("death_path_phantom_speed");
    static final ResourceLocation PROJECTILE_DODGE = id("death_path_projectile_dodge");
    static final ResourceLocation FEAST_HEALTH = id("death_feast_health");
    static final ResourceLocation FEAST_MAGICULES = id("death_feast_magicules");

    /**
     * Persistent-data keys: one compound per target holds one sub-compound per owner UUID, each
     * with the three fields below.
     */
    private static final String REQUIEM_EXPOSURES = "misaria_death_requiem_exposures";
    private static final String LAST_SEEN = "last_seen";
    private static final String LAST_GROWTH = "last_growth";
    private static final String STACKS = "stacks";

    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("misaria", path);
    }

    static void applyPhantomRhythm(LivingEntity owner, double speedBonus) {
        replaceModifier(owner, Attributes.MOVEMENT_SPEED, PHANTOM_SPEED,
                speedBonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // The config value is scaled by 100 before being added, e.g. 0.25 adds 25.0 to the
        // dodge-chance attribute.
        replaceModifier(owner, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, PROJECTILE_DODGE,
                MisariaConfig.VALUES.death.projectileAndMagicDodgeChance.get() * 100.0,
                AttributeModifier.Operation.ADD_VALUE);
    }

    static void removePhantomRhythm(LivingEntity owner) {
        removeModifier(owner, Attributes.MOVEMENT_SPEED, PHANTOM_SPEED);
        removeModifier(owner, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, PROJECTILE_DODGE);
    }

    static boolean isFamilyEffect(LivingEntity target, Holder<MobEffect> effect,
                                  Class<?> skillClass, int mode) {
        MobEffectInstance active = target.getEffect(effect);
        if (active == null) return false;
        TensuraMobEffectInstance metadata;
        // Effect instances that cannot be cast carry no source ability, so they never count as
        // family effects.
        try {
            metadata = (TensuraMobEffectInstance) active;
        } catch (ClassCastException ignored) {
            return false;
        }
        AbilitySlot source = metadata.tensura$getSourceAbility();
        // Both the skill class and the mode must match; the same effect from another skill or mode
        // is ignored.
        return source != null && source.getSkill() != null
                && skillClass.isInstance(source.getSkill()) && source.getMode() == mode;
    }

    static boolean isHardConfused(LivingEntity target) {
        // Confusion is hard when applied by UndeadSkill in mode 0 or by DeathGodSkill in mode 2.
        return isFamilyEffect(target, TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION),
                UndeadSkill.class, 0)
                || isFamilyEffect(target, TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION),
                DeathGodSkill.class, 2);
    }

    static boolean isHardStunned(LivingEntity target) {
        return isFamilyEffect(target, TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
                DeathGodSkill.class, 2);
    }

    static boolean addSourcedEffect(LivingEntity target, LivingEntity owner, ManasSkillInstance instance,
                                    int mode, Holder<MobEffect> effect, int duration, int amplifier,
                                    boolean particles, boolean icon) {
        // Records the owner UUID, skill and mode on the effect, which isFamilyEffect later reads
        // back. The effect is never ambient.
        return TensuraMobEffect.addEffect(target, effect, duration, amplifier, false,
                particles, icon, owner.getUUID(), instance.getSkill(), mode);
    }

    static void enforceHardStun(LivingEntity target) {
        if (!isHardStunned(target)) return;
        Vec3 motion = target.getDeltaMovement();
        // Horizontal motion is zeroed and only downward vertical motion is kept, so a stunned
        // entity still falls but cannot jump or rise. This runs each tick from the entity tick
        // handler.
        target.setDeltaMovement(0.0, Math.min(0.0, motion.y), 0.0);
        target.setSprinting(false);
        target.setShiftKeyDown(false);
        if (target instanceof Mob mob) mob.getNavigation().stop();
    }

    // Stacks restart at 1 once the owner has not been seen for more than 60 ticks.
    static int recordRequiemExposure(LivingEntity target, LivingEntity owner, long now,
                                     long growthInterval) {
        CompoundTag data = target.getPersistentData();
        CompoundTag exposures = data.contains(REQUIEM_EXPOSURES)
                ? data.getCompound(REQUIEM_EXPOSURES) : new CompoundTag();
        String ownerKey = owner.getStringUUID();
        CompoundTag exposure = exposures.contains(ownerKey)
                ? exposures.getCompound(ownerKey) : new CompoundTag();

        // Missing fields read as zero, so a fresh entry has 0 stacks and takes the reset branch
        // below.
        long lastSeen = exposure.getLong(LAST_SEEN);
        long lastGrowth = exposure.getLong(LAST_GROWTH);
        int stacks = exposure.getInt(STACKS);

        if (stacks <= 0 || now - lastSeen > 60L) {
            stacks = 1;
            lastGrowth = now;
        } else if (now - lastGrowth >= Math.max(1L, growthInterval)) {
            stacks = Math.min(5, stacks + 1);
            lastGrowth = now;
        }

        exposure.putLong(LAST_SEEN, now);
        exposure.putLong(LAST_GROWTH, lastGrowth);
        exposure.putInt(STACKS, stacks);
        // Both levels are written back because either compound may be newly created and not yet
        // attached to the persistent data.
        exposures.put(ownerKey, exposure);
        data.put(REQUIEM_EXPOSURES, exposures);
        return stacks;
    }

    static void pruneRequiemExposure(LivingEntity target, long now) {
        CompoundTag data = target.getPersistentData();
        if (!data.contains(REQUIEM_EXPOSURES)) return;
        CompoundTag exposures = data.getCompound(REQUIEM_EXPOSURES);
        // Keys are copied first so entries can be removed while iterating.
        for (String key : new ArrayList<>(exposures.getAllKeys())) {
            // Uses the same 60-tick window as the reset in recordRequiemExposure, so a pruned
            // entry would have restarted at 1 stack anyway.
            if (now - exposures.getCompound(key).getLong(LAST_SEEN) > 60L) exposures.remove(key);
        }
        // The outer tag is dropped once it is empty, so entities no longer exposed carry no
        // leftover data.
        if (exposures.isEmpty()) data.remove(REQUIEM_EXPOSURES);
        else data.put(REQUIEM_EXPOSURES, exposures);
    }

    static int witherAmplifierForStacks(int stacks) {
        // Linear in stacks and clamped to 2..14: stacks 1 to 5 give 2, 5, 8, 11 and 14, and 0 or
        // fewer stacks give 2.
        return Math.max(2, Math.min(14, stacks * 3 - 1));
    }

    /**
     * Returns how many hands were emptied, from 0 to 2.
     */
    static int disarmHands(LivingEntity target) {
        int dropped = 0;
        if (dropHandSafely(target, EquipmentSlot.MAINHAND)) dropped++;
        if (dropHandSafely(target, EquipmentSlot.OFFHAND)) dropped++;
        return dropped;
    }

    private static boolean dropHandSafely(LivingEntity target, EquipmentSlot slot) {
        ItemStack equipped = target.getItemBySlot(slot);
        // Only server levels spawn the drop; on the client, or with an empty hand, nothing
        // changes.
        if (equipped.isEmpty() || !(target.level() instanceof ServerLevel level)) return false;
        // The stack is copied before the slot is cleared, so both the drop and the restore path
        // hold the item.
        ItemStack dropped = equipped.copy();
        target.setItemSlot(slot, ItemStack.EMPTY);
        ItemEntity item = new ItemEntity(level, target.getX(), target.getY() + 0.5, target.getZ(), dropped);
        // The thrown item gets a 20-tick pickup delay, a small random horizontal spread and a
        // fixed upward push.
        item.setPickUpDelay(20);
        item.setDeltaMovement(target.getRandom().nextGaussian() * 0.06, 0.22,
                target.getRandom().nextGaussian() * 0.06);
        // If the level rejects the entity, the copy goes back into the slot so the item is not
        // lost.
        if (!level.addFreshEntity(item)) {
            target.setItemSlot(slot, dropped);
            return false;
        }
        return true;
    }

    static boolean swapPositions(LivingEntity owner, LivingEntity attacker) {
        // Refuses self-swaps, swaps across levels and removed entities.
        if (owner == attacker || owner.level() != attacker.level()
                || owner.isRemoved() || attacker.isRemoved()) {
            return false;
        }
        // Positions and rotations are captured before either teleport, since moving one entity
        // first would lose the values needed for the other.
        Vec3 ownerPos = owner.position();
        Vec3 attackerPos = attacker.position();
        float ownerYaw = owner.getYRot();
        float ownerPitch = owner.getXRot();
        float attackerYaw = attacker.getYRot();
        float attackerPitch = attacker.getXRot();

        // Both entities dismount before teleporting.
        owner.stopRiding();
        attacker.stopRiding();
        attacker.teleportTo(ownerPos.x, ownerPos.y, ownerPos.z);
        owner.teleportTo(attackerPos.x, attackerPos.y, attackerPos.z);

        // Each entity takes the other's former facing. Velocity and fall distance are then cleared
        // so neither carries momentum or accumulated fall distance through the swap.
        owner.setYRot(attackerYaw);
        owner.setXRot(attackerPitch);
        attacker.setYRot(ownerYaw);
        attacker.setXRot(ownerPitch);
        owner.setDeltaMovement(Vec3.ZERO);
        attacker.setDeltaMovement(Vec3.ZERO);
        owner.resetFallDistance();
        attacker.resetFallDistance();
        return true;
    }

    static <T> ManasSkillInstance findSkill(LivingEntity owner, Class<T> skillClass) {
        // Returns the first learned instance whose skill is an instance of the class, subclasses
        // included, or null when none is learned.
        return SkillAPI.getSkillsFrom(owner).getLearnedSkills().stream()
                .filter(instance -> skillClass.isInstance(instance.getSkill()))
                .findFirst().orElse(null);
    }

    static boolean hasDeathGod(LivingEntity owner) {
        return findSkill(owner, DeathGodSkill.class) != null;
    }

    static void replaceModifier(LivingEntity owner, Holder<Attribute> attribute, ResourceLocation id,
                                double amount, AttributeModifier.Operation operation) {
        AttributeInstance value = owner.getAttribute(attribute);
        // Attributes the entity lacks are skipped without error.
        if (value != null) value.addOrReplacePermanentModifier(new AttributeModifier(id, amount, operation));
    }

    static void removeModifier(LivingEntity owner, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance value = owner.getAttribute(attribute);
        if (value != null) value.removeModifier(id);
    }

    static double removeAndReadValue(LivingEntity owner, Holder<Attribute> attribute,
                                     ResourceLocation modifier) {
        AttributeInstance value = owner.getAttribute(attribute);
        if (value == null) return 0.0;
        // Returns the attribute's value with the modifier already removed, or 0.0 when the entity
        // lacks the attribute.
        value.removeModifier(modifier);
        return value.getValue();
    }

    static void applyFeastModifiers(LivingEntity owner, double health, double magicules) {
        // These are flat additions under fixed ids, so a later call replaces the previous amounts.
        replaceModifier(owner, Attributes.MAX_HEALTH, FEAST_HEALTH, health, AttributeModifier.Operation.ADD_VALUE);
        replaceModifier(owner, TensuraAttributes.MAX_MAGICULE, FEAST_MAGICULES, magicules, AttributeModifier.Operation.ADD_VALUE);
    }

    static void removeFeastModifiers(LivingEntity owner) {
        removeModifier(owner, Attributes.MAX_HEALTH, FEAST_HEALTH);
        removeModifier(owner, TensuraAttributes.MAX_MAGICULE, FEAST_MAGICULES);
    }

    static void applyRequiemEffects(LivingEntity target, LivingEntity owner, ManasSkillInstance instance, int stacks) {
        // Both effects last 35 ticks under mode 3, and wither strength follows the stack count
        // through witherAmplifierForStacks.
        addSourcedEffect(target, owner, instance, 3, MisariaMobEffects.ANTI_REGENERATION, 35, 0, true, true);
        addSourcedEffect(target, owner, instance, 3, MobEffects.WITHER, 35,
                witherAmplifierForStacks(stacks), true, true);
    }

    private DeathPathSupport() {}
}
