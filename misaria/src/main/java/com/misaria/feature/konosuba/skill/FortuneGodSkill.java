/*
 * Implements an ultimate skill with five modes: mode 0 opens a skill-theft menu for the looked-at
 * entity, mode 1 opens an item-pickpocket menu, mode 4 opens the status menu, and other modes go
 * to the parent class. Skill theft and status rewards share one skill-creation menu, so the
 * instance tag records which session is open (a theft target UUID, a magic-selection flag, or a
 * stat ordinal plus one), and onCreateAbility routes each pick on that record. reconcileStatus
 * turns the player's KonosubaData stats into owned attribute modifiers and a Strengthen effect.
 * Skills granted by status milestones carry tag markers, which let reconcileStatusRewards and
 * resetStatusGrants revoke them later.
 */
package com.misaria.feature.konosuba.skill;

import com.misaria.feature.konosuba.ItemTheftAccess;
import com.misaria.feature.konosuba.KonosubaBalanceMath;
import com.misaria.feature.konosuba.TheftCooldownPolicy;
import com.misaria.feature.konosuba.TheftService;
import com.misaria.feature.konosuba.data.KonosubaData;
import com.misaria.feature.konosuba.menu.FortuneMenus;
import com.misaria.feature.mushoku.magic.MushokuAspectualMagic;
import com.misaria.platform.config.KonosubaConfig;
import com.misaria.registry.MisariaSkills;
import com.misaria.registry.MisariaTags;
import com.misaria.shared.combat.OwnedAttributeModifiers;
import com.misaria.shared.progression.EpQueries;
import com.misaria.shared.progression.SkillGrantService;
import com.misaria.shared.relationship.MisariaAllyHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.IAbilityCreator;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Implements IAbilityCreator so this skill can open the shared skill-creation menu and receive the
 * player's pick in onCreateAbility.
 */
public final class FortuneGodSkill extends AdventurerSkill implements IAbilityCreator {

    /**
     * This index is both the key that opens the status menu and the menu mode passed to
     * openSkillCreationMenu for status rewards. getModes returns 5, so valid modes are 0 through
     * 4.
     */
    public static final int STATUS_MENU = 4;

    /**
     * An open skill-theft session exists only while this UUID is stored. The stored value is the
     * target's UUID, which is resolved again when the pick arrives.
     */
    private static final String THEFT_TARGET = "fortune_theft_target";
    /**
     * Set to true only while a magic-reward menu for intelligence milestones is open.
     */
    private static final String STATUS_MAGIC_SELECTION = "fortune_status_magic_selection";
    /**
     * Stores the stat ordinal plus one, so a missing key, which getInt reads as 0, means no reward
     * menu is open.
     */
    private static final String STATUS_REWARD_SELECTION = "fortune_status_reward_selection";
    /**
     * The next three keys are written on the granted skill's own instance, not on this skill's
     * instance. They record that a status milestone granted the skill, which stat it came from
     * (ordinal plus one), and the stat threshold it needs.
     */
    private static final String STATUS_GRANT = "fortune_status_grant";
    private static final String STATUS_GRANT_STAT = "fortune_status_grant_stat";
    private static final String STATUS_GRANT_THRESHOLD = "fortune_status_grant_threshold";
    /**
     * Key in the entity's persistent data that holds the Strengthen amplifier this class applied,
     * plus one, so 0 means none is owned.
     */
    private static final String STATUS_STRENGTHEN_AMPLIFIER = "fortune_status_strengthen_amplifier";
    /**
     * Each status modifier id is paired with exactly one attribute in reconcileStatus and is
     * removed by both removePassives and clearStatusModifiers.
     */
    private static final ResourceLocation STATUS_STRENGTH =
            id("fortune_status_strength");
    private static final ResourceLocation STATUS_HEALTH =
            id("fortune_status_health");
    private static final ResourceLocation STATUS_SOUL_HEALTH =
            id("fortune_status_soul_health");
    private static final ResourceLocation STATUS_ARMOR =
            id("fortune_status_armor");
    private static final ResourceLocation STATUS_SPEED =
            id("fortune_status_speed");
    private static final ResourceLocation STATUS_ATTACK_SPEED =
            id("fortune_status_attack_speed");
    private static final ResourceLocation STATUS_DODGE_MELEE =
            id("fortune_status_dodge_melee");
    private static final ResourceLocation STATUS_DODGE_PROJECTILE =
            id("fortune_status_dodge_projectile");
    private static final ResourceLocation STATUS_DODGE_NEGATE =
            id("fortune_status_dodge_negate");
    private static final ResourceLocation STATUS_LUCK =
            id("fortune_status_luck");
    private static final ResourceLocation STATUS_MANA =
            id("fortune_status_mana");
    private static final ResourceLocation STATUS_AURA =
            id("fortune_status_aura");
    private static final ResourceLocation STATUS_LEARNING =
            id("fortune_status_learning");
    /**
     * The ultimate passives use ids separate from the status ids, so the two luck and dodge
     * modifiers can sit on the same attribute and be removed independently.
     */
    private static final ResourceLocation ULTIMATE_LUCK =
            id("fortune_ultimate_luck");
    private static final ResourceLocation ULTIMATE_DODGE_MELEE =
            id("fortune_ultimate_dodge_m");
    private static final ResourceLocation ULTIMATE_DODGE_PROJECTILE =
            id("fortune_ultimate_dodge_p");

    public FortuneGodSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return id("textures/skill/ultimate/fortune_god_kazuma.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 5;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return mode == STATUS_MENU ? "fortune_god.status_menu" : super.getModeId(instance, mode);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int key, int mode) {
        // All mode handling is server-side; the client returns at once.
        if (entity.level().isClientSide) {
            return;
        }
        // Ending an active lurk is checked before the cooldown test, so pressing mode 2 can end a
        // lurk even while mode 2 is cooling down.
        if (mode == 2 && isLurking(instance)) {
            endLurk(instance, entity);
            return;
        }
        if (instance.onCoolDown(mode)) {
            return;
        }
        // A non-player pressing mode 4 does not match here and falls through to the parent handler
        // in the final else.
        if (mode == STATUS_MENU && entity instanceof ServerPlayer player) {
            FortuneMenus.openStatus(player);
        } else if (mode == 0) {
            openSkillTheft(instance, entity);
        } else if (mode == 1) {
            openPickpocket(entity);
        } else {
            super.onPressed(instance, entity, key, mode);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Records whether any menu session is open before the clears below erase the evidence. The
        // container is then closed only when a session was actually open.
        boolean menuSession = instance.getOrCreateTag().hasUUID(THEFT_TARGET)
                || instance.getOrCreateTag().getBoolean(STATUS_MAGIC_SELECTION)
                || instance.getOrCreateTag().contains(STATUS_REWARD_SELECTION);
        clearTheftSession(instance);
        clearStatusSelection(instance);
        if (menuSession && entity instanceof ServerPlayer player) {
            player.closeContainer();
        }
        super.onForgetSkill(instance, entity);
    }

    @Override
    public void clearTransientState(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            // The flag and the mode 0 cooldown are read before clearing. This way an interrupted
            // theft still settles its cooldown through TheftCooldownPolicy.interrupt, with a base
            // of 0 and the theft-cancel value. Entities that are not server players skip straight
            // to the parent call.
            boolean activeSkillTheft = instance.getOrCreateTag().hasUUID(THEFT_TARGET);
            int owedCooldown = instance.getCoolDown(0);
            clearTheftSession(instance);
            clearStatusSelection(instance);
            if (activeSkillTheft) {
                instance.setCoolDown(
                        TheftCooldownPolicy.interrupt(
                                owedCooldown,
                                0,
                                KonosubaConfig.VALUES.adventurer.theftCancelCooldown.get()
                        ),
                        0
                );
                instance.markDirty();
            }
        }
        super.clearTransientState(instance, entity);
    }

