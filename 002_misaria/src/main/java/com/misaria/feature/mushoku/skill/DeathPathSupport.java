/*
 * Shared helpers for Death-path skills, built around three mechanisms. The first is a set of fixed
 * attribute-modifier ids, where each apply replaces the modifier under its id and each remove
 * targets the same id. The second is a set of checks on whether a paralysis or confusion effect
 * was sourced from a given skill class and mode. The third is a per-target exposure counter stored
 * in the entity's persistent NBT. recordRequiemExposure produces stacks, witherAmplifierForStacks
 * maps them to an amplifier, and applyRequiemEffects applies the sourced effects.
 * pruneRequiemExposure clears entries idle for more than 60.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.platform.config.MisariaConfig;
import com.misaria.registry.MisariaMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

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

/** Centralized helpers for stable Death-path effect ownership and identity. */
final class DeathPathSupport {

    /**
     * Apply and remove use these same ids, so a removal finds exactly the modifier that was added.
     */
    static final ResourceLocation PHANTOM_SPEED = id("death_path_phantom_speed");
    static final ResourceLocation PROJECTILE_DODGE = id("death_path_projectile_dodge");
    static final ResourceLocation FEAST_HEALTH = id("death_feast_health");
    static final ResourceLocation FEAST_MAGICULES = id("death_feast_magicules");

    /**
     * Persistent-data key whose compound maps each owner's UUID string to a compound of the three
     * fields below.
     */
    private static final String REQUIEM_EXPOSURES = "misaria_death_requiem_exposures";
    private static final String LAST_SEEN = "last_seen";
    private static final String LAST_GROWTH = "last_growth";
    private static final String STACKS = "stacks";

