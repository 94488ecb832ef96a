/*
 * Routes NeoForge game events and one Tensura naming callback into the mod's feature systems. It
 * covers per-owner cleanup on death, logout and dimension change, kill-based progress counters,
 * drop and experience suppression, damage and healing changes, per-tick skill upkeep, and an
 * anti-regeneration lock. Every method is static and the class keeps no mutable fields; shared
 * state lives in the player data stores and in each entity's persistent NBT. Anti-regeneration
 * works as a snapshot: it is taken once, clamped and lowered every tick while the effect lasts,
 * and removed on the first tick without it. In onLivingHurt several steps cancel the event and
 * return, so the steps after them never run for that hit.
 */
package com.misaria.platform.event;

import com.misaria.feature.gravity.magic.GravityBoulderMagic;
import com.misaria.feature.gravity.network.GravityBoulderNetwork;
import com.misaria.feature.konosuba.FaithService;
import com.misaria.feature.konosuba.FaithSubordinateCensus;
import com.misaria.feature.konosuba.FortuneLootService;
import com.misaria.feature.konosuba.KonosubaBalanceMath;
import com.misaria.feature.konosuba.KonosubaCombat;
import com.misaria.feature.konosuba.KonosubaEntityClassification;
import com.misaria.feature.konosuba.KonosubaLifecycle;
import com.misaria.feature.konosuba.data.KonosubaData;
import com.misaria.feature.konosuba.menu.FortuneMenus;
import com.misaria.feature.konosuba.skill.CrusaderSkill;
import com.misaria.feature.konosuba.skill.FortressGoddessSkill;
import com.misaria.feature.konosuba.skill.FortuneGodSkill;
import com.misaria.feature.konosuba.skill.WizardSkill;
import com.misaria.feature.mushoku.adaptation.data.AdaptationData;
import com.misaria.feature.mushoku.adaptation.menu.AdaptationRegistryMenu;
import com.misaria.feature.mushoku.effect.AntiRegenerationEffect;
import com.misaria.feature.mushoku.event.TechniqueProgressionHooks;
import com.misaria.feature.mushoku.event.MisariaEvolution;
import com.misaria.feature.mushoku.skill.DemonGodSkill;
import com.misaria.feature.mushoku.skill.DragonGodSkill;
import com.misaria.feature.mushoku.skill.DragonKingSkill;
import com.misaria.feature.mushoku.skill.EducationGodSkill;
import com.misaria.feature.mushoku.skill.FightingGodFragments;
import com.misaria.feature.mushoku.skill.FightingGodHooks;
import com.misaria.feature.mushoku.skill.LaplaceSkill;
import com.misaria.feature.mushoku.skill.OverchargeCastState;
import com.misaria.feature.mushoku.skill.QuagmireLaplaceFactorHelper;
import com.misaria.feature.mushoku.skill.TechniqueGodSkill;
import com.misaria.platform.config.KonosubaConfig;
import com.misaria.platform.config.ServerBalanceConfig;
import com.misaria.platform.config.MisariaConfig;
import com.misaria.registry.MisariaMobEffects;
import com.misaria.registry.MisariaSkills;
import com.misaria.registry.MisariaTags;
import com.misaria.shared.ability.AbilitySessionRegistry;
import com.misaria.shared.inventory.CloneInventorySafety;
import com.misaria.shared.inventory.SyntheticBodySafety;
import com.misaria.shared.persistence.MisariaPlayerData;
import com.misaria.shared.progression.ContentAvailability;
import com.misaria.shared.relationship.MisariaAllyHelper;
import com.misaria.shared.soul.SoulHarvestLedger;
import com.misaria.shared.soul.SoulRegistry;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.network.c2s.RequestNamingMenuPacket;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Holds only static event handlers. The private constructor at the end stops anyone from creating
 * an instance.
 */
public final class MisariaProgressEvents {
    /**
     * These are keys in the entity's persistent NBT. TRACKED marks that a snapshot exists, and the
     * other four hold the highest value each pool may have while anti-regeneration lasts.
     */
    private static final String ANTI_REGEN_TRACKED = "MisariaAntiRegenTracked";
    private static final String ANTI_REGEN_HEALTH = "MisariaAntiRegenHealth";
    private static final String ANTI_REGEN_SPIRITUAL_HEALTH = "MisariaAntiRegenSpiritualHealth";
    private static final String ANTI_REGEN_MAGICULE = "MisariaAntiRegenMagicule";
    private static final String ANTI_REGEN_AURA = "MisariaAntiRegenAura";