    /**
     * From here through backstabCooldown, the overrides are hooks of the parent class. Most pick a
     * config value, using the mastered variant when the skill is mastered.
     */
    @Override
    protected double rearMultiplier(ManasSkillInstance instance, LivingEntity owner) {
        return instance.isMastered(owner)
                ? KonosubaConfig.VALUES.adventurer.fortuneRearMultiplierMastered.get()
                : KonosubaConfig.VALUES.adventurer.fortuneRearMultiplier.get();
    }

    @Override
    protected int lurkDuration(ManasSkillInstance instance, LivingEntity user) {
        // Unlike lurkCooldown, this method decides mastery itself through instance.isMastered,
        // while the cooldown hook receives the mastered flag from its caller.
        return instance.isMastered(user)
                ? KonosubaConfig.VALUES.adventurer.fortuneLurkDurationMastered.get()
                : KonosubaConfig.VALUES.adventurer.fortuneLurkDuration.get();
    }

    @Override
    protected int lurkCooldown(ManasSkillInstance instance, LivingEntity user, boolean mastered) {
        return mastered
                ? KonosubaConfig.VALUES.adventurer.fortuneLurkCooldownMastered.get()
                : KonosubaConfig.VALUES.adventurer.fortuneLurkCooldown.get();
    }

    @Override
    protected double backstabRange(boolean mastered) {
        return mastered
                ? KonosubaConfig.VALUES.adventurer.fortuneBackstabRangeMastered.get()
                : KonosubaConfig.VALUES.adventurer.fortuneBackstabRange.get();
    }

    @Override
    protected int backstabDelayTicks(boolean mastered) {
        return mastered
                ? KonosubaConfig.VALUES.adventurer.fortuneBackstabDelayTicksMastered.get()
                : KonosubaConfig.VALUES.adventurer.fortuneBackstabDelayTicks.get();
    }

    @Override
    protected int backstabStunTicks(boolean mastered) {
        return mastered
                ? KonosubaConfig.VALUES.adventurer.fortuneBackstabParalysisTicksMastered.get()
                : KonosubaConfig.VALUES.adventurer.fortuneBackstabParalysisTicks.get();
    }

    @Override
    protected float backstabDamageFloor(boolean mastered) {
        // The config value is unboxed to double and then narrowed to float.
        return (float) (mastered
                ? KonosubaConfig.VALUES.adventurer.fortuneBackstabMinimumDamageMastered.get()
                : KonosubaConfig.VALUES.adventurer.fortuneBackstabMinimumDamage.get()).doubleValue();
    }

    @Override
    protected float backstabDamageMultiplier(boolean mastered) {
        return (float) (mastered
                ? KonosubaConfig.VALUES.adventurer.fortuneBackstabAttackMultiplierMastered.get()
                : KonosubaConfig.VALUES.adventurer.fortuneBackstabAttackMultiplier.get()).doubleValue();
    }

    @Override
    protected boolean backstabExecutes(LivingEntity user, LivingEntity target) {
        // Execution needs the user's maximum EP to reach the target's maximum EP times the ratio.
        // For example, with a ratio of 2 and a target at 1000, the user needs at least 2000.
        return EpQueries.maximum(user) >= EpQueries.maximum(target)
                * KonosubaConfig.VALUES.adventurer.fortuneBackstabExecuteEpRatio.get();
    }

    @Override
    protected void configureBackstabSource(TensuraDamageSource source) {
        // Both bypass levels are set to 1.0 on every backstab damage source.
        source.tensura$setBarrierBypassLevel(1.0F);
        source.tensura$setResistanceBypassLevel(1.0F);
    }

    @Override
    protected double backstabKnockback(boolean mastered) {
        return mastered
                ? KonosubaConfig.VALUES.adventurer.fortuneBackstabKnockbackMastered.get()
                : KonosubaConfig.VALUES.adventurer.fortuneBackstabKnockback.get();
    }

    @Override
    protected double backstabVerticalKnockback() {
        return KonosubaConfig.VALUES.adventurer.fortuneBackstabVerticalKnockback.get();
    }

    @Override
    protected int backstabCooldown(boolean mastered) {
        return mastered
                ? KonosubaConfig.VALUES.adventurer.fortuneBackstabCooldownMastered.get()
                : KonosubaConfig.VALUES.adventurer.fortuneBackstabCooldown.get();
    }

    @Override
    protected int backstabTrailColour() {
        // RGB colour written as a hex literal.
        return 0xF9D56E;
    }

    @Override
    protected float backstabSoundVolume() {
        return 1.25f;
    }

    @Override
    protected float backstabSoundPitch() {
        return 0.65f;
    }

    @Override
    protected void drainCurrent(ManasSkillInstance instance, LivingEntity user, LivingEntity target) {
        // Calls the parent drain first, then moves maximum energy from the target to the user,
        // then moves hunger points between players.
        super.drainCurrent(instance, user, target);
        KonosubaData.transferMaximumEnergy(target, user, instance.isMastered(user));
        int foodTransfer = KonosubaConfig.VALUES.adventurer.fortuneFoodTransfer.get();
        // Food moves only between two players, when the configured amount is positive, the thief
        // is not full, and the victim has food left.
        if (user instanceof Player thief && target instanceof Player victim
                && foodTransfer > 0 && thief.getFoodData().needsFood()
                && victim.getFoodData().getFoodLevel() > 0) {
            // The amount is capped by the victim's food and by the thief's room below 20, the full
            // hunger bar. Example: a transfer of 6, a victim at 4 and a thief at 17 give min(6, 4)
            // = 4, then min(4, 3) = 3, leaving the victim at 1 and the thief at 20.
            int transferred = Math.min(foodTransfer, victim.getFoodData().getFoodLevel());
            transferred = Math.min(transferred, 20 - thief.getFoodData().getFoodLevel());
            victim.getFoodData().setFoodLevel(
                    victim.getFoodData().getFoodLevel() - transferred
            );
            thief.getFoodData().setFoodLevel(
                    thief.getFoodData().getFoodLevel() + transferred
            );
        }
    }