    static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("misaria", path); }

    /**
     * Both calls replace by id rather than stack. ADD_MULTIPLIED_TOTAL scales final speed by one
     * plus the bonus, so 0.2 turns a speed of 0.1 into 0.12.
     */
    static void applyPhantomRhythm(LivingEntity entity, double speedBonus) {
        replaceModifier(entity, Attributes.MOVEMENT_SPEED, PHANTOM_SPEED, speedBonus,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // The configured chance is multiplied by 100 and added flat, so a setting of 0.25 adds 25
        // to the dodge attribute.
        replaceModifier(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, PROJECTILE_DODGE,
                MisariaConfig.VALUES.death.projectileAndMagicDodgeChance.get() * 100.0,
                AttributeModifier.Operation.ADD_VALUE);
    }

    static void removePhantomRhythm(LivingEntity entity) {
        removeModifier(entity, Attributes.MOVEMENT_SPEED, PHANTOM_SPEED);
        removeModifier(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, PROJECTILE_DODGE);
    }

    /**
     * True only when the effect is active and its source slot holds a skill of the given class
     * with exactly this mode. A missing effect, slot or skill, or a different mode, gives false.
     */
    static boolean isFamilyEffect(LivingEntity entity, Holder<MobEffect> effect, Class<?> skillType, int mode) {
        MobEffectInstance instance = entity.getEffect(effect);
        if (instance == null) return false;
        TensuraMobEffectInstance source;
        // An instance that cannot be viewed as a TensuraMobEffectInstance has no source to
        // compare, so it counts as outside the family.
        try {
            source = (TensuraMobEffectInstance) instance;
        } catch (ClassCastException ignored) {
            return false;
        }
        var slot = source.tensura$getSourceAbility();
        return slot != null
                && slot.getSkill() != null
                && skillType.isInstance(slot.getSkill())
                && slot.getMode() == mode;
    }

    /**
     * Confusion counts as hard only from UndeadSkill mode 0 or DeathGodSkill mode 2.
     */
    static boolean isHardConfused(LivingEntity entity) {
        return isFamilyEffect(entity, TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION),
                UndeadSkill.class, 0)
                || isFamilyEffect(entity, TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION),
                DeathGodSkill.class, 2);
    }

    static boolean isHardStunned(LivingEntity entity) {
        return isFamilyEffect(entity, TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
                DeathGodSkill.class, 2);
    }

    /**
     * Passes the source's UUID, the instance's skill and the mode to addEffect; these are the
     * skill and mode that isFamilyEffect later compares.
     */
    static boolean addSourcedEffect(LivingEntity target, LivingEntity source,
            io.github.manasmods.manascore.skill.api.ManasSkillInstance instance, int mode,
            Holder<MobEffect> effect, int duration, int amplifier, boolean particles, boolean icon) {
        return TensuraMobEffect.addEffect(target, effect, duration, amplifier, false, particles, icon,
                source.getUUID(), instance.getSkill(), mode);
    }

    /**
     * Clears only the motion present at the call, so the entity stays pinned only if this runs
     * again on later ticks.
     */
    static void enforceHardStun(LivingEntity entity) {
        if (!isHardStunned(entity)) return;
        Vec3 motion = entity.getDeltaMovement();
        // Horizontal motion is zeroed and vertical motion may only stay downward: y 0.4 becomes 0,
        // y -0.3 stays, so the entity can fall but not rise.
        entity.setDeltaMovement(0.0, Math.min(0.0, motion.y), 0.0);
        entity.setSprinting(false);
        entity.setShiftKeyDown(false);
        if (entity instanceof Mob mob) mob.getNavigation().stop();
    }

    /**
     * Returns the owner's stack count on this target, from 1 to 5. A missing entry reads as zero
     * stacks and takes the reset branch.
     */
    static int recordRequiemExposure(LivingEntity target, LivingEntity owner, long now,
            long growthIntervalTicks) {
        CompoundTag root = target.getPersistentData();
        CompoundTag exposures = root.contains(REQUIEM_EXPOSURES)
                ? root.getCompound(REQUIEM_EXPOSURES) : new CompoundTag();
        String key = owner.getStringUUID();
        CompoundTag entry = exposures.contains(key) ? exposures.getCompound(key) : new CompoundTag();
        long lastSeen = entry.getLong(LAST_SEEN);
        long lastGrowth = entry.getLong(LAST_GROWTH);
        int stacks = entry.getInt(STACKS);

        // A gap over 60 since the last call restarts at 1; otherwise a stack is added once the
        // interval (at least 1) has passed since the last growth. With interval 20, calls at 100,
        // 110 and 120 give 1, 1 and 2, and a call at 190 resets to 1.
        if (stacks <= 0 || now - lastSeen > 60L) {
            stacks = 1;
            lastGrowth = now;
        } else if (now - lastGrowth >= Math.max(1L, growthIntervalTicks)) {
            stacks = Math.min(5, stacks + 1);
            lastGrowth = now;
        }

        // LAST_SEEN updates on every call, so continuous exposure never hits the 60 gap.
        entry.putLong(LAST_SEEN, now);
        entry.putLong(LAST_GROWTH, lastGrowth);
        entry.putInt(STACKS, stacks);
        // Writing both compounds back stores any that were newly created.
        exposures.put(key, entry);
        root.put(REQUIEM_EXPOSURES, exposures);
        return stacks;
    }

    static void pruneRequiemExposure(LivingEntity target, long now) {
        CompoundTag root = target.getPersistentData();
        if (!root.contains(REQUIEM_EXPOSURES)) return;
        CompoundTag exposures = root.getCompound(REQUIEM_EXPOSURES);
        // Loops over a copy of the keys because entries are removed during the loop.
        for (String key : new ArrayList<>(exposures.getAllKeys())) {
            CompoundTag entry = exposures.getCompound(key);
            if (now - entry.getLong(LAST_SEEN) > 60L) exposures.remove(key);
        }
        // Removes the key once no owner remains, leaving no empty compound behind.
        if (exposures.isEmpty()) root.remove(REQUIEM_EXPOSURES);
        else root.put(REQUIEM_EXPOSURES, exposures);
    }

    /**
     * Stacks 1 to 5 give 2, 5, 8, 11 and 14; zero or negative stacks give 2.
     */
    static int witherAmplifierForStacks(int stacks) {
        return Math.max(2, Math.min(14, stacks * 3 - 1));
    }

    /**
     * Returns how many hands were actually emptied, from 0 to 2.
     */
    static int disarmHands(LivingEntity target) {
        int disarmed = 0;
        if (dropHandSafely(target, EquipmentSlot.MAINHAND)) ++disarmed;
        if (dropHandSafely(target, EquipmentSlot.OFFHAND)) ++disarmed;
        return disarmed;
    }

    /**
     * Returns false for an empty hand or a non-server level. The item spawns half a block up with
     * a 20-tick pickup delay and upward speed 0.22.
     */
    private static boolean dropHandSafely(LivingEntity target, EquipmentSlot slot) {
        ItemStack stack = target.getItemBySlot(slot);
        if (stack.isEmpty() || !(target.level() instanceof ServerLevel level)) return false;
        ItemStack dropped = stack.copy();
        target.setItemSlot(slot, ItemStack.EMPTY);
        ItemEntity entity = new ItemEntity(level, target.getX(), target.getY() + 0.5, target.getZ(), dropped);
        entity.setPickUpDelay(20);
        entity.setDeltaMovement(
                target.getRandom().nextGaussian() * 0.06,
                0.22,
                target.getRandom().nextGaussian() * 0.06);
        // If the level refuses the entity, the copy goes back into the slot and the hand does not
        // count.
        if (!level.addFreshEntity(entity)) {
            target.setItemSlot(slot, dropped);
            return false;
        }
        return true;
    }

    /**
     * Refuses the same entity, different levels or a removed entity, and moves nothing in those
     * cases.
     */
    static boolean swapPositions(LivingEntity owner, LivingEntity attacker) {
        if (owner == attacker
                || owner.level() != attacker.level()
                || owner.isRemoved()
                || attacker.isRemoved()) {
            return false;
        }

        // Read first, because after the attacker's teleport its old spot, where the owner must go,
        // is gone.
        Vec3 ownerPosition = owner.position();
        Vec3 attackerPosition = attacker.position();
        float ownerYaw = owner.getYRot();
        float ownerPitch = owner.getXRot();
        float attackerYaw = attacker.getYRot();
        float attackerPitch = attacker.getXRot();

        owner.stopRiding();
        attacker.stopRiding();

        attacker.teleportTo(ownerPosition.x, ownerPosition.y, ownerPosition.z);
        owner.teleportTo(attackerPosition.x, attackerPosition.y, attackerPosition.z);
        owner.setYRot(attackerYaw); owner.setXRot(attackerPitch);
        attacker.setYRot(ownerYaw); attacker.setXRot(ownerPitch);
        // Clearing motion and fall distance keeps either one from carrying momentum or fall damage
        // to the new spot.
        owner.setDeltaMovement(Vec3.ZERO); attacker.setDeltaMovement(Vec3.ZERO);
        owner.resetFallDistance(); attacker.resetFallDistance();
        return true;
    }

    /**
     * First learned skill instance of the class, or null; hasDeathGod relies on the null.
     */
    static <T> ManasSkillInstance findSkill(LivingEntity entity, Class<T> type) {
        return SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .filter(instance -> type.isInstance(instance.getSkill()))
                .findFirst()
                .orElse(null);
    }

    static boolean hasDeathGod(LivingEntity entity) { return findSkill(entity, DeathGodSkill.class) != null; }

    /**
     * No-op without the attribute. The modifier is keyed by id, so repeat calls replace the
     * amount.
     */
    static void replaceModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id,
            double value, AttributeModifier.Operation operation) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.addOrReplacePermanentModifier(new AttributeModifier(id, value, operation));
    }

    static void removeModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.removeModifier(id);
    }

    /**
     * Returns the value without the modifier, or 0.0 when the attribute is missing.
     */
    static double removeAndReadValue(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) return 0.0;
        instance.removeModifier(id);
        return instance.getValue();
    }

    /**
     * Flat additions replaced by id, so passing new totals overwrites the previous ones.
     */
    static void applyFeastModifiers(LivingEntity entity, double health, double magicules) {
        replaceModifier(entity, Attributes.MAX_HEALTH, FEAST_HEALTH, health, AttributeModifier.Operation.ADD_VALUE);
        replaceModifier(entity, TensuraAttributes.MAX_MAGICULE, FEAST_MAGICULES, magicules,
                AttributeModifier.Operation.ADD_VALUE);
    }

    static void removeFeastModifiers(LivingEntity entity) {
        removeModifier(entity, Attributes.MAX_HEALTH, FEAST_HEALTH);
        removeModifier(entity, TensuraAttributes.MAX_MAGICULE, FEAST_MAGICULES);
    }

    /**
     * Both effects last 35 ticks and are sourced to the owner's skill in mode 3; only wither's
     * amplifier grows with stacks.
     */
    static void applyRequiemEffects(LivingEntity target, LivingEntity owner,
            io.github.manasmods.manascore.skill.api.ManasSkillInstance instance, int stacks) {
        addSourcedEffect(target, owner, instance, 3,
                MisariaMobEffects.ANTI_REGENERATION, 35, 0, true, true);
        addSourcedEffect(target, owner, instance, 3,
                MobEffects.WITHER, 35, witherAmplifierForStacks(stacks), true, true);
    }

    private DeathPathSupport() { }
}