    /**
     * The first block of cleanup runs for every dying entity, whoever caused the death. All reward
     * and progress logic after the filter needs a player killer.
     */
    public static void onLivingDeath(LivingDeathEvent event) {
        AbilitySessionRegistry.clearOwner(event.getEntity().getUUID());
        FaithSubordinateCensus.removeDead(event.getEntity());
        SoulRegistry.record(event.getEntity());
        OverchargeCastState.clearOwnerState(event.getEntity());
        if (event.getEntity() instanceof ServerPlayer dyingPlayer) {
            GravityBoulderMagic.clearOwner(dyingPlayer);
            GravityBoulderNetwork.clear(dyingPlayer.getUUID());
            KonosubaLifecycle.onDeath(dyingPlayer);
        }
        // getSource().getEntity() is the entity credited with the kill, not the direct hitter, so
        // projectile kills pass this filter. Checks below that need a direct hit compare
        // getDirectEntity() themselves. Player victims, synthetic bodies and reward-suppressed
        // souls end the handler here.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)
                || event.getEntity() instanceof Player
                || SyntheticBodySafety.isSynthetic(event.getEntity())
                || SoulRegistry.suppressRewards(event.getEntity())) {
            return;
        }
        LivingEntity victim = event.getEntity();
        // The ally check only applies when the config toggle is on. When it applies, the return
        // skips every counter below, including the Dragon King tally.
        if (MisariaConfig.VALUES.protectAlliesFromProgress.get() && MisariaAllyHelper.isProtected(player, victim)) return;
        // Every kill that passes the filters counts toward this tally, whatever skills the killer
        // holds.
        MisariaPlayerData.addDragonKingKill(player);
        if (SkillUtils.hasSkill(player, MisariaSkills.DRAGON_KING.get())
                || SkillUtils.hasSkill(player, MisariaSkills.DRAGON_GOD.get())) {
            // The harvest grant runs only when addSoulHarvest returns true.
            if (MisariaPlayerData.addSoulHarvest(player)) DragonKingSkill.grantSoulHarvest(player);
        }
        if (SkillUtils.hasSkill(player, MisariaSkills.DRAGON_GOD.get())) {
            // Only the part of the multiplier above 1x is added here, and a multiplier at or below
            // 1 adds nothing. Example: an EP gain of 100 with multiplier 1.5 adds 50 more to each pool.
            double bonus = EnergyHelper.getEPGain(event.getEntity(), player)
                    * Math.max(0.0, MisariaConfig.VALUES.dragonGodBonusEpMultiplier.get() - 1.0);
            EnergyHelper.increaseMaxEP(player, bonus);
        }
        // A villager kill counts when the killer holds any one of these three skills.
        if (event.getEntity() instanceof Villager && (SkillUtils.hasSkill(player, MisariaSkills.TECHNIQUE_GOD.get())
                || SkillUtils.hasSkill(player, MisariaSkills.DEMON_GOD.get())
                || SkillUtils.hasSkill(player, MisariaSkills.LAPLACE.get()))) {
            MisariaPlayerData.addOriginatorVillagerKill(player);
        }
        // Both flags are worked out once and reused by every skill-family check below. Each family
        // counts if the player holds either skill of its pair.
        boolean boss = isBoss(victim);
        boolean hostile = victim instanceof Enemy;
        if (boss && hasEither(player, MisariaSkills.DRAGON_KING.get(), MisariaSkills.DRAGON_GOD.get())) {
            MisariaPlayerData.addProgress(player, "dragon_bosses");
        }
        boolean tricksterFamily = hasEither(player, MisariaSkills.TRICKSTER.get(), MisariaSkills.NORTH_GOD.get());
        if (tricksterFamily && hostile) MisariaPlayerData.addProgress(player, "trickster_victories");
        if (tricksterFamily && boss) MisariaPlayerData.addProgress(player, "north_bosses");
        boolean fencerFamily = hasEither(player, MisariaSkills.FENCER.get(), MisariaSkills.SWORD_GOD.get());
        // A sword kill needs all three conditions. The main-hand item must carry the fencer tag,
        // the player must be the direct entity (so a projectile kill with a tagged sword in hand
        // fails), and the damage must be physical.
        boolean taggedSword = player.getMainHandItem().is(MisariaTags.FENCER_WEAPONS)
                && event.getSource().getDirectEntity() == player
                && TensuraDamageHelper.isPhysicalAttack(event.getSource());
        if (fencerFamily && taggedSword) {
            MisariaPlayerData.addProgress(player, "fencer_sword_kills");
            if (boss) MisariaPlayerData.addProgress(player, "fencer_sword_bosses");
        }
        boolean deathFamily = hasEither(player, MisariaSkills.UNDEAD.get(), MisariaSkills.DEATH_GOD.get());
        // Detection is judged at the moment of death; see isUndetectedKill for the three ways it
        // can pass.
        if (deathFamily && hostile && isUndetectedKill(player, victim)) {
            MisariaPlayerData.addProgress(player, "undead_undetected_kills");
        }
        if (deathFamily && boss) MisariaPlayerData.addProgress(player, "death_bosses");
        if (boss && hasEither(player, MisariaSkills.GOLDEN_SHELL.get(), MisariaSkills.FIGHTING_GOD.get())) {
            MisariaPlayerData.addProgress(player, "fighting_bosses");
        }
        if (boss && hasEither(player, MisariaSkills.ORIGINATOR.get(), MisariaSkills.TECHNIQUE_GOD.get())) {
            MisariaPlayerData.addProgress(player, "originator_bosses");
        }
        // A boss kill counts here only while a demon transform is active at the moment of death.
        if (boss && hasEither(player, MisariaSkills.DEMONIC_SOUL.get(), MisariaSkills.DEMON_GOD.get())
                && DemonGodSkill.hasActiveDemonTransform(player)) {
            MisariaPlayerData.addProgress(player, "demonic_bosses");
        }
        if (hostile && hasEither(player, MisariaSkills.DEMONIC_SOUL.get(), MisariaSkills.DEMON_GOD.get())) {
            MisariaPlayerData.addProgress(player, "demonic_hostile_kills");
        }
        // The player qualifies with Laplace alone, or with Technique God and Demon God held
        // together; either of those two alone is not enough.
        if (boss && (SkillUtils.hasSkill(player, MisariaSkills.LAPLACE.get())
                || (SkillUtils.hasSkill(player, MisariaSkills.TECHNIQUE_GOD.get())
                && SkillUtils.hasSkill(player, MisariaSkills.DEMON_GOD.get())))) {
            MisariaPlayerData.addProgress(player, "magic_god_bosses");
        }
        boolean adventurer = hasEither(player, MisariaSkills.ADVENTURER.get(), MisariaSkills.FORTUNE_GOD.get());
        // Only a direct hit from behind counts, so ranged or minion kills never add rear kills.
        if (adventurer && event.getSource().getDirectEntity() == player && KonosubaCombat.isRearHit(player, victim)) {
            KonosubaData.add(player, "rear_kills");
        }
        if (adventurer && boss) KonosubaData.add(player, "adventurer_bosses");
        boolean priest = hasEither(player, MisariaSkills.ARCH_PRIEST.get(), MisariaSkills.WATER_GODDESS.get());
        if (priest && KonosubaEntityClassification.isDaemon(victim)) {
            KonosubaData.add(player, "priest_daemons");
            // An arch daemon kill adds to both counters, because the general daemon counter is
            // incremented first.
            if (KonosubaEntityClassification.isArchDaemon(victim)) KonosubaData.add(player, "priest_arch_daemons");
        }
        // The kill is credited when the fatal damage came from an ability whose skill is a
        // WizardSkill. Unlike the other counters here, it does not check which skills the player
        // holds.
        boolean explosion = event.getSource() instanceof TensuraDamageSource wizardSource
                && wizardSource.tensura$getAbilityInstance() != null
                && wizardSource.tensura$getAbilityInstance().getSkill() instanceof WizardSkill;
        if (explosion) {
            KonosubaData.add(player, "explosion_kills");
            if (boss) KonosubaData.add(player, "explosion_bosses");
        }
        if (boss && hasEither(player, MisariaSkills.CRUSADER.get(), MisariaSkills.FORTRESS_GODDESS.get())) {
            KonosubaData.add(player, "crusader_bosses");
        }
    }

    /**
     * Clone drops are ItemEntity objects: each one is discarded from the world before the list is
     * emptied, and then the clone's own inventory is cleared. Other entities lose their drops only
     * under reward suppression; all others keep their drops unchanged.
     */
    public static void onLivingDrops(LivingDropsEvent event) {
        if (event.getEntity() instanceof CloneEntity clone) {
            event.getDrops().forEach(Entity::discard);
            event.getDrops().clear();
            CloneInventorySafety.clearSyntheticInventory(clone);
        } else if (SoulRegistry.suppressRewards(event.getEntity())) {
            event.getDrops().clear();
        }
    }

    /**
     * Only reward-suppressed entities are affected; the dropped experience of every other entity
     * is left alone.
     */
    public static void onLivingExperienceDrop(LivingExperienceDropEvent event) {
        if (SoulRegistry.suppressRewards(event.getEntity())) event.setDroppedExperience(0);
    }

    /**
     * Loot is rerolled only for a living breaker with a positive hidden fortune level. The
     * rerolled drops replace the event's list, and each non-empty stack spawns at the block's
     * centre, for example block (10, 64, -3) drops at (10.5, 64.5, -2.5), with the default pickup
     * delay.
     */
    public static void onBlockDrops(BlockDropsEvent event) {
        if (!(event.getBreaker() instanceof LivingEntity breaker)
                || FortuneLootService.blockFortuneLevel(breaker) <= 0) return;
        ItemStack enhancedTool = FortuneLootService.withHiddenFortune(event.getLevel(), breaker, event.getTool());
        // This is a reference comparison: if the service handed back the same tool instance,
        // nothing was enhanced and the original drops are kept.
        if (enhancedTool == event.getTool()) return;
        List<ItemStack> rerolled = Block.getDrops(event.getState(), event.getLevel(), event.getPos(),
                event.getBlockEntity(), breaker, enhancedTool);
        event.getDrops().clear();
        for (ItemStack stack : rerolled) {
            if (!stack.isEmpty()) {
                ItemEntity drop = new ItemEntity(event.getLevel(), event.getPos().getX() + .5,
                        event.getPos().getY() + .5, event.getPos().getZ() + .5, stack);
                drop.setDefaultPickUpDelay();
                event.getDrops().add(drop);
            }
        }
    }

    /**
     * The respawn after conquering the End is not a death, so these rebirth and reincarnation
     * resets are skipped for it. The soul registry entry is invalidated before the ledger is
     * reconciled.
     */
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.isEndConquered()) return;
        SoulRegistry.invalidate(player.getUUID());
        DragonKingSkill.resetRebirthAfterRespawn(player);
        DragonGodSkill.resetRebirthAfterRespawn(player);
        LaplaceSkill.resetReincarnationAfterRespawn(player);
        SoulHarvestLedger.reconcile(player);
        QuagmireLaplaceFactorHelper.afterDeathRespawn(player);
    }

    /**
     * Player data is copied only when the clone follows a death; other clones do not go through
     * this copy.
     */
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.isWasDeath()) {
            MisariaPlayerData.copyAfterDeath(event.getOriginal(), event.getEntity());
        }
    }

    /**
     * The UUID-based clears run for any player entity. The calls that need a ServerPlayer run only
     * after the cast succeeds.
     */
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        AbilitySessionRegistry.clearOwner(event.getEntity().getUUID());
        OverchargeCastState.clearOwnerState(event.getEntity());
        GravityBoulderNetwork.clear(event.getEntity().getUUID());
        if (event.getEntity() instanceof ServerPlayer player) {
            GravityBoulderMagic.clearOwner(player);
            KonosubaLifecycle.onLogout(player);
        }
        TechniqueProgressionHooks.onLogout(event.getEntity());
        TechniqueGodSkill.onPlayerLogout(event.getEntity().getUUID());
    }

    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) ContentAvailability.enforcePlayer(player);
    }

    /**
     * Open ability sessions are dropped on every dimension change, not only for server players;
     * the lifecycle hook needs the ServerPlayer cast.
     */
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        AbilitySessionRegistry.clearOwner(event.getEntity().getUUID());
        if (event.getEntity() instanceof ServerPlayer player) KonosubaLifecycle.onDimensionChange(player);
    }

    /**
     * The first matching branch decides the result, and an effect that matches none keeps the
     * event's default. The anti-regeneration effect itself is always forced to apply. While it is
     * active, regeneration-like effects are blocked and harmful ones are forced through. Only
     * without it can golden armor or a toggled Manipulator or Man God block harmful effects.
     */
    public static void onMobEffectApplicable(MobEffectEvent.Applicable event) {
        LivingEntity entity = event.getEntity();
        if (event.getEffectInstance().getEffect().value() == MisariaMobEffects.ANTI_REGENERATION.get()) {
            event.setResult(MobEffectEvent.Applicable.Result.APPLY);
        } else if (AntiRegenerationEffect.isActive(entity)) {
            if (isRegenerationEffect(event.getEffectInstance())) {
                event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
            } else if (event.getEffectInstance().getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                event.setResult(MobEffectEvent.Applicable.Result.APPLY);
            }
        } else if (event.getEffectInstance().getEffect().value().getCategory() == MobEffectCategory.HARMFUL
                && FightingGodHooks.hasActiveGoldenArmor(entity)) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        } else if (event.getEffectInstance().getEffect().value().getCategory() == MobEffectCategory.HARMFUL
                && (SkillUtils.isSkillToggled(entity, MisariaSkills.MANIPULATOR.get())
                || SkillUtils.isSkillToggled(entity, MisariaSkills.MAN_GOD.get()))) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    /**
     * Anti-regeneration cancels every heal outright. Otherwise the Fighting God adjustment runs
     * first and then at most one priest multiplier, with Water Goddess taking precedence if both
     * skills are held. For example, a heal left at 4 by modifyHealing with multiplier 1.5 becomes
     * 6.
     */
    public static void onLivingHeal(LivingHealEvent event) {
        if (AntiRegenerationEffect.isActive(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        float amount = FightingGodHooks.modifyHealing(event.getEntity(), event.getAmount());
        if (SkillUtils.hasSkill(event.getEntity(), MisariaSkills.WATER_GODDESS.get())) {
            amount *= KonosubaConfig.VALUES.priest.waterGoddessHealingMultiplier.get().floatValue();
        } else if (SkillUtils.hasSkill(event.getEntity(), MisariaSkills.ARCH_PRIEST.get())) {
            amount *= KonosubaConfig.VALUES.priest.archPriestHealingMultiplier.get().floatValue();
        }
        event.setAmount(amount);
    }

    /**
     * Steps run in a fixed order: combat stamps, crusader tally, durability reduction, Fortress
     * Goddess guard, lucky escape, stat and element multipliers, ally cancels, addon and clone
     * multipliers, then adaptation. A cancel-and-return in the guard, lucky escape or ally checks
     * stops every step after it.
     */
    public static void onLivingHurt(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer victimPlayer) {
            // Both sides of the hit get the current game time stored as their last combat tick.
            // Only the victim also has open fortune menus and skill theft cancelled.
            KonosubaData.root(victimPlayer).putLong("last_combat_tick", victimPlayer.level().getGameTime());
            FortuneMenus.cancelForDamage(victimPlayer);
            FortuneGodSkill.cancelSkillTheft(victimPlayer);
        }
        if (event.getSource().getEntity() instanceof ServerPlayer attackerPlayer) {
            KonosubaData.root(attackerPlayer).putLong("last_combat_tick", attackerPlayer.level().getGameTime());
        }
        // The tally records the amount as it stands at this point, before this handler's later
        // reductions, multipliers and cancels.
        if (event.getEntity() instanceof Player endurance && (SkillUtils.hasSkill(endurance, MisariaSkills.CRUSADER.get())
                || SkillUtils.hasSkill(endurance, MisariaSkills.FORTRESS_GODDESS.get()))) {
            KonosubaData.addAmount(endurance, "crusader_damage", event.getAmount());
        }
        if (event.getEntity() instanceof Player fortuneDefender
                && SkillUtils.hasSkill(fortuneDefender, MisariaSkills.FORTUNE_GOD.get())
                && KonosubaConfig.VALUES.adventurer.statusEnabled.get()) {
            // The hit is scaled by (1 - reduction). For example, a reduction of 0.2 turns 10
            // damage into 8. The reduction is worked out from the durability stat, the per-point
            // rate and the cap.
            var status = KonosubaConfig.VALUES.adventurer;
            double reduction = KonosubaBalanceMath.statusReduction(
                    KonosubaData.stat(fortuneDefender, KonosubaData.Stat.DURABILITY),
                    status.durabilityReductionPerPoint.get(), status.durabilityReductionCap.get());
            event.setAmount((float) (event.getAmount() * (1.0 - reduction)));
        }
        // Each other player in the same level who protects the target and holds a Fortress Goddess
        // instance gets a turn, in the level's player order. The first whose protectAlly returns
        // true takes the credit for the full current amount, and the hit is cancelled.
        if (event.getEntity() instanceof LivingEntity protectedTarget
                && event.getEntity().level() instanceof ServerLevel protectedLevel) {
            for (ServerPlayer defender : protectedLevel.players()) {
                if (defender == protectedTarget || !MisariaAllyHelper.isProtected(defender, protectedTarget)) continue;
                var fortress = SkillAPI.getSkillsFrom(defender)
                        .getSkill(MisariaSkills.FORTRESS_GODDESS.get()).orElse(null);
                if (fortress == null) continue;
                var guarded = Changeable.of(event.getAmount());
                if (FortressGoddessSkill.protectAlly(defender, protectedTarget, guarded, fortress)) {
                    KonosubaData.addAmount(defender, "crusader_protected", event.getAmount());
                    event.setCanceled(true);
                    return;
                }
            }
        }
        // A lucky escape needs luck of at least 50 and an incoming amount at least equal to
        // current health. It fires only once the stored ready tick has been reached.
        if (event.getEntity() instanceof ServerPlayer lucky
                && SkillUtils.hasSkill(lucky, MisariaSkills.FORTUNE_GOD.get())
                && KonosubaConfig.VALUES.adventurer.statusEnabled.get()
                && KonosubaData.stat(lucky, KonosubaData.Stat.LUCK) >= 50
                && event.getAmount() >= lucky.getHealth()) {
            long now = lucky.level().getGameTime();
            long ready = KonosubaData.root(lucky).getLong("lucky_escape_ready");
            if (now >= ready) {
                long luck = KonosubaData.stat(lucky, KonosubaData.Stat.LUCK);
                long cooldown = KonosubaBalanceMath.luckyEscapeCooldown(luck);
                // The cooldown is multiplied by 20, converting seconds to ticks. For example, a
                // cooldown of 60 sets ready to now + 1200.
                KonosubaData.root(lucky).putLong("lucky_escape_ready", now + cooldown * 20L);
                // The effects are copied into a new list first, because removeEffect changes the
                // active-effect map while the loop runs.
                for (var effect : new ArrayList<>(lucky.getActiveEffects())) {
                    if (!effect.getEffect().value().isBeneficial()) lucky.removeEffect(effect.getEffect());
                }
                // The hit is cancelled, health is set to 1, and 40 ticks of invulnerability
                // follow. Every non-beneficial effect has already been stripped above.
                lucky.setHealth(1.0F);
                lucky.invulnerableTime = 40;
                event.setCanceled(true);
                lucky.level().playSound(null, lucky.blockPosition(), SoundEvents.TOTEM_USE,
                        SoundSource.PLAYERS, 1.0F, 1.3F);
                return;
            }
        }
        // Magic damage from a Fortune God caster is scaled by (1 + intelligence × per-point rate).
        // For example, intelligence 40 at 0.005 per point gives ×1.2.
        if (event.getSource().getEntity() instanceof Player fortuneCaster
                && SkillUtils.hasSkill(fortuneCaster, MisariaSkills.FORTUNE_GOD.get())
                && KonosubaConfig.VALUES.adventurer.statusEnabled.get()
                && event.getSource() instanceof TensuraDamageSource magicSource
                && magicSource.tensura$getAbilityInstance() != null
                && magicSource.tensura$getAbilityInstance().getSkill() instanceof Magic) {
            event.setAmount((float) (event.getAmount() * (1 + KonosubaData.stat(fortuneCaster, KonosubaData.Stat.INTELLIGENCE)
                    * KonosubaConfig.VALUES.adventurer.intelligenceMagicDamagePerPoint.get())));
        }
        // Battlewill damage gets the same kind of scaling, using strength and its own per-point
        // rate.
        if (event.getSource().getEntity() instanceof Player fortuneWarrior
                && SkillUtils.hasSkill(fortuneWarrior, MisariaSkills.FORTUNE_GOD.get())
                && KonosubaConfig.VALUES.adventurer.statusEnabled.get()
                && event.getSource() instanceof TensuraDamageSource auraSource
                && auraSource.tensura$getAbilityInstance() != null
                && auraSource.tensura$getAbilityInstance().getSkill() instanceof Battlewill) {
            event.setAmount((float) (event.getAmount() * (1 + KonosubaData.stat(fortuneWarrior, KonosubaData.Stat.STRENGTH)
                    * KonosubaConfig.VALUES.adventurer.strengthAuraDamagePerPoint.get())));
        }
        // Only water or holy magic qualifies. Besides the damage multiplier, the configured bypass
        // is written onto this damage source object, so its barrier and resistance bypass levels
        // change for the rest of this hit's processing.
        if (event.getSource().getEntity() instanceof LivingEntity aqua
                && SkillUtils.hasSkill(aqua, MisariaSkills.WATER_GODDESS.get())
                && event.getSource() instanceof TensuraDamageSource elemental
                && elemental.tensura$getAbilityInstance() != null
                && elemental.tensura$getAbilityInstance().getSkill() instanceof Magic
                && (elemental.tensura$getElement() == Element.WATER || elemental.tensura$getElement() == Element.HOLY)) {
            double multiplier = elemental.tensura$getElement() == Element.WATER
                    ? KonosubaConfig.VALUES.priest.waterDamageMultiplier.get()
                    : KonosubaConfig.VALUES.priest.holyDamageMultiplier.get();
            event.setAmount((float) (event.getAmount() * multiplier));
            float bypass = KonosubaConfig.VALUES.priest.goddessElementalBypass.get().floatValue();
            elemental.tensura$setBarrierBypassLevel(bypass);
            elemental.tensura$setResistanceBypassLevel(bypass);
        }
        // Abilities in the "misaria" namespace use the stricter isProtected test, and all other
        // damage uses the ordinary-damage test. A protected target cancels the hit before any
        // addon multiplier below applies.
        LivingEntity relationshipOwner = MisariaAllyHelper.resolveDamageOwner(event.getSource());
        boolean addonAbility = event.getSource() instanceof TensuraDamageSource relationshipSource
                && relationshipSource.tensura$getAbilityInstance() != null
                && "misaria".equals(relationshipSource.tensura$getAbilityInstance().getSkillId().getNamespace());
        if (relationshipOwner != null && ((addonAbility && MisariaAllyHelper.isProtected(relationshipOwner, event.getEntity()))
                || (!addonAbility && MisariaAllyHelper.isProtectedFromOrdinaryDamage(relationshipOwner, event.getEntity())))) {
            event.setCanceled(true);
            return;
        }
        // Damage from a magic god clone is cancelled against anyone its owner protects. The
        // instanceof check also rejects a null owner.
        if (event.getSource().getEntity() instanceof CloneEntity clone
                && clone.getPersistentData().getBoolean("misaria_magic_god_clone")) {
            LivingEntity cloneOwner = clone.getOwner();
            if (cloneOwner instanceof LivingEntity && MisariaAllyHelper.isProtected(cloneOwner, event.getEntity())) {
                event.setCanceled(true);
                return;
            }
        }
        // Addon ability damage is scaled by both the per-skill config multiplier and the server
        // balance factor for that skill and mode. For example, 1.2 and 0.5 give ×0.6.
        if (event.getSource() instanceof TensuraDamageSource source
                && source.tensura$getAbilityInstance() != null
                && "misaria".equals(source.tensura$getAbilityInstance().getSkillId().getNamespace())) {
            event.setAmount((float) (event.getAmount() * MisariaConfig.damageMultiplier(
                    source.tensura$getAbilityInstance().getSkillId())
                    * ServerBalanceConfig.damage(source.tensura$getAbilityInstance().getSkillId(),
                    source.tensura$getAbilityMode())));
        }
        // Magic god clones take half damage from every source.
        if (event.getEntity() instanceof CloneEntity victimClone
                && victimClone.getPersistentData().getBoolean("misaria_magic_god_clone")) {
            event.setAmount(event.getAmount() * 0.5F);
        }
        // Every hit from a magic god clone applies 200 ticks of anti-regeneration, attributed to
        // the clone. The damage is also doubled unless the clone carries the weakened flag.
        if (event.getSource().getEntity() instanceof CloneEntity attackerClone
                && attackerClone.getPersistentData().getBoolean("misaria_magic_god_clone")) {
            event.getEntity().addEffect(new MobEffectInstance(MisariaMobEffects.ANTI_REGENERATION, 200, 0, false, true, true),
                    attackerClone);
            if (!attackerClone.getPersistentData().getBoolean("misaria_magic_god_weakened_clone")) {
                event.setAmount(event.getAmount() * 2.0F);
            }
        }
        // Ability damage is recorded by the ability's skill id, and any other damage by its
        // vanilla message id. The adaptation menu is refreshed after each record.
        if (event.getEntity() instanceof ServerPlayer player
                && SkillUtils.hasSkill(player, MisariaSkills.DRAGON_GOD.get())) {
            var rawSource = event.getSource();
            String id = rawSource instanceof TensuraDamageSource tensura
                    && tensura.tensura$getAbilityInstance() != null
                    ? tensura.tensura$getAbilityInstance().getSkillId().toString()
                    : rawSource.getMsgId();
            AdaptationData.record(player, id);
            AdaptationRegistryMenu.onProgressUpdated(player);
        }
    }

    /**
     * This runs after every entity tick. Player-only upkeep is grouped under ServerPlayer checks,
     * and mobs, clones and Tensura projectiles each get their own hooks. The final block runs for
     * every living entity that is still present.
     */
    public static void onLivingTick(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof LivingEntity living) {
            AbilitySessionRegistry.tickOwner(living);
            if (living instanceof ServerPlayer player) FaithService.tick(player);
            TechniqueProgressionHooks.onLivingTick(living);
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            MisariaEvolution.tick(player);
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            LaplaceSkill.onPlayerTick(player);
            TechniqueGodSkill.onPlayerTick(player);
            TechniqueGodSkill.tickPendingCreations(player);
            DemonGodSkill.onPlayerTick(player);
            EducationGodSkill.onPlayerTick(player);
            QuagmireLaplaceFactorHelper.maintain(player);
            // The soul ledger is reconciled every 20 ticks (once a second) and transient Technique
            // God state is pruned every 200 ticks. Both are keyed off the player's own tick count.
            if (player.tickCount % 20 == 0) SoulHarvestLedger.reconcile(player);
            if (player.tickCount % 200 == 0) TechniqueGodSkill.pruneTransientState(player.level().getGameTime());
        }
        if (event.getEntity() instanceof Mob mob) {
            DragonGodSkill.reinforceCurseAggro(mob);
            CrusaderSkill.tickTaggedDecoyMob(mob);
        }
        if (event.getEntity() instanceof CloneEntity clone) {
            // A fragment clone is checked every 20th tick. One that fails is removed, and the
            // return skips the clone hook and the final block (census, anti-regeneration, leyline
            // refresh) for it.
            if (clone.tickCount % 20 == 0 && !FightingGodFragments.validateFragment(clone)) {
                clone.remove();
                return;
            }
            LaplaceSkill.onGodCloneTick(clone);
        }
        if (event.getEntity() instanceof TensuraProjectile projectile) {
            TechniqueGodSkill.cancelSuppressedProjectile(projectile);
        }
        if (event.getEntity() instanceof LivingEntity living) {
            FaithSubordinateCensus.observe(living);
            // Anti-regeneration is enforced on every living-entity tick. That call is what begins,
            // clamps and ends the snapshot.
            enforceAntiRegeneration(living);
            EducationGodSkill.refreshLeylineModifiers(living);
        }
    }

    /**
     * A clone that fails fragment validation is removed and its join is cancelled, so it never
     * enters the level. A projectile that cancelSuppressedProjectile has removed also has its join
     * cancelled.
     */
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof CloneEntity clone && !FightingGodFragments.validateFragment(clone)) {
            clone.remove();
            event.setCanceled(true);
        } else if (event.getEntity() instanceof TensuraProjectile projectile) {
            TechniqueGodSkill.cancelSuppressedProjectile(projectile);
            if (projectile.isRemoved()) event.setCanceled(true);
        }
    }

    /**
     * With Manipulator or Man God toggled, naming costs both magicule and EP nothing. A non-blank
     * name counts once per target as a manipulation tame, guarded by a persistent flag. Targets
     * already counted by manipulation are skipped. The handler always returns pass, so naming goes
     * ahead either way.
     */
    public static EventResult onTensuraNaming(LivingEntity target, Player player,
                                              Changeable<Double> magiculeCost,
                                              Changeable<Double> epCost,
                                              Changeable<RequestNamingMenuPacket.NamingType> namingType,
                                              Changeable<String> name) {
        if (SkillUtils.isSkillToggled(player, MisariaSkills.MANIPULATOR.get())
                || SkillUtils.isSkillToggled(player, MisariaSkills.MAN_GOD.get())) {
            magiculeCost.set(0.0);
            epCost.set(0.0);
        }
        if (player instanceof ServerPlayer serverPlayer && !name.get().isBlank()
                && !target.getPersistentData().getBoolean("misaria_counted_tensura_name")
                && !target.getPersistentData().getBoolean("misaria_counted_manipulation_target")) {
            target.getPersistentData().putBoolean("misaria_counted_tensura_name", true);
            MisariaPlayerData.addManipulationTame(serverPlayer);
        }
        return EventResult.pass();
    }

    /**
     * Runs only on the server and only once per tracking period. If a snapshot already exists it
     * is kept, so a later call can never raise the stored limits. The tracked flag is written
     * alongside the four current values.
     */
    public static void beginAntiRegeneration(LivingEntity entity) {
        if (entity.level().isClientSide) return;
        CompoundTag data = entity.getPersistentData();
        if (data.getBoolean(ANTI_REGEN_TRACKED)) return;
        var existence = TensuraStorages.getExistenceFrom(entity);
        data.putBoolean(ANTI_REGEN_TRACKED, true);
        data.putDouble(ANTI_REGEN_HEALTH, entity.getHealth());
        data.putDouble(ANTI_REGEN_SPIRITUAL_HEALTH, existence.getSpiritualHealth());
        data.putDouble(ANTI_REGEN_MAGICULE, existence.getMagicule());
        data.putDouble(ANTI_REGEN_AURA, existence.getAura());
    }

    /**
     * Removes all five keys. Removing absent keys has no effect, so calling this on an untracked
     * entity changes nothing.
     */
    public static void endAntiRegeneration(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        data.remove(ANTI_REGEN_TRACKED);
        data.remove(ANTI_REGEN_HEALTH);
        data.remove(ANTI_REGEN_SPIRITUAL_HEALTH);
        data.remove(ANTI_REGEN_MAGICULE);
        data.remove(ANTI_REGEN_AURA);
    }

    /**
     * Each limit becomes min(current, stored). A pool above its limit is pushed down to it, and
     * the lowered limit is saved, so limits only ever fall. For example, with snapshot health 10,
     * damage to 6 makes the limit 6, and a heal to 8 on the next tick is cut back to 6.
     */
    private static void enforceAntiRegeneration(LivingEntity entity) {
        if (entity.level().isClientSide) return;
        if (!AntiRegenerationEffect.isActive(entity)) {
            endAntiRegeneration(entity);
            return;
        }
        beginAntiRegeneration(entity);
        CompoundTag data = entity.getPersistentData();
        // The matching effects are collected into a list before any removal, so the active-effect
        // map is not changed while the stream is reading it.
        entity.getActiveEffects().stream()
                .filter(MisariaProgressEvents::isRegenerationEffect)
                .map(MobEffectInstance::getEffect)
                .toList().forEach(entity::removeEffect);
        var existence = TensuraStorages.getExistenceFrom(entity);
        double health = Math.min(entity.getHealth(), data.getDouble(ANTI_REGEN_HEALTH));
        double spiritualHealth = Math.min(existence.getSpiritualHealth(), data.getDouble(ANTI_REGEN_SPIRITUAL_HEALTH));
        double magicule = Math.min(existence.getMagicule(), data.getDouble(ANTI_REGEN_MAGICULE));
        double aura = Math.min(existence.getAura(), data.getDouble(ANTI_REGEN_AURA));
        if (entity.getHealth() > health) entity.setHealth((float) health);
        boolean storageChanged = false;
        if (existence.getSpiritualHealth() > spiritualHealth) {
            existence.setSpiritualHealth(spiritualHealth);
            storageChanged = true;
        }
        if (existence.getMagicule() > magicule) {
            existence.setMagicule(magicule);
            storageChanged = true;
        }
        if (existence.getAura() > aura) {
            existence.setAura(aura);
            storageChanged = true;
        }
        // The storage is marked dirty only when spiritual health, magicule or aura was actually
        // lowered. Health lives on the entity and is not part of this storage.
        if (storageChanged) existence.markDirty();
        data.putDouble(ANTI_REGEN_HEALTH, health);
        data.putDouble(ANTI_REGEN_SPIRITUAL_HEALTH, spiritualHealth);
        data.putDouble(ANTI_REGEN_MAGICULE, magicule);
        data.putDouble(ANTI_REGEN_AURA, aura);
    }

    /**
     * Matches any beneficial effect whose registry path contains "regen", such as
     * minecraft:regeneration, whatever its namespace. Harmful and neutral effects, and effects
     * with no registry key, never match.
     */
    private static boolean isRegenerationEffect(MobEffectInstance effect) {
        var value = effect.getEffect().value();
        if (!value.isBeneficial()) return false;
        var id = BuiltInRegistries.MOB_EFFECT.getKey(value);
        return id != null && (id.getPath().contains("regeneration") || id.getPath().contains("regen"));
    }

    private static boolean hasEither(LivingEntity entity, ManasSkill first, ManasSkill second) {
        return SkillUtils.hasSkill(entity, first) || SkillUtils.hasSkill(entity, second);
    }

    private static boolean isBoss(LivingEntity entity) {
        return KonosubaEntityClassification.isBoss(entity);
    }

    /**
     * Any one of the three conditions is enough: the killer is invisible, has presence
     * concealment, or has no line of sight from the victim.
     */
    private static boolean isUndetectedKill(ServerPlayer killer, LivingEntity victim) {
        return killer.isInvisible()
                || killer.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT))
                || !victim.hasLineOfSight(killer);
    }

    private MisariaProgressEvents() {
    }
}