    @Override
    protected void reconcilePassives(ManasSkillInstance instance, LivingEntity entity) {
        super.reconcilePassives(instance, entity);
        boolean mastered = instance.isMastered(entity);
        KonosubaConfig.Adventurer config = KonosubaConfig.VALUES.adventurer;
        // Melee and projectile dodge share the same config value, fortuneDodge or its mastered
        // variant.
        reconcile(entity, Attributes.LUCK, ULTIMATE_LUCK,
                mastered ? config.fortuneLuckMastered.get() : config.fortuneLuck.get(),
                AttributeModifier.Operation.ADD_VALUE);
        reconcile(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, ULTIMATE_DODGE_MELEE,
                mastered ? config.fortuneDodgeMastered.get() : config.fortuneDodge.get(),
                AttributeModifier.Operation.ADD_VALUE);
        reconcile(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, ULTIMATE_DODGE_PROJECTILE,
                mastered ? config.fortuneDodgeMastered.get() : config.fortuneDodge.get(),
                AttributeModifier.Operation.ADD_VALUE);
        // Status stats exist only for players, so other entities get only the ultimate passives.
        if (entity instanceof Player player) {
            reconcileStatus(player);
        }
    }

    @Override
    protected void removePassives(LivingEntity entity) {
        // Removes every modifier this class may have added, both ultimate and status, plus the
        // owned Strengthen effect. It then clamps health, because losing the max-health modifiers
        // can leave current health above the new maximum.
        super.removePassives(entity);
        remove(entity, Attributes.LUCK, ULTIMATE_LUCK);
        remove(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, ULTIMATE_DODGE_MELEE);
        remove(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, ULTIMATE_DODGE_PROJECTILE);
        remove(entity, Attributes.ATTACK_DAMAGE, STATUS_STRENGTH);
        remove(entity, Attributes.MAX_HEALTH, STATUS_HEALTH);
        remove(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH, STATUS_SOUL_HEALTH);
        remove(entity, Attributes.ARMOR, STATUS_ARMOR);
        remove(entity, Attributes.MOVEMENT_SPEED, STATUS_SPEED);
        remove(entity, Attributes.ATTACK_SPEED, STATUS_ATTACK_SPEED);
        remove(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, STATUS_DODGE_MELEE);
        remove(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, STATUS_DODGE_PROJECTILE);
        remove(entity, TensuraAttributes.DODGE_NEGATE_CHANCE, STATUS_DODGE_NEGATE);
        remove(entity, Attributes.LUCK, STATUS_LUCK);
        remove(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, STATUS_MANA);
        remove(entity, TensuraAttributes.ABILITY_LEARNING_GAIN, STATUS_LEARNING);
        remove(entity, TensuraAttributes.AURA_REGENERATION_MULTIPLIER, STATUS_AURA);
        removeOwnedStrengthen(entity);
        clampOwnedHealth(entity);
    }

