/*
 * Routes server-side living events into the Misaria skill systems. Kills by players feed per-skill
 * progress counters and soul and EP rewards, while respawn, clone and logout events reset or carry
 * over player state. Damage, heal and effect events apply ally protection, clone modifiers,
 * immunities and adaptation tracking. The per-tick handler drives each skill's player tick and
 * keeps the anti-regeneration lock, which snapshots health, spiritual health, magicule and aura
 * into the entity's persistent data and clamps them each tick so they can only fall. The
 * effect-applicable and heal handlers reject regeneration while that effect is active, and the
 * tick handler strips any regeneration effect already present.
 */
package com.misaria.event;

import com.misaria.config.MisariaConfig;
import com.misaria.data.AdaptationData;
import com.misaria.data.MisariaPlayerData;
import com.misaria.data.MisariaTags;
import com.misaria.effect.AntiRegenerationEffect;
import com.misaria.menu.AdaptationRegistryMenu;
import com.misaria.registry.MisariaMobEffects;
import com.misaria.registry.MisariaSkills;
import com.misaria.skill.DemonGodSkill;
import com.misaria.skill.DragonGodSkill;
import com.misaria.skill.DragonKingSkill;
import com.misaria.skill.EducationGodSkill;
import com.misaria.skill.FightingGodFragments;
import com.misaria.skill.FightingGodHooks;
import com.misaria.skill.LaplaceSkill;
import com.misaria.skill.OverchargeCastState;
import com.misaria.skill.QuagmireLaplaceFactorHelper;
import com.misaria.skill.TechniqueGodSkill;
import com.misaria.util.SoulHarvestLedger;
import com.misaria.util.MisariaAllyHelper;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.entity.template.subclass.IArenaBoss;
import io.github.manasmods.tensura.network.c2s.RequestNamingMenuPacket;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class MisariaProgressEvents {
    /**
     * Persistent-data keys for the anti-regeneration snapshot; the tracked flag marks that a
     * snapshot exists so beginAntiRegeneration captures values only once per effect run, and the
     * four doubles hold the highest values the entity may keep.
     */
    private static final String ANTI_REGEN_TRACKED = "MisariaAntiRegenTracked";
    private static final String ANTI_REGEN_HEALTH = "MisariaAntiRegenHealth";
    private static final String ANTI_REGEN_SPIRITUAL_HEALTH = "MisariaAntiRegenSpiritualHealth";
    private static final String ANTI_REGEN_MAGICULE = "MisariaAntiRegenMagicule";
    private static final String ANTI_REGEN_AURA = "MisariaAntiRegenAura";

    private MisariaProgressEvents() {
    }

    /**
     * Clears overcharge state on every death, then counts the kill only when a server player
     * killed a non-player that is not protected as an ally; each counter below is keyed by a
     * string and gated by the skills that use it, so one kill can advance several counters.
     */
    public static void onLivingDeath(final LivingDeathEvent event) {
        OverchargeCastState.clearOwnerState(event.getEntity());
        if (!(event.getSource().getEntity() instanceof ServerPlayer player) || event.getEntity() instanceof Player) {
            return;
        }

        LivingEntity target = event.getEntity();
        if (MisariaConfig.VALUES.protectAlliesFromProgress.get() && MisariaAllyHelper.isProtected(player, target)) {
            return;
        }

        // The Dragon King kill is counted before any skill check, so every qualifying kill
        // advances it whatever skills the player holds.
        MisariaPlayerData.addDragonKingKill(player);
        // Short-circuit evaluation means addSoulHarvest runs only when one of the two dragon
        // skills is held, and the harvest is granted only when that call returns true.
        if ((SkillUtils.hasSkill(player, MisariaSkills.DRAGON_KING.get())
                || SkillUtils.hasSkill(player, MisariaSkills.DRAGON_GOD.get()))
                && MisariaPlayerData.addSoulHarvest(player)) {
            DragonKingSkill.grantSoulHarvest(player);
        }
        if (SkillUtils.hasSkill(player, MisariaSkills.DRAGON_GOD.get())) {
            // Adds the share of the normal EP gain above 1x: with a gain of 100 and a multiplier
            // of 1.5 the bonus is 100 * 0.5 = 50, while a multiplier at or below 1.0 clamps to
            // zero so max EP is never lowered here.
            double bonus = EnergyHelper.getEPGain(event.getEntity(), player)
                    * Math.max(0.0D, MisariaConfig.VALUES.dragonGodBonusEpMultiplier.get() - 1.0D);
            EnergyHelper.increaseMaxEP(player, bonus);
        }
        // Villager kills count only for players on the Technique God, Demon God or Laplace path.
        boolean originatorPath = SkillUtils.hasSkill(player, MisariaSkills.TECHNIQUE_GOD.get())
                || SkillUtils.hasSkill(player, MisariaSkills.DEMON_GOD.get())
                || SkillUtils.hasSkill(player, MisariaSkills.LAPLACE.get());
        if (target instanceof Villager && originatorPath) {
            MisariaPlayerData.addOriginatorVillagerKill(player);
        }

        boolean boss = isBoss(target);
        boolean hostile = target instanceof Enemy;
        if (boss && hasEither(player, MisariaSkills.DRAGON_KING.get(), MisariaSkills.DRAGON_GOD.get())) {
            MisariaPlayerData.addProgress(player, "dragon_bosses");
        }

        boolean tricksterFamily = hasEither(player, MisariaSkills.TRICKSTER.get(), MisariaSkills.NORTH_GOD.get());
        if (tricksterFamily && hostile) {
            MisariaPlayerData.addProgress(player, "trickster_victories");
        }
        if (tricksterFamily && boss) {
            MisariaPlayerData.addProgress(player, "north_bosses");
        }

        boolean fencerFamily = hasEither(player, MisariaSkills.FENCER.get(), MisariaSkills.SWORD_GOD.get());
        // A sword kill needs a fencer-tagged weapon in the main hand at death time, the player as
        // the direct attacker so projectiles and summons don't count, and a physical attack
        // source.
        boolean taggedSword = player.getMainHandItem().is(MisariaTags.FENCER_WEAPONS)
                && event.getSource().getDirectEntity() == player
                && TensuraDamageHelper.isPhysicalAttack(event.getSource());
        if (fencerFamily && taggedSword) {
            MisariaPlayerData.addProgress(player, "fencer_sword_kills");
            if (boss) {
                MisariaPlayerData.addProgress(player, "fencer_sword_bosses");
            }
        }

        boolean deathFamily = hasEither(player, MisariaSkills.UNDEAD.get(), MisariaSkills.DEATH_GOD.get());
        // isUndetectedKill is evaluated only for hostile kills by death-family players, and its
        // line-of-sight check uses the victim's state at death.
        if (deathFamily && hostile && isUndetectedKill(player, target)) {
            MisariaPlayerData.addProgress(player, "undead_undetected_kills");
        }
        if (deathFamily && boss) {
            MisariaPlayerData.addProgress(player, "death_bosses");
        }

        if (boss && hasEither(player, MisariaSkills.GOLDEN_SHELL.get(), MisariaSkills.FIGHTING_GOD.get())) {
            MisariaPlayerData.addProgress(player, "fighting_bosses");
        }
        if (boss && hasEither(player, MisariaSkills.ORIGINATOR.get(), MisariaSkills.TECHNIQUE_GOD.get())) {
            MisariaPlayerData.addProgress(player, "originator_bosses");
        }
        // Demonic boss kills also need an active demon transform, unlike the hostile-kill counter
        // just below.
        if (boss && hasEither(player, MisariaSkills.DEMONIC_SOUL.get(), MisariaSkills.DEMON_GOD.get())
                && DemonGodSkill.hasActiveDemonTransform(player)) {
            MisariaPlayerData.addProgress(player, "demonic_bosses");
        }
        if (hostile && hasEither(player, MisariaSkills.DEMONIC_SOUL.get(), MisariaSkills.DEMON_GOD.get())) {
            MisariaPlayerData.addProgress(player, "demonic_hostile_kills");
        }
        // Laplace alone qualifies; otherwise both Technique God and Demon God are required.
        boolean magicGodPath = SkillUtils.hasSkill(player, MisariaSkills.LAPLACE.get())
                || (SkillUtils.hasSkill(player, MisariaSkills.TECHNIQUE_GOD.get())
                && SkillUtils.hasSkill(player, MisariaSkills.DEMON_GOD.get()));
        if (boss && magicGodPath) {
            MisariaPlayerData.addProgress(player, "magic_god_bosses");
        }
    }

    /**
     * Skipped when leaving the End through the exit portal, since that respawn is not a death;
     * otherwise rebirth and reincarnation state are reset and the soul harvest ledger is
     * reconciled against the new player entity.
     */
    public static void onPlayerRespawn(final PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && !event.isEndConquered()) {
            DragonKingSkill.resetRebirthAfterRespawn(player);
            DragonGodSkill.resetRebirthAfterRespawn(player);
            LaplaceSkill.resetReincarnationAfterRespawn(player);
            SoulHarvestLedger.reconcile(player);
        }
    }

    public static void onPlayerClone(final PlayerEvent.Clone event) {
        // Only clones caused by death copy Misaria data from the old player to the new one; other
        // clones are not handled here.
        if (event.isWasDeath()) {
            MisariaPlayerData.copyAfterDeath(event.getOriginal(), event.getEntity());
        }
    }

    /**
     * Releases per-player transient state; Technique God state is keyed by UUID because the entity
     * is leaving.
     */
    public static void onPlayerLoggedOut(final PlayerEvent.PlayerLoggedOutEvent event) {
        OverchargeCastState.clearOwnerState(event.getEntity());
        TechniqueProgressionHooks.onLogout(event.getEntity());
        TechniqueGodSkill.onPlayerLogout(event.getEntity().getUUID());
    }

    /**
     * Decides in priority order: the anti-regeneration effect itself always applies; while it is
     * active, regeneration effects are refused and harmful ones forced on; then Golden Armor or
     * the Manipulator and Man God skills refuse harmful effects. Beneficial effects that are not
     * regeneration keep the default result.
     */
    public static void onMobEffectApplicable(final MobEffectEvent.Applicable event) {
        LivingEntity entity = event.getEntity();
        if (event.getEffectInstance().getEffect().value() == MisariaMobEffects.ANTI_REGENERATION.get()) {
            event.setResult(MobEffectEvent.Applicable.Result.APPLY);
            return;
        }
        if (AntiRegenerationEffect.isActive(entity)) {
            if (isRegenerationEffect(event.getEffectInstance())) {
                event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
                return;
            }
            // Returning here means the immunity checks below never see harmful effects on an
            // entity under anti-regeneration.
            if (event.getEffectInstance().getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                // Harmful effects always apply while anti-regeneration is active.
                event.setResult(MobEffectEvent.Applicable.Result.APPLY);
                return;
            }
        }
        if (event.getEffectInstance().getEffect().value().getCategory() == MobEffectCategory.HARMFUL
                && FightingGodHooks.hasActiveGoldenArmor(entity)) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
            return;
        }
        if (event.getEffectInstance().getEffect().value().getCategory() == MobEffectCategory.HARMFUL
                && (SkillUtils.hasSkill(entity, MisariaSkills.MANIPULATOR.get())
                || SkillUtils.hasSkill(entity, MisariaSkills.MAN_GOD.get()))) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    /**
     * While anti-regeneration is active all healing is cancelled outright; otherwise the Fighting
     * God hooks may scale the amount.
     */
    public static void onLivingHeal(final LivingHealEvent event) {
        if (AntiRegenerationEffect.isActive(event.getEntity())) {
            event.setCanceled(true);
        } else {
            event.setAmount(FightingGodHooks.modifyHealing(event.getEntity(), event.getAmount()));
        }
    }

    /**
     * Ally protection runs first and returns on cancel, so protected targets never get the damage
     * multipliers, clone effects or adaptation recording below.
     */
    public static void onLivingHurt(final LivingIncomingDamageEvent event) {
        LivingEntity relationshipOwner = MisariaAllyHelper.resolveDamageOwner(event.getSource());
        // Damage from a skill in the misaria namespace uses the isProtected check; any other
        // damage with a resolved owner uses isProtectedFromOrdinaryDamage.
        boolean addonAbility = event.getSource() instanceof TensuraDamageSource relationshipSource
                && relationshipSource.tensura$getAbilityInstance() != null
                && "misaria".equals(relationshipSource.tensura$getAbilityInstance().getSkillId().getNamespace());
        if (relationshipOwner != null
                && (addonAbility
                ? MisariaAllyHelper.isProtected(relationshipOwner, event.getEntity())
                : MisariaAllyHelper.isProtectedFromOrdinaryDamage(relationshipOwner, event.getEntity()))) {
            event.setCanceled(true);
            return;
        }

        // Checks the allies of a flagged magic god clone's owner separately, using the clone's
        // owner rather than the resolved damage owner.
        if (event.getSource().getEntity() instanceof CloneEntity ownedClone
                && ownedClone.getPersistentData().getBoolean("misaria_magic_god_clone")
                && ownedClone.getOwner() instanceof LivingEntity owner
                && MisariaAllyHelper.isProtected(owner, event.getEntity())) {
            event.setCanceled(true);
            return;
        }

        if (event.getSource() instanceof TensuraDamageSource tensuraSource
                && tensuraSource.tensura$getAbilityInstance() != null
                && "misaria".equals(tensuraSource.tensura$getAbilityInstance().getSkillId().getNamespace())) {
            // Scales addon skill damage by the per-skill config multiplier: 10 damage with a
            // multiplier of 1.2 becomes 12.
            event.setAmount((float) (event.getAmount() * MisariaConfig.damageMultiplier(
                    tensuraSource.tensura$getAbilityInstance().getSkillId())));
        }
        // Flagged clones take half damage, and when one unweakened flagged clone hits another both
        // adjustments stack: 10 becomes 5, then doubles back to 10.
        if (event.getEntity() instanceof CloneEntity hurtClone
                && hurtClone.getPersistentData().getBoolean("misaria_magic_god_clone")) {
            event.setAmount(event.getAmount() * 0.5F);
        }
        if (event.getSource().getEntity() instanceof CloneEntity attackerClone
                && attackerClone.getPersistentData().getBoolean("misaria_magic_god_clone")) {
            // Every hit from a magic god clone applies anti-regeneration for 200 ticks (10
            // seconds) at amplifier 0, with the clone credited as source; unweakened clones also
            // double the damage.
            event.getEntity().addEffect(new MobEffectInstance(
                    MisariaMobEffects.ANTI_REGENERATION, 200, 0, false, true, true), attackerClone);
            if (!attackerClone.getPersistentData().getBoolean("misaria_magic_god_weakened_clone")) {
                event.setAmount(event.getAmount() * 2.0F);
            }
        }
        if (event.getEntity() instanceof ServerPlayer player
                && SkillUtils.hasSkill(player, MisariaSkills.DRAGON_GOD.get())) {
            DamageSource damageSource = event.getSource();
            // Adaptation is keyed by the ability's skill id when the damage came from a Tensura
            // ability, otherwise by the damage type's message id, so every hit a Dragon God player
            // takes is recorded and the adaptation menu is refreshed.
            String id = damageSource instanceof TensuraDamageSource tensuraSource
                    && tensuraSource.tensura$getAbilityInstance() != null
                    ? tensuraSource.tensura$getAbilityInstance().getSkillId().toString()
                    : damageSource.getMsgId();
            AdaptationData.record(player, id);
            AdaptationRegistryMenu.onProgressUpdated(player);
        }
    }

    /**
     * Runs for every entity each tick and dispatches by type; one entity can match several
     * branches, so a ServerPlayer gets the living, evolution and player handlers.
     */
    public static void onLivingTick(final EntityTickEvent.Post event) {
        if (event.getEntity() instanceof LivingEntity living) {
            TechniqueProgressionHooks.onLivingTick(living);
        }
        if (event.getEntity() instanceof ServerPlayer evolutionPlayer) {
            MisariaEvolution.tick(evolutionPlayer);
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            LaplaceSkill.onPlayerTick(player);
            TechniqueGodSkill.onPlayerTick(player);
            TechniqueGodSkill.tickPendingCreations(player);
            DemonGodSkill.onPlayerTick(player);
            EducationGodSkill.onPlayerTick(player);
            QuagmireLaplaceFactorHelper.maintain(player);
            // Reconcile the soul harvest ledger once per second.
            if (player.tickCount % 20 == 0) {
                SoulHarvestLedger.reconcile(player);
            }
            // Prune transient Technique God state every 200 ticks.
            if (player.tickCount % 200 == 0) {
                TechniqueGodSkill.pruneTransientState(player.level().getGameTime());
            }
        }
        if (event.getEntity() instanceof Mob mob) {
            DragonGodSkill.reinforceCurseAggro(mob);
        }
        if (event.getEntity() instanceof CloneEntity clone) {
            // Clones are validated once per second (every 20 ticks); an invalid fragment is
            // removed, and the early return skips the Laplace clone tick and the anti-regeneration
            // and leyline steps for it.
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
            // Anti-regeneration is enforced on every living entity, which also clears leftover
            // snapshot data once the effect has ended.
            enforceAntiRegeneration(living);
            EducationGodSkill.refreshLeylineModifiers(living);
        }
    }

    /**
     * Invalid clone fragments are removed and their join is cancelled so they never enter the
     * level; a projectile that suppression removes is also kept out by cancelling its join.
     */
    public static void onEntityJoinLevel(final EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof CloneEntity clone && !FightingGodFragments.validateFragment(clone)) {
            clone.remove();
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof TensuraProjectile projectile) {
            TechniqueGodSkill.cancelSuppressedProjectile(projectile);
            if (projectile.isRemoved()) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Returns pass in every case, so naming continues with whatever costs were set here.
     */
    public static EventResult onTensuraNaming(
            final LivingEntity target,
            final Player player,
            final Changeable<Double> magiculeCost,
            final Changeable<Double> epCost,
            final Changeable<RequestNamingMenuPacket.NamingType> namingType,
            final Changeable<String> name) {
        // A toggled Manipulator or Man God makes naming free in both magicule and EP.
        if (SkillUtils.isSkillToggled(player, MisariaSkills.MANIPULATOR.get())
                || SkillUtils.isSkillToggled(player, MisariaSkills.MAN_GOD.get())) {
            magiculeCost.set(0.0D);
            epCost.set(0.0D);
        }

        // Counts each named target at most once toward manipulation tames; a blank name, an
        // earlier counted name or a target already counted as a manipulation target skips it, and
        // the flag is set before counting.
        if (player instanceof ServerPlayer serverPlayer && !name.get().isBlank()
                && !target.getPersistentData().getBoolean("misaria_counted_tensura_name")
                && !target.getPersistentData().getBoolean("misaria_counted_manipulation_target")) {
            target.getPersistentData().putBoolean("misaria_counted_tensura_name", true);
            MisariaPlayerData.addManipulationTame(serverPlayer);
        }

        return EventResult.pass();
    }

    /**
     * Server-only and idempotent: once the tracked flag is set, later calls keep the first
     * snapshot instead of overwriting it with current values.
     */
    public static void beginAntiRegeneration(final LivingEntity entity) {
        if (entity.level().isClientSide) {
            return;
        }
        CompoundTag data = entity.getPersistentData();
        if (data.getBoolean(ANTI_REGEN_TRACKED)) {
            return;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        data.putBoolean(ANTI_REGEN_TRACKED, true);
        data.putDouble(ANTI_REGEN_HEALTH, entity.getHealth());
        data.putDouble(ANTI_REGEN_SPIRITUAL_HEALTH, existence.getSpiritualHealth());
        data.putDouble(ANTI_REGEN_MAGICULE, existence.getMagicule());
        data.putDouble(ANTI_REGEN_AURA, existence.getAura());
    }

    /**
     * Drops the snapshot so the next anti-regeneration run starts fresh from the entity's values
     * at that time; with no snapshot present it only removes absent keys.
     */
    public static void endAntiRegeneration(final LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        data.remove(ANTI_REGEN_TRACKED);
        data.remove(ANTI_REGEN_HEALTH);
        data.remove(ANTI_REGEN_SPIRITUAL_HEALTH);
        data.remove(ANTI_REGEN_MAGICULE);
        data.remove(ANTI_REGEN_AURA);
    }

    /**
     * Each server tick while the effect lasts, clamps health, spiritual health, magicule and aura
     * to the lower of the current value and the stored snapshot, then stores that lower value, so
     * losses stick and gains are undone: with a snapshot of 20, current health of 22 is set back
     * to 20, while current health of 15 lowers the snapshot to 15.
     */
    private static void enforceAntiRegeneration(final LivingEntity entity) {
        if (entity.level().isClientSide) {
            return;
        }
        if (!AntiRegenerationEffect.isActive(entity)) {
            endAntiRegeneration(entity);
            return;
        }

        beginAntiRegeneration(entity);
        CompoundTag data = entity.getPersistentData();
        // Collects the regeneration effects into a list before removing them, so the active-effect
        // collection isn't changed while it is being streamed.
        entity.getActiveEffects().stream()
                .filter(MisariaProgressEvents::isRegenerationEffect)
                .map(MobEffectInstance::getEffect)
                .toList()
                .forEach(entity::removeEffect);

        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double health = Math.min(entity.getHealth(), data.getDouble(ANTI_REGEN_HEALTH));
        double spiritualHealth = Math.min(existence.getSpiritualHealth(),
                data.getDouble(ANTI_REGEN_SPIRITUAL_HEALTH));
        double magicule = Math.min(existence.getMagicule(), data.getDouble(ANTI_REGEN_MAGICULE));
        double aura = Math.min(existence.getAura(), data.getDouble(ANTI_REGEN_AURA));

        if (entity.getHealth() > health) {
            entity.setHealth((float) health);
        }
        // Storage is marked dirty only when a value was actually lowered, so unchanged ticks leave
        // it unmarked.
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
        if (storageChanged) {
            existence.markDirty();
        }
        data.putDouble(ANTI_REGEN_HEALTH, health);
        data.putDouble(ANTI_REGEN_SPIRITUAL_HEALTH, spiritualHealth);
        data.putDouble(ANTI_REGEN_MAGICULE, magicule);
        data.putDouble(ANTI_REGEN_AURA, aura);
    }

    /**
     * Treats a beneficial effect as regeneration when its registry path contains "regen", which
     * matches names such as "regeneration"; harmful effects and effects with no registry key never
     * count.
     */
    private static boolean isRegenerationEffect(final MobEffectInstance effect) {
        MobEffect value = effect.getEffect().value();
        if (!value.isBeneficial()) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(value);
        return id != null && (id.getPath().contains("regeneration") || id.getPath().contains("regen"));
    }

    private static boolean hasEither(final LivingEntity entity, final ManasSkill first, final ManasSkill second) {
        return SkillUtils.hasSkill(entity, first) || SkillUtils.hasSkill(entity, second);
    }

    /**
     * A boss is anything in the bosses tag, a Tensura arena boss, the Ender Dragon or the Wither.
     */
    private static boolean isBoss(final LivingEntity entity) {
        return entity.getType().is(MisariaTags.BOSSES)
                || entity instanceof IArenaBoss
                || entity instanceof EnderDragon
                || entity instanceof WitherBoss;
    }

    /**
     * Any one of invisibility, presence concealment or the victim lacking line of sight to the
     * killer makes the kill undetected.
     */
    private static boolean isUndetectedKill(final ServerPlayer killer, final LivingEntity victim) {
        return killer.isInvisible()
                || killer.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT))
                || !victim.hasLineOfSight(killer);
    }
}