    /**
     * Rebuilds every status modifier from the current stats. Calling it again with unchanged stats
     * repeats the same reconcile calls. When status is disabled in config, it removes them all
     * instead.
     */
    public static void reconcileStatus(Player player) {
        KonosubaConfig.Adventurer config = KonosubaConfig.VALUES.adventurer;
        if (!config.statusEnabled.get()) {
            clearStatusModifiers(player);
            return;
        }
        double strength = KonosubaData.stat(player, KonosubaData.Stat.STRENGTH);
        double durability = KonosubaData.stat(player, KonosubaData.Stat.DURABILITY);
        double speed = KonosubaData.stat(player, KonosubaData.Stat.SPEED);
        double luck = KonosubaData.stat(player, KonosubaData.Stat.LUCK);
        double intelligence = KonosubaData.stat(player, KonosubaData.Stat.INTELLIGENCE);
        double vitality = KonosubaData.stat(player, KonosubaData.Stat.VITALITY);
        // Strength feeds two attributes: flat attack damage and aura regeneration.
        reconcile(player, Attributes.ATTACK_DAMAGE, STATUS_STRENGTH,
                strength * config.strengthAttackPerPoint.get(), AttributeModifier.Operation.ADD_VALUE);
        reconcile(player, TensuraAttributes.AURA_REGENERATION_MULTIPLIER, STATUS_AURA,
                strength * config.strengthAuraRegenPerPoint.get(), AttributeModifier.Operation.ADD_VALUE);
        reconcile(player, Attributes.MAX_HEALTH, STATUS_HEALTH,
                vitality * config.vitalityHealthPerPoint.get(), AttributeModifier.Operation.ADD_VALUE);
        // Soul health grows only per whole milestone. Example: vitality 250 with a milestone of
        // 100 gives floor(2.5) = 2 milestones times the per-milestone amount.
        reconcile(player, TensuraAttributes.MAX_SPIRITUAL_HEALTH, STATUS_SOUL_HEALTH,
                Math.floor(vitality / config.vitalitySoulHealthMilestone.get())
                        * config.vitalitySoulHealthPerMilestone.get(), AttributeModifier.Operation.ADD_VALUE);
        double armorMilestones = Math.floor(durability / config.durabilityArmorMilestone.get());
        reconcile(player, Attributes.ARMOR, STATUS_ARMOR,
                armorMilestones * config.durabilityArmorPerMilestone.get(), AttributeModifier.Operation.ADD_VALUE);
        reconcile(player, Attributes.MOVEMENT_SPEED, STATUS_SPEED,
                speed * config.speedMovementPerPoint.get(), AttributeModifier.Operation.ADD_VALUE);
        // Attack speed is the one status modifier using ADD_MULTIPLIED_BASE, so its per-point
        // value scales the base attack speed instead of adding a flat amount.
        reconcile(player, Attributes.ATTACK_SPEED, STATUS_ATTACK_SPEED,
                speed * config.speedAttackPerPoint.get(), AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // Dodge negation counts whole speed milestones and is capped. Example: speed 95, milestone
        // 10, 0.02 per milestone and cap 0.15 give 9 × 0.02 = 0.18, which the cap lowers to 0.15.
        double dodgeNegate = Math.min(
                config.speedDodgeNegateCap.get(),
                Math.floor(speed / config.speedDodgeNegateMilestone.get())
                        * config.speedDodgeNegatePerMilestone.get()
        );
        reconcile(player, TensuraAttributes.DODGE_NEGATE_CHANCE, STATUS_DODGE_NEGATE,
                dodgeNegate, AttributeModifier.Operation.ADD_VALUE);
        // One capped luck-based dodge value is applied to both melee and projectile dodge.
        double dodge = Math.min(config.luckDodgeCap.get(), luck * config.luckDodgePerPoint.get());
        reconcile(player, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, STATUS_DODGE_MELEE,
                dodge, AttributeModifier.Operation.ADD_VALUE);
        reconcile(player, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, STATUS_DODGE_PROJECTILE,
                dodge, AttributeModifier.Operation.ADD_VALUE);
        reconcile(player, Attributes.LUCK, STATUS_LUCK,
                luck * config.luckAttributePerPoint.get(), AttributeModifier.Operation.ADD_VALUE);
        reconcile(player, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, STATUS_MANA,
                intelligence * config.intelligenceRegenPerPoint.get(), AttributeModifier.Operation.ADD_VALUE);
        // Learning gain equals the number of whole intelligence milestones, with no per-milestone
        // scale.
        reconcile(player, TensuraAttributes.ABILITY_LEARNING_GAIN, STATUS_LEARNING,
                Math.floor(intelligence / config.intelligenceLearningMilestone.get()),
                AttributeModifier.Operation.ADD_VALUE);
        // Strengthen is reconciled after the attribute modifiers, and health is clamped last
        // because the max-health modifier may have shrunk.
        reconcileStrengthen(player, strength);
        clampOwnedHealth(player);
    }

    /**
     * Drops only the status modifiers and owned Strengthen, and leaves the ultimate luck and dodge
     * modifiers in place. Used when status is disabled.
     */
    private static void clearStatusModifiers(LivingEntity entity) {
        remove(entity, Attributes.ATTACK_DAMAGE, STATUS_STRENGTH);
        remove(entity, Attributes.MAX_HEALTH, STATUS_HEALTH);
        remove(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH, STATUS_SOUL_HEALTH);
        remove(entity, Attributes.ARMOR, STATUS_ARMOR);
        remove(entity, Attributes.MOVEMENT_SPEED, STATUS_SPEED);
        remove(entity, Attributes.ATTACK_SPEED, STATUS_ATTACK_SPEED);
        remove(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, STATUS_DODGE_MELEE);
        remove(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, STATUS_DODGE_PROJECTILE);
        remove(entity, TensuraAttributes.DODGE_NEGATE_CHANCE, STATUS_DODGE_NEGATE);
        remove(entity, Attributes.LUCK, STATUS_LUCK);
        remove(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, STATUS_MANA);
        remove(entity, TensuraAttributes.ABILITY_LEARNING_GAIN, STATUS_LEARNING);
        remove(entity, TensuraAttributes.AURA_REGENERATION_MULTIPLIER, STATUS_AURA);
        removeOwnedStrengthen(entity);
        clampOwnedHealth(entity);
    }

    /**
     * Revokes every status-milestone grant. Skills that also have another grant source keep the
     * skill but lose the status markers.
     */
    public static void resetStatusGrants(Player player) {
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        // The loop walks a copy of the learned skills, so forgetting a skill inside the loop does
        // not alter the collection being iterated.
        for (ManasSkillInstance known : new ArrayList<>(skills.getLearnedSkills())) {
            // A skill counts as status-granted if it has either the tag flag or the FORTUNE_STATUS
            // grant source.
            if (!known.getOrCreateTag().getBoolean(STATUS_GRANT)
                    && !SkillGrantService.hasSource(known, SkillGrantService.GrantSource.FORTUNE_STATUS)) {
                continue;
            }
            // Other sources are checked before the status source is removed, because afterwards
            // the answer could no longer be told apart.
            boolean independentlyOwned = SkillGrantService.hasSourceOtherThan(
                    known,
                    SkillGrantService.GrantSource.FORTUNE_STATUS
            );
            SkillGrantService.removeSource(known, SkillGrantService.GrantSource.FORTUNE_STATUS);
            known.getOrCreateTag().remove(STATUS_GRANT);
            known.getOrCreateTag().remove(STATUS_GRANT_STAT);
            known.getOrCreateTag().remove(STATUS_GRANT_THRESHOLD);
            known.markDirty();
            if (!independentlyOwned) {
                skills.forgetSkill(known);
            }
        }
        skills.markDirty();
    }

    /**
     * Re-checks each status-granted skill against its recorded stat and threshold, and revokes the
     * ones that no longer qualify. It then rewrites each stat's reward counter to the number of
     * grants that survived. Example: a skill granted at threshold 50 while the stat now reads 40
     * is revoked, and that stat's counter drops by one.
     */
    public static void reconcileStatusRewards(Player player) {
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        // Indexed by stat ordinal. Each slot counts the surviving grants for that stat.
        long[] retained = new long[KonosubaData.Stat.values().length];
        for (ManasSkillInstance known : new ArrayList<>(skills.getLearnedSkills())) {
            CompoundTag tag = known.getOrCreateTag();
            if (!tag.getBoolean(STATUS_GRANT)) {
                continue;
            }
            // The stored value is the ordinal plus one, so a missing tag reads as 0 and becomes
            // -1, which fails the range check.
            int ordinal = tag.getInt(STATUS_GRANT_STAT) - 1;
            long threshold = tag.getLong(STATUS_GRANT_THRESHOLD);
            boolean valid = ordinal >= 0 && ordinal < KonosubaData.Stat.values().length;
            KonosubaData.Stat stat = valid ? KonosubaData.Stat.values()[ordinal] : null;
            // Grants tied to a permanent stat, or with a non-positive threshold, are always
            // treated as invalid.
            valid = valid && !stat.permanent()
                    && threshold > 0L
                    && KonosubaData.stat(player, stat) >= threshold;
            if (!valid) {
                boolean independentlyOwned = SkillGrantService.hasSourceOtherThan(
                        known,
                        SkillGrantService.GrantSource.FORTUNE_STATUS
                );
                SkillGrantService.removeSource(known, SkillGrantService.GrantSource.FORTUNE_STATUS);
                tag.remove(STATUS_GRANT);
                tag.remove(STATUS_GRANT_STAT);
                tag.remove(STATUS_GRANT_THRESHOLD);
                known.markDirty();
                if (!independentlyOwned) {
                    skills.forgetSkill(known);
                }
                continue;
            }
            // The increment saturates at Long.MAX_VALUE instead of wrapping.
            if (retained[ordinal] < Long.MAX_VALUE) {
                retained[ordinal]++;
            }
        }
        for (KonosubaData.Stat stat : KonosubaData.Stat.values()) {
            if (!stat.permanent()) {
                // Intelligence keeps its own counter key, the same one used by the magic-reward
                // methods. The other stats use rewardCountKey.
                String key = stat == KonosubaData.Stat.INTELLIGENCE
                        ? "fortune_intelligence_magic_choices"
                        : rewardCountKey(stat);
                // Every non-permanent stat's counter is overwritten, so a stat with no surviving
                // grants is reset to 0.
                KonosubaData.setCount(player, key, retained[stat.ordinal()]);
            }
        }
        skills.markDirty();
    }

    /**
     * Pressing mode 0 again during an open session interrupts it, so the key works as a toggle.
     */
    private void openSkillTheft(ManasSkillInstance instance, LivingEntity user) {
        if (!(user instanceof ServerPlayer player)) {
            return;
        }
        if (instance.getOrCreateTag().hasUUID(THEFT_TARGET)) {
            interruptTheft(instance, player);
            return;
        }
        // Clears any pending status selection, so the next onCreateAbility call is routed to the
        // theft path.
        clearStatusSelection(instance);
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                user,
                KonosubaConfig.VALUES.adventurer.stealRange.get(),
                false
        );
        if (!validTheftTarget(player, target)) {
            feedback(user, "message.misaria.theft.target_required", ChatFormatting.RED);
            return;
        }
        List<ManasSkillInstance> options = theftOptions(user, target);
        if (options.isEmpty()) {
            feedback(user, "message.misaria.theft.no_skill", ChatFormatting.RED);
            return;
        }
        // The target UUID is stored before the menu opens. completeTheftSelection resolves and
        // validates it again when the pick arrives.
        instance.getOrCreateTag().putUUID(THEFT_TARGET, target.getUUID());
        instance.markDirty();
        openSkillCreationMenu(
                instance,
                player,
                0,
                options.stream().map(ManasSkillInstance::getSkillId).toList()
        );
    }

    private void openPickpocket(LivingEntity user) {
        if (!(user instanceof ServerPlayer player)) {
            return;
        }
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                user,
                KonosubaConfig.VALUES.adventurer.stealRange.get(),
                false
        );
        // An invalid target and a target with nothing to steal produce the same message.
        if (!validTheftTarget(player, target)
                || ItemTheftAccess.entries(target, true).isEmpty()) {
            feedback(user, "message.misaria.theft.no_item", ChatFormatting.RED);
            return;
        }
        // No session is stored on the instance for pickpocketing; the menu receives this skill and
        // mode 1.
        FortuneMenus.openItems(player, target, this, 1);
    }

    private List<ManasSkillInstance> theftOptions(LivingEntity user, LivingEntity target) {
        return TheftService.transferableSkills(user, target, true)
                .stream()
                .filter(candidate -> allowedByEp(user, target, candidate))
                .toList();
    }

    /**
     * Skills that are not Tensura Skill types always pass. Ultimate and unique skills need the
     * user's maximum EP to reach the target's maximum EP times their ratio, and every other skill
     * type passes. Example: with a unique ratio of 1.5 and a target at 10,000, the user needs
     * 15,000.
     */
    private boolean allowedByEp(LivingEntity user, LivingEntity target, ManasSkillInstance candidate) {
        if (!(candidate.getSkill() instanceof Skill skill)) {
            return true;
        }
        if (skill.getType() == Skill.SkillType.ULTIMATE) {
            return EpQueries.maximum(user) >= EpQueries.maximum(target)
                    * KonosubaConfig.VALUES.adventurer.ultimateEpRatio.get();
        }
        return skill.getType() != Skill.SkillType.UNIQUE
                || EpQueries.maximum(user) >= EpQueries.maximum(target)
                * KonosubaConfig.VALUES.adventurer.uniqueEpRatio.get();
    }

    /**
     * The creation menu adds no cooldown or timer of its own. The theft cooldown is set in
     * completeTheftSelection.
     */
    @Override
    public int getCreationCooldown(ManasSkillInstance instance, Player player) {
        return 0;
    }

    @Override
    public int getCreatedSkillTimer(ManasSkillInstance instance, Player player) {
        return 0;
    }

    @Override
    public void onGainingCreatingMastery(ManasSkillInstance instance, Player player) {
    }

    /**
     * Picks are routed in a fixed order: magic selection first, then a stat reward, and theft
     * last. Native creation is marked as handled before the server-player check, so even a
     * returning call has done that.
     */
    @Override
    public void onCreateAbility(ManasSkillInstance instance, Player player, ManasSkillInstance selected) {
        SkillGrantService.markNativeCreationHandled(selected);
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        if (instance.getOrCreateTag().getBoolean(STATUS_MAGIC_SELECTION)) {
            completeMagicSelection(instance, serverPlayer, selected);
            return;
        }
        // A missing key reads as 0, giving -1, which skips this branch.
        int rewardOrdinal = instance.getOrCreateTag().getInt(STATUS_REWARD_SELECTION) - 1;
        if (rewardOrdinal >= 0 && rewardOrdinal < KonosubaData.Stat.values().length) {
            completeRewardSelection(
                    instance,
                    serverPlayer,
                    selected,
                    KonosubaData.Stat.values()[rewardOrdinal]
            );
            return;
        }
        completeTheftSelection(instance, serverPlayer, selected);
    }

    /**
     * Eligibility and the threshold are checked again at the moment of choice, not taken from the
     * list the menu showed. The counter advances only when the grant reports a change. The
     * selection flag is cleared either way, and offerMagicChoice is handed to the server executor
     * to offer any further unlocked milestone.
     */
    private void completeMagicSelection(
            ManasSkillInstance instance,
            ServerPlayer player,
            ManasSkillInstance selected
    ) {
        int rewardNumber = nextRewardNumber(
                KonosubaData.count(player, "fortune_intelligence_magic_choices")
        );
        // The reward number is the completed count plus one. Example: two completed choices make
        // this the third reward and use the third milestone threshold.
        long threshold = KonosubaBalanceMath.intelligenceMilestoneThreshold(rewardNumber);
        if (KonosubaData.stat(player, KonosubaData.Stat.INTELLIGENCE) >= threshold
                && eligibleMagicReward(player, selected.getSkill(), rewardNumber)
                && SkillGrantService.grant(player, selected.getSkill(), false, true,
                        SkillGrantService.GrantSource.FORTUNE_STATUS).changed()) {
            markStatusGrant(player, selected.getSkill(),
                    KonosubaData.Stat.INTELLIGENCE, threshold);
            KonosubaData.setCount(player, "fortune_intelligence_magic_choices", rewardNumber);
        }
        instance.getOrCreateTag().remove(STATUS_MAGIC_SELECTION);
        instance.markDirty();
        player.server.execute(() -> offerMagicChoice(player));
    }

    /**
     * Same flow as completeMagicSelection for a non-intelligence stat, using the status milestone
     * threshold and that stat's counter key.
     */
    private void completeRewardSelection(
            ManasSkillInstance instance,
            ServerPlayer player,
            ManasSkillInstance selected,
            KonosubaData.Stat stat
    ) {
        int rewardNumber = nextRewardNumber(
                KonosubaData.count(player, rewardCountKey(stat))
        );
        long threshold = KonosubaBalanceMath.statusMilestoneThreshold(rewardNumber);
        if (KonosubaData.stat(player, stat) >= threshold
                && eligibleSkillReward(player, stat, selected.getSkill())
                && SkillGrantService.grant(player, selected.getSkill(), false, true,
                        SkillGrantService.GrantSource.FORTUNE_STATUS).changed()) {
            markStatusGrant(player, selected.getSkill(), stat, threshold);
            KonosubaData.setCount(player, rewardCountKey(stat), rewardNumber);
        }
        instance.getOrCreateTag().remove(STATUS_REWARD_SELECTION);
        instance.markDirty();
        player.server.execute(() -> offerRewardChoice(player, stat));
    }

    /**
     * Does nothing without an open session. Otherwise it resolves the stored UUID and checks
     * target validity and EP again before transferring. On success it bumps both theft counters,
     * adds mastery, commits the cooldown and closes the menu. Any failure goes through
     * interruptTheft.
     */
    private void completeTheftSelection(
            ManasSkillInstance instance,
            ServerPlayer player,
            ManasSkillInstance selected
    ) {
        if (!instance.getOrCreateTag().hasUUID(THEFT_TARGET)) {
            return;
        }
        LivingEntity target = findTarget(player, instance.getOrCreateTag().getUUID(THEFT_TARGET));
        if (validTheftTarget(player, target)
                && allowedByEp(player, target, selected)
                && TheftService.transferSkill(player, target, selected, true)) {
            KonosubaData.add(player, "skill_thefts");
            KonosubaData.add(player, "total_thefts");
            instance.addMasteryPoint(player);
            // The committed cooldown depends on the type of the stolen skill.
            int selectedCooldown = theftCooldown(instance, player, selected);
            instance.setCoolDown(
                    TheftCooldownPolicy.commit(instance.getCoolDown(0), selectedCooldown),
                    0
            );
            clearTheftSession(instance);
            player.closeContainer();
            instance.markDirty();
        } else {
            interruptTheft(instance, player);
        }
    }

    /**
     * Ultimate and unique skills use fixed cooldowns whatever the mastery state. Every other skill
     * uses the ordinary cooldown, with its mastered variant when mastered.
     */
    private int theftCooldown(
            ManasSkillInstance instance,
            Player player,
            ManasSkillInstance selected
    ) {
        if (selected.getSkill() instanceof Skill skill) {
            if (skill.getType() == Skill.SkillType.ULTIMATE) {
                return KonosubaConfig.VALUES.adventurer.fortuneUltimateCooldown.get();
            }
            if (skill.getType() == Skill.SkillType.UNIQUE) {
                return KonosubaConfig.VALUES.adventurer.fortuneUniqueCooldown.get();
            }
        }
        return instance.isMastered(player)
                ? KonosubaConfig.VALUES.adventurer.fortuneOrdinaryCooldownMastered.get()
                : KonosubaConfig.VALUES.adventurer.fortuneOrdinaryCooldown.get();
    }

    /**
     * Item thefts bump only total_thefts, not skill_thefts. Mastery and cooldown apply only if the
     * player still has this skill.
     */
    public void onItemStolen(ServerPlayer player, int mode) {
        KonosubaData.add(player, "total_thefts");
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(this).orElse(null);
        if (instance != null) {
            instance.addMasteryPoint(player);
            setCooldown(instance, player, mode,
                    KonosubaConfig.VALUES.adventurer.fortuneOrdinaryCooldown.get(),
                    KonosubaConfig.VALUES.adventurer.fortuneOrdinaryCooldownMastered.get());
        }
    }

    /**
     * Mode 1 uses the pickpocket-interrupt cooldown and other modes use the theft-cancel cooldown.
     * Math.max never shortens an existing cooldown: with 200 ticks left and a penalty of 60, it
     * stays at 200.
     */
    public void onTheftInterrupted(ServerPlayer player, int mode) {
        SkillAPI.getSkillsFrom(player).getSkill(this).ifPresent(instance -> {
            int cooldown = mode == 1
                    ? KonosubaConfig.VALUES.adventurer.fortunePickpocketInterruptedCooldown.get()
                    : KonosubaConfig.VALUES.adventurer.theftCancelCooldown.get();
            instance.setCoolDown(Math.max(instance.getCoolDown(mode), cooldown), mode);
            instance.markDirty();
        });
    }

    /**
     * Acts only when a skill-theft session is actually open on the player's instance.
     */
    public static void cancelSkillTheft(ServerPlayer player) {
        SkillAPI.getSkillsFrom(player).getSkill(MisariaSkills.FORTUNE_GOD.get()).ifPresent(instance -> {
            if (instance.getOrCreateTag().hasUUID(THEFT_TARGET)) {
                interruptTheft(instance, player);
            }
        });
    }

    /**
     * The owed cooldown is read before the session is cleared, then settled by
     * TheftCooldownPolicy.interrupt with a base of 0 and the cancel value, and the open menu is
     * closed.
     */
    private static void interruptTheft(ManasSkillInstance instance, ServerPlayer player) {
        int owed = instance.getCoolDown(0);
        clearTheftSession(instance);
        instance.setCoolDown(
                TheftCooldownPolicy.interrupt(
                        owed,
                        0,
                        KonosubaConfig.VALUES.adventurer.theftCancelCooldown.get()
                ),
                0
        );
        instance.markDirty();
        player.closeContainer();
    }

    private static void clearTheftSession(ManasSkillInstance instance) {
        instance.getOrCreateTag().remove(THEFT_TARGET);
    }

    /**
     * Opens a magic-reward menu only when status is enabled, the player has this skill, fewer
     * choices are completed than intelligence milestones unlocked, and at least one magic
     * qualifies.
     */
    public static void offerMagicChoice(ServerPlayer player) {
        if (!KonosubaConfig.VALUES.adventurer.statusEnabled.get()) {
            return;
        }
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player)
                .getSkill(MisariaSkills.FORTUNE_GOD.get())
                .orElse(null);
        if (instance == null) {
            return;
        }
        long intelligence = KonosubaData.stat(player, KonosubaData.Stat.INTELLIGENCE);
        int unlocked = KonosubaBalanceMath.intelligenceMilestones(intelligence);
        long completed = KonosubaData.count(player, "fortune_intelligence_magic_choices");
        if (completed >= unlocked) {
            return;
        }
        // Eligibility depends on the reward number, so candidates are filtered for the next
        // unclaimed milestone.
        int rewardNumber = nextRewardNumber(completed);
        List<ResourceLocation> choices = player.registryAccess()
                .registryOrThrow(SkillRegistry.KEY)
                .stream()
                .filter(candidate -> eligibleMagicReward(player, candidate, rewardNumber))
                .map(ManasSkill::getRegistryName)
                .toList();
        if (choices.isEmpty()) {
            return;
        }
        // Clears any theft session and reward selection, so only the magic flag remains and
        // onCreateAbility routes the pick to completeMagicSelection.
        clearTheftSession(instance);
        instance.getOrCreateTag().remove(STATUS_REWARD_SELECTION);
        instance.getOrCreateTag().putBoolean(STATUS_MAGIC_SELECTION, true);
        instance.markDirty();
        ((FortuneGodSkill) instance.getSkill()).openSkillCreationMenu(
                instance, player, STATUS_MENU, choices
        );
    }

    /**
     * Intelligence rewards are delegated to offerMagicChoice. For other stats, the
     * unlocked-milestone check runs before the skill instance is looked up.
     */
    public static void offerRewardChoice(ServerPlayer player, KonosubaData.Stat stat) {
        if (!KonosubaConfig.VALUES.adventurer.statusEnabled.get() || stat.permanent()) {
            return;
        }
        if (stat == KonosubaData.Stat.INTELLIGENCE) {
            offerMagicChoice(player); return;
        }
        int unlocked = KonosubaBalanceMath.statusMilestones(KonosubaData.stat(player, stat));
        if (KonosubaData.count(player, rewardCountKey(stat)) >= unlocked) {
            return;
        }
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player)
                .getSkill(MisariaSkills.FORTUNE_GOD.get())
                .orElse(null);
        if (instance == null) {
            return;
        }
        List<ResourceLocation> choices = player.registryAccess()
                .registryOrThrow(SkillRegistry.KEY)
                .stream()
                .filter(candidate -> eligibleSkillReward(player, stat, candidate))
                .map(ManasSkill::getRegistryName)
                .toList();
        if (choices.isEmpty()) {
            return;
        }
        clearTheftSession(instance);
        instance.getOrCreateTag().remove(STATUS_MAGIC_SELECTION);
        // Stores the ordinal plus one, so onCreateAbility can tell this apart from a missing key.
        instance.getOrCreateTag().putInt(STATUS_REWARD_SELECTION, stat.ordinal() + 1);
        instance.markDirty();
        ((FortuneGodSkill) instance.getSkill()).openSkillCreationMenu(
                instance,
                player,
                STATUS_MENU,
                choices
        );
    }

    /**
     * Grants a random eligible skill for each unclaimed milestone, without a menu. Example: 3
     * unlocked and 1 completed grants rewards 2 and 3. The loop stops early when nothing qualifies
     * or a grant changes nothing.
     */
    public static void grantRandomStatusRewards(ServerPlayer player, KonosubaData.Stat stat) {
        if (!KonosubaConfig.VALUES.adventurer.statusEnabled.get()
                || stat.permanent()
                || SkillAPI.getSkillsFrom(player).getSkill(MisariaSkills.FORTUNE_GOD.get()).isEmpty()) {
            return;
        }
        if (stat == KonosubaData.Stat.INTELLIGENCE) {
            grantRandomMagicRewards(player); return;
        }
        int unlocked = KonosubaBalanceMath.statusMilestones(KonosubaData.stat(player, stat));
        long completed = KonosubaData.count(player, rewardCountKey(stat));
        while (completed < unlocked) {
            int rewardNumber = nextRewardNumber(completed);
            // The candidate list is rebuilt on each pass, because missing() now excludes the skill
            // granted on the previous pass.
            List<ManasSkill> choices = player.registryAccess()
                    .registryOrThrow(SkillRegistry.KEY)
                    .stream()
                    .filter(candidate -> eligibleSkillReward(player, stat, candidate))
                    .toList();
            if (choices.isEmpty()) {
                break;
            }
            ManasSkill reward = choices.get(player.getRandom().nextInt(choices.size()));
            if (!SkillGrantService.grant(player, reward, false, true,
                    SkillGrantService.GrantSource.FORTUNE_STATUS).changed()) {
                // Stopping when the grant reports no change keeps the loop from retrying the same
                // milestone forever.
                break;
            }
            long threshold = KonosubaBalanceMath.statusMilestoneThreshold(rewardNumber);
            markStatusGrant(player, reward, stat, threshold);
            KonosubaData.setCount(player, rewardCountKey(stat), rewardNumber);
            // Advancing completed to the reward just granted moves the loop toward unlocked.
            completed = rewardNumber;
        }
    }

    /**
     * Magic counterpart of the loop above. Because eligibility takes the reward number, later
     * milestones can admit higher-tier magic.
     */
    private static void grantRandomMagicRewards(ServerPlayer player) {
        int unlocked = KonosubaBalanceMath.intelligenceMilestones(
                KonosubaData.stat(player, KonosubaData.Stat.INTELLIGENCE)
        );
        long completed = KonosubaData.count(player, "fortune_intelligence_magic_choices");
        while (completed < unlocked) {
            int rewardNumber = nextRewardNumber(completed);
            List<ManasSkill> choices = player.registryAccess()
                    .registryOrThrow(SkillRegistry.KEY)
                    .stream()
                    .filter(candidate -> eligibleMagicReward(player, candidate, rewardNumber))
                    .toList();
            if (choices.isEmpty()) {
                break;
            }
            ManasSkill reward = choices.get(player.getRandom().nextInt(choices.size()));
            if (!SkillGrantService.grant(player, reward, false, true,
                    SkillGrantService.GrantSource.FORTUNE_STATUS).changed()) {
                break;
            }
            long threshold = KonosubaBalanceMath.intelligenceMilestoneThreshold(rewardNumber);
            markStatusGrant(player, reward, KonosubaData.Stat.INTELLIGENCE, threshold);
            KonosubaData.setCount(player, "fortune_intelligence_magic_choices", rewardNumber);
            completed = rewardNumber;
        }
    }

    /**
     * Only extra, intrinsic and resistance skills can be status rewards.
     */
    private static boolean isRewardTier(Skill.SkillType type) {
        return type == Skill.SkillType.EXTRA
                || type == Skill.SkillType.INTRINSIC
                || type == Skill.SkillType.RESISTANCE;
    }

    /**
     * Tags are checked on a fresh default instance of the candidate, since the player may not own
     * it.
     */
    private static boolean restrictedStatusReward(ManasSkill candidate) {
        ManasSkillInstance probe = candidate.createDefaultInstance();
        return probe.is(TensuraSkillTags.NO_PLUNDERING)
                || probe.is(MisariaTags.EVOLUTION_PRECURSORS);
    }

    private static boolean missing(Player player, ManasSkill candidate) {
        return SkillAPI.getSkillsFrom(player).getSkill(candidate).isEmpty();
    }

    /**
     * Matches by substring on the registry path. Example: a path such as pain_nullification
     * matches DURABILITY through both pain and nullification. Regeneration appears under both
     * DURABILITY and VITALITY. Intelligence and any other unlisted stat get an empty list and
     * never match.
     */
    private static boolean matchesReward(KonosubaData.Stat stat, String path) {
        String[] words = switch (stat) {
            case STRENGTH -> new String[]{"strength", "haki", "weapon", "martial", "physical", "steel"};
            case DURABILITY -> new String[]{"resistance", "nullification", "barrier", "regeneration", "pain", "defense"};
            case SPEED -> new String[]{"speed", "motion", "flight", "instinct", "acceleration", "dodge", "shadow"};
            case LUCK -> new String[]{"luck", "fortune", "analysis", "appraisal", "eye", "sense", "predict"};
            case VITALITY -> new String[]{"health", "life", "vital", "heal", "recovery", "regeneration", "spiritual", "survival", "immortal"};
            default -> new String[0];
        };
        for (String word : words) {
            if (path.contains(word)) {
                return true;
            }
        }
        return false;
    }

    private static String rewardCountKey(KonosubaData.Stat stat) {
        return "fortune_status_choices_" + stat.key();
    }

    /**
     * Saturates at Integer.MAX_VALUE, so the cast to int never overflows.
     */
    private static int nextRewardNumber(long completed) {
        return completed >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) completed + 1;
    }

    /**
     * Looks up the instance after the grant. If the player does not hold it, no markers are
     * written.
     */
    private static void markStatusGrant(
            Player player,
            ManasSkill skill,
            KonosubaData.Stat stat,
            long threshold
    ) {
        ManasSkillInstance gained = SkillAPI.getSkillsFrom(player).getSkill(skill).orElse(null);
        if (gained != null) {
            gained.getOrCreateTag().putBoolean(STATUS_GRANT, true);
            gained.getOrCreateTag().putInt(STATUS_GRANT_STAT, stat.ordinal() + 1);
            gained.getOrCreateTag().putLong(STATUS_GRANT_THRESHOLD, threshold);
            gained.markDirty();
        }
    }

    /**
     * Searches every server level and returns the first match that is a living entity, or null.
     * validTheftTarget later rejects a target in another level.
     */
    private static LivingEntity findTarget(ServerPlayer player, UUID id) {
        for (ServerLevel level : player.server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity instanceof LivingEntity living) {
                return living;
            }
        }
        return null;
    }

    /**
     * Rejects null, dead, removed, other-level and ally-protected targets. It then compares
     * squared distances, so a range of 5 allows a squared distance up to 25.
     */
    private static boolean validTheftTarget(ServerPlayer player, LivingEntity target) {
        if (target == null || !target.isAlive() || target.isRemoved()
                || target.level() != player.level()
                || MisariaAllyHelper.isProtected(player, target)) {
            return false;
        }
        double range = KonosubaConfig.VALUES.adventurer.stealRange.get();
        return player.distanceToSqr(target) <= range * range;
    }

    /**
     * Candidates must be Magic, unrestricted, and not already owned. Some path substrings are
     * excluded outright. Mushoku aspectual magic must also fit an EP tier, and every candidate's
     * acquiring cost must fit a cost tier; both tiers come from the reward number.
     */
    private static boolean eligibleMagicReward(
            Player player,
            ManasSkill candidate,
            int rewardNumber
    ) {
        if (!(candidate instanceof Magic magic)
                || restrictedStatusReward(candidate)
                || !missing(player, candidate)) {
            return false;
        }
        String path = candidate.getRegistryName().getPath();
        if (path.contains("time_stop") || path.contains("time_reverse")
                || path.contains("divination") || path.contains("owner")) {
            return false;
        }
        double epTier = KonosubaBalanceMath.rewardTierLimit(
                rewardNumber,
                KonosubaConfig.VALUES.adventurer.intelligenceMagicTierRequiredEp.get()
        );
        // The EP check applies only to Mushoku aspectual magic. Its required EP must be within the
        // player's maximum EP and must not exceed the tier limit.
        if (candidate instanceof MushokuAspectualMagic mushoku) {
            long required = mushoku.requiredMaximumEp();
            if (EpQueries.maximum(player) < required || required > epTier) {
                return false;
            }
        }
        double costTier = KonosubaBalanceMath.rewardTierLimit(
                rewardNumber,
                KonosubaConfig.VALUES.adventurer.intelligenceMagicTierAcquireCost.get()
        );
        // A negative acquiring cost is treated as 0 before the comparison.
        return Math.max(0.0, magic.getDefaultAcquiringMagiculeCost()) <= costTier;
    }

    /**
     * A skill qualifies only if it is of a reward tier, unrestricted, not yet owned, and its path
     * matches one of the stat's words.
     */
    private static boolean eligibleSkillReward(
            Player player,
            KonosubaData.Stat stat,
            ManasSkill candidate
    ) {
        return candidate instanceof Skill skill
                && isRewardTier(skill.getType())
                && !restrictedStatusReward(candidate)
                && missing(player, candidate)
                && matchesReward(stat, candidate.getRegistryName().getPath());
    }

    private static void clearStatusSelection(ManasSkillInstance instance) {
        instance.getOrCreateTag().remove(STATUS_MAGIC_SELECTION);
        instance.getOrCreateTag().remove(STATUS_REWARD_SELECTION);
    }

    /**
     * The amplifier is floor(strength / points per level) minus 1, clamped to the range -1 to 254.
     * Example: 50 points per level and strength 120 give floor(2.4) - 1 = 1. Strength 40 gives -1,
     * which removes the owned effect.
     */
    private static void reconcileStrengthen(LivingEntity entity, double strength) {
        KonosubaConfig.Adventurer config = KonosubaConfig.VALUES.adventurer;
        int desiredAmplifier = (int) Math.min(
                254L,
                Math.max(
                        -1L,
                        (long) Math.floor(
                                strength / config.statusStrengthPointsPerLevel.get()
                        ) - 1L
                )
        );
        if (desiredAmplifier < 0) {
            removeOwnedStrengthen(entity);
            return;
        }

        var reference = TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN);
        MobEffectInstance current = entity.getEffect(reference);
        int ownedMarker = entity.getPersistentData().getInt(STATUS_STRENGTHEN_AMPLIFIER);
        // The current effect counts as this class's own only if its amplifier matches the stored
        // marker and its duration is no longer than the refresh period. A longer effect must have
        // come from elsewhere.
        boolean currentIsOwned = ownedMarker > 0
                && current != null
                && current.getAmplifier() == ownedMarker - 1
                && current.getDuration() <= config.statusStrengthRefreshTicks.get();
        // A foreign effect at least as strong is left alone, and the marker is dropped so a later
        // removal cannot strip it.
        if (current != null && !currentIsOwned
                && current.getAmplifier() >= desiredAmplifier) {
            entity.getPersistentData().remove(STATUS_STRENGTHEN_AMPLIFIER);
            return;
        }
        // The effect is applied again on each reconcile for one refresh period, with ambient
        // false, particles hidden and the icon shown.
        entity.addEffect(new MobEffectInstance(
                reference,
                config.statusStrengthRefreshTicks.get(),
                desiredAmplifier,
                false,
                false,
                true
        ));
        entity.getPersistentData().putInt(
                STATUS_STRENGTHEN_AMPLIFIER,
                desiredAmplifier + 1
        );
    }

    /**
     * Removes Strengthen only when it still matches the owned marker and refresh window, so
     * effects from other sources survive. The marker is cleared in every case.
     */
    private static void removeOwnedStrengthen(LivingEntity entity) {
        int refreshTicks = KonosubaConfig.VALUES.adventurer.statusStrengthRefreshTicks.get();
        int marker = entity.getPersistentData().getInt(STATUS_STRENGTHEN_AMPLIFIER);
        var reference = TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN);
        MobEffectInstance current = entity.getEffect(reference);
        if (marker > 0 && current != null
                && current.getAmplifier() == marker - 1
                && current.getDuration() <= refreshTicks) {
            entity.removeEffect(reference);
        }
        entity.getPersistentData().remove(STATUS_STRENGTHEN_AMPLIFIER);
    }

    /**
     * Clamps both ordinary and spiritual health to their current maximums after modifiers change,
     * and marks the existence data dirty only when it changed.
     */
    private static void clampOwnedHealth(LivingEntity entity) {
        if (entity.getHealth() > entity.getMaxHealth()) {
            entity.setHealth(entity.getMaxHealth());
        }
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double maximumSoul = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        if (existence.getSpiritualHealth() > maximumSoul) {
            existence.setSpiritualHealth(maximumSoul);
            existence.markDirty();
        }
    }

    /**
     * Passes a presence flag that is false when the amount is within 1e-12 of zero, so near-zero
     * values are treated as no modifier.
     */
    private static void reconcile(
            LivingEntity entity,
            Holder<Attribute> attribute,
            ResourceLocation id,
            double amount,
            AttributeModifier.Operation operation
    ) {
        OwnedAttributeModifiers.reconcile(
                entity,
                attribute,
                id,
                Math.abs(amount) > 1e-12,
                amount,
                operation
        );
    }

    private static void remove(
            LivingEntity entity,
            Holder<Attribute> attribute,
            ResourceLocation id
    ) {
        OwnedAttributeModifiers.remove(entity, attribute, id);
    }
}
