/*
 * Implements a skill with three pressed modes: copying a skill from a looked-at living entity,
 * opening a creation menu of registry skills that pass a policy check, and opening a refinery
 * menu. The skill also runs refining steps on its own each tick. Static helpers provide Formula
 * Disassembly, which destroys magic circles and projectiles, cleanses the user or strips a
 * target's buffs and barriers. These helpers also share feedback, cooldown and mana-efficiency
 * code. Suppression state sits in static concurrent maps keyed by game-time expiry:
 * suppressFormula and suppressReleasedProjectile fill them, cancelSuppressedProjectile checks
 * projectiles against them, and pruneTransientState drops expired entries. Creation results go
 * through SkillGrantService, and Demonic Soul needs an exclusivity claim that is released again if
 * the grant does not change anything.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.feature.konosuba.FortuneChanceService;
import com.misaria.feature.mushoku.effect.AntiRegenerationEffect;
import com.misaria.platform.config.CopyRulesConfig;
import com.misaria.platform.config.MisariaConfig;
import com.misaria.registry.MisariaMobEffects;
import com.misaria.registry.MisariaSkills;
import com.misaria.shared.progression.DemonicSoulExclusivity;
import com.misaria.shared.progression.SkillGrantService;
import com.misaria.shared.progression.TechniqueCreationPolicy;
import com.misaria.shared.relationship.MisariaAllyHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.ability.skill.unique.CookSkill;
import io.github.manasmods.tensura.ability.subclass.IAbilityCreator;
import io.github.manasmods.tensura.ability.subclass.IRefining;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.menu.RefiningMenu;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.recipe.RefiningRecipe;
import io.github.manasmods.tensura.recipe.input.RefiningRecipeInput;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.recipe.TensuraRecipes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.effect.EffectStorage;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Serves as the skill itself, as a creator of abilities through the creation menu, and as a
 * refinery with its own spatial storage.
 */
public class TechniqueGodSkill extends Skill implements IAbilityCreator, IRefining<TechniqueGodSkill> {
    /**
     * Values of the top-level mode selected with nextMode and dispatched in onPressed.
     */
    private static final int TECHNIQUE_GOD_COPY_MODE = 0;
    private static final int TECHNIQUE_GOD_CREATION_MODE = 1;
    private static final int TECHNIQUE_GOD_REFINERY_MODE = 2;
    /**
     * Cooldown slot indexes passed to onCoolDown and setCoolDown, separate from the pressed-mode
     * numbers above.
     */
    protected static final int FORMULA_DISASSEMBLY_MODE = 0;
    protected static final int TECHNIQUE_COPY_MODE = 1;
    private static final int FORMULA_COOLDOWN = 1;
    private static final int FORMULA_COOLDOWN_MASTERED = 0;
    private static final int COPY_COOLDOWN = 60;
    private static final int COPY_COOLDOWN_MASTERED = 45;
    /**
     * Suppression lasts 20 game ticks past the moment a formula or release is disassembled, and
     * cancelSuppressedProjectile also ignores projectiles older than this many ticks.
     */
    private static final int FORMULA_SUPPRESSION_TICKS = 20;
    /**
     * Maps a disassembled magic circle's UUID to the game time until which projectiles whose
     * parent is that circle are discarded.
     */
    private static final Map<UUID, Long> SUPPRESSED_FORMULAS = new ConcurrentHashMap<>();
    /**
     * Maps an owner, skill id and origin position to an expiry game time, so projectiles released
     * by the same owner and skill near that spot are also cancelled.
     */
    private static final Map<SuppressedRelease, Long> SUPPRESSED_RELEASES = new ConcurrentHashMap<>();
    /**
     * Per-player queue of creations to finalise later; tickPendingCreations drains it and
     * onPlayerLogout drops it.
     */
    private static final Map<UUID, List<PendingCreation>> PENDING_CREATIONS = new ConcurrentHashMap<>();
    /**
     * Boolean tag key set on a skill instance that was obtained through Technique Copy while the
     * skill in use is an OriginatorSkill.
     */
    public static final String ORIGINATOR_COPIED_TECHNIQUE = "misaria_originator_copied_technique";
    /**
     * Default id of the attribute modifier written by applyManaEfficiency; using a fixed id lets
     * the same modifier be replaced or removed later.
     */
    protected static final ResourceLocation MANA_EFFICIENCY = ResourceLocation.fromNamespaceAndPath("misaria", "originator_mana_efficiency");

    public TechniqueGodSkill() {
        this(SkillType.ULTIMATE);
    }

    /**
     * The protection hooks are registered each time an instance of this class is constructed.
     */
    protected TechniqueGodSkill(SkillType type) {
        super(type);
        SkillGrantService.registerProtectionHooks();
    }

    @Override
    public int getMaxMastery() {
        return 100;
    }

    @Override
    public int getModes(ManasSkillInstance skill) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance skill, int currentMode, boolean sneaking) {
        // floorMod keeps the result within 0..2 when stepping backwards: from mode 0 while
        // sneaking, (0 - 1) floorMod 3 = 2; from mode 2 without sneaking, 3 floorMod 3 = 0.
        return Math.floorMod(currentMode + (sneaking ? -1 : 1), getModes(skill));
    }

    @Override
    public String getModeId(ManasSkillInstance skill, int mode) {
        // Any mode other than 1 or 2 falls back to the copy id, which matches onPressed treating
        // mode 0 as copy.
        return switch (mode) {
            case TECHNIQUE_GOD_CREATION_MODE -> "technique_god.technique_creation";
            case TECHNIQUE_GOD_REFINERY_MODE -> "technique_god.refinery";
            default -> "technique_god.technique_copy";
        };
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("misaria", "textures/skill/ultimate/technique_god.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance skill, LivingEntity entity) {
        // Abilities run only on press, while canTick returning true keeps onTick running for the
        // factor upkeep and the auto-refining.
        return false;
    }

    @Override
    public boolean canTick(ManasSkillInstance skill, LivingEntity entity) {
        return true;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Sets up the Laplace factor once when the skill is learned; onTick and onPlayerTick then
        // keep it maintained.
        applyLaplaceFactor(entity);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        LaplaceFactorHelper.maintain(entity);
        if (entity instanceof Player player) {
            // OriginatorSkill instances get 2 refining attempts per tick and every other instance
            // gets 4.
            int ticks = instance.getSkill() instanceof OriginatorSkill ? 2 : 4;
            // Run several refining steps per tick, stopping as soon as one makes no progress
            for (int i = 0; i < ticks && onRefiningTick(instance, player); i++) {
            }
        }
    }

    /**
     * Static entry point that maintains the Laplace factor for a server player without needing a
     * skill instance.
     */
    public static void onPlayerTick(ServerPlayer player) {
        LaplaceFactorHelper.maintain(player);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int holdTicks, int mode) {
        // All abilities change server state, so client-side presses do nothing.
        if (entity.level().isClientSide) {
            return;
        }
        if (mode == TECHNIQUE_GOD_COPY_MODE) {
            // Mastery is passed as the guaranteed flag, which canTechniqueCopy uses to also allow
            // UNIQUE skills to be copied.
            techniqueCopy(instance, entity, instance.isMastered(entity));
        } else if (mode == TECHNIQUE_GOD_CREATION_MODE) {
            openTechniqueCreation(instance, entity, mode);
        } else if (mode == TECHNIQUE_GOD_REFINERY_MODE) {
            openRefiningMenu(entity, instance);
        }
    }

    /**
     * Picks a target in priority order: a targeted magic circle, then a targeted non-circle
     * projectile, then a looked-at living entity, or the user itself while sneaking. The cooldown
     * is checked only after a candidate is found, so the refining-menu fallback still works while
     * on cooldown.
     */
    protected static void formulaDisassembly(ManasSkillInstance instance, LivingEntity user) {
        MagicCircle circle = ObjectSelectionHelper.getTargetingEntity(MagicCircle.class, user, 20, 1, false, false, false);
        if (circle != null) {
            if (instance.onCoolDown(FORMULA_DISASSEMBLY_MODE)) {
                return;
            }
            // An owner that is not a LivingEntity is treated as absent, so the circle is still
            // destroyed but nobody takes damage.
            LivingEntity circleOwner = circle.getOwner() instanceof LivingEntity owner ? owner : null;
            // Protected owners stop the ability with only a failure sound, and no cooldown or
            // mastery is applied.
            if (circleOwner != null && MisariaAllyHelper.isProtected(user, circleOwner)) {
                silentFail(user);
                return;
            }
            // The position is read before discard, because the explosion is placed at the circle's
            // last location.
            double x = circle.getX();
            double y = circle.getY();
            double z = circle.getZ();
            // Suppression must run while the circle still exists, since it reads the circle's
            // owner, skill, UUID and bounding box to record the entry and remove child
            // projectiles.
            suppressFormula(circle);
            circle.discard();
            // ExplosionInteraction.NONE gives a visual and knockback blast of power 2.0 without
            // breaking blocks.
            user.level().explode(null, x, y, z, 2.0f, Level.ExplosionInteraction.NONE);
            if (circleOwner != null) {
                // The circle's owner takes 8 damage from a magic source attributed to the user.
                circleOwner.hurt(TensuraDamageTypes.getEntityDamageSource(user.level(), TensuraDamageTypes.MAGIC_GENERIC, user), 8.0f);
            }
            success(user, "Formula Disassembly destroyed the active magic formula and its release.");
            // Demonic progress is counted only when the skill in use is a DemonGodSkill.
            if (user instanceof Player player && instance.getSkill() instanceof DemonGodSkill) {
                com.misaria.shared.persistence.MisariaPlayerData.addProgress(player, "demonic_disassembled");
            }
            instance.addMasteryPoint(user);
            applyFormulaCooldown(instance, user, true);
            return;
        }

        // MagicCircle is excluded because circles were already handled above with their own
        // explosion and message. This branch gives no success message.
        TensuraProjectile released = ObjectSelectionHelper.getTargetingEntity(TensuraProjectile.class, user, 20, 0.8, false, false, false);
        if (released != null && !(released instanceof MagicCircle)) {
            if (instance.onCoolDown(FORMULA_DISASSEMBLY_MODE)) {
                return;
            }
            LivingEntity releasedOwner = released.getOwner() instanceof LivingEntity owner ? owner : null;
            if (releasedOwner != null && MisariaAllyHelper.isProtected(user, releasedOwner)) {
                silentFail(user);
                return;
            }
            // Records the release and its parent circle before discarding, so follow-up
            // projectiles from the same cast are cancelled too.
            suppressReleasedProjectile(released);
            released.discard();
            if (releasedOwner != null) {
                releasedOwner.hurt(TensuraDamageTypes.getEntityDamageSource(user.level(), TensuraDamageTypes.MAGIC_GENERIC, user), 8.0f);
            }
            if (user instanceof Player player && instance.getSkill() instanceof DemonGodSkill) {
                com.misaria.shared.persistence.MisariaPlayerData.addProgress(player, "demonic_disassembled");
            }
            instance.addMasteryPoint(user);
            applyFormulaCooldown(instance, user, true);
            return;
        }

        // Sneaking turns the ability on the user for cleansing, so no entity lookup is done.
        boolean sneak = user.isShiftKeyDown();
        LivingEntity lookedAt = sneak ? null : ObjectSelectionHelper.getTargetingEntity(user, 20, false);
        // When nothing is looked at and the user is not sneaking, the press opens the refining
        // menu if the skill supports refining, and no cooldown is set.
        if (!sneak && lookedAt == null) {
            if (instance.getSkill() instanceof IRefining<?> refining) {
                refining.openRefiningMenu(user, instance);
            }
            return;
        }
        if (instance.onCoolDown(FORMULA_DISASSEMBLY_MODE)) {
            return;
        }
        // A look-up that resolves to the user itself is rejected, because self-cleansing is only
        // reached by sneaking.
        if (!sneak && lookedAt == user) {
            silentFail(user);
            return;
        }
        LivingEntity target = sneak ? user : lookedAt;
        if (!sneak && MisariaAllyHelper.isProtected(user, target)) {
            silentFail(user);
            return;
        }
        // Sneaking removes the user's harmful effects; otherwise the target's buffs, barriers and
        // barrier-like toggled skills are stripped.
        int removed = sneak ? removeNegativeEffects(target) : removePositiveDefences(target);
        if (!sneak) {
            // The seal is applied even when nothing was removed, so an offensive use always has an
            // effect.
            applyAntiMagic(instance, user, target);
        }
        // Only a self-cleanse that removed nothing counts as a failure. It still applies the
        // formula cooldown, but grants no mastery.
        if (removed <= 0 && sneak) {
            silentFail(user);
            applyFormulaCooldown(instance, user, false);
            return;
        }
        instance.addMasteryPoint(user);
        if (sneak) {
            success(user, "Formula Disassembly removed " + removed + " negative effect" + (removed == 1 ? "." : "s."));
        } else if (removed > 0) {
            success(user, "Formula Disassembly removed " + removed + " positive formula" + (removed == 1 ? "." : "s."));
        } else {
            // An offensive use that removed nothing still gives the cast sound and particles, but
            // no chat message.
            user.level().playSound(null, user.getX(), user.getY(), user.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), net.minecraft.sounds.SoundSource.PLAYERS, 0.9f, 1.1f);
            io.github.manasmods.tensura.particle.TensuraParticleHelper.addServerParticlesAroundSelf(user, net.minecraft.core.particles.ParticleTypes.ENCHANT);
        }
        applyFormulaCooldown(instance, user, true);
    }

    private static int removeNegativeEffects(LivingEntity target) {
        // Effects are gathered into a list first and removed afterwards, so the active-effect
        // collection is not changed while it is being streamed.
        List<Holder<MobEffect>> negativeEffects = target.getActiveEffects().stream()
                .filter(effect -> effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL)
                .filter(effect -> effect.getEffect().value() != MisariaMobEffects.ANTI_REGENERATION.get())
                .filter(effect -> !AntiRegenerationEffect.isActive(target)
                        || effect.getEffect().value() != TensuraMobEffects.getReference(TensuraMobEffects.ANTI_MAGIC).value())
                .map(MobEffectInstance::getEffect)
                .toList();
        negativeEffects.forEach(target::removeEffect);
        int removed = negativeEffects.size();
        // Clearing severance and clearing cooked HP each add one to the count, so a target with
        // both and no harmful effects reports 2.
        if (EffectStorage.clearSeverance(target)) {
            removed++;
        }
        if (CookSkill.removeCookedHP(target)) {
            removed++;
        }
        return removed;
    }

    private static int removePositiveDefences(LivingEntity target) {
        // Removes every beneficial effect and counts each removed effect as one formula.
        List<Holder<MobEffect>> positiveEffects = target.getActiveEffects().stream()
                .filter(effect -> effect.getEffect().value().getCategory() == MobEffectCategory.BENEFICIAL)
                .map(MobEffectInstance::getEffect)
                .toList();
        positiveEffects.forEach(target::removeEffect);
        int removed = positiveEffects.size();
        // Discards barriers within a box inflated by 32 blocks whose owner is the target itself,
        // one count each.
        for (BarrierEntity barrier : target.level().getEntitiesOfClass(BarrierEntity.class, target.getBoundingBox().inflate(32.0), entity -> entity.getOwner() == target)) {
            barrier.discard();
            removed++;
        }
        if (target instanceof StorageHolder holder) {
            Skills stored = holder.manasCore$getStorage(SkillStorage.getKey());
            for (ManasSkillInstance active : stored.getLearnedSkills()) {
                String path = active.getSkillId().getPath();
                // Barrier-like skills are recognised only by substrings of their id path. A
                // toggled skill with "barrier" anywhere in its path is switched off through
                // onToggleOff, unflagged and marked dirty so the change is synced.
                if (active.isToggled() && (path.contains("barrier") || path.contains("wind_protection") || path.contains("wind_wall") || path.contains("multilayer"))) {
                    active.onToggleOff(target);
                    active.setToggled(false);
                    active.markDirty();
                    removed++;
                }
            }
        }
        return removed;
    }

    private static void applyAntiMagic(ManasSkillInstance instance, LivingEntity user, LivingEntity target) {
        // Laplace and DemonGod instances, except DemonicSoul, use the longer ultimate seal
        // durations from config.
        boolean ultimateFormula = instance.getSkill() instanceof LaplaceSkill || instance.getSkill() instanceof DemonGodSkill && !(instance.getSkill() instanceof DemonicSoulSkill);
        int duration = ultimateFormula
                ? instance.isMastered(user) ? MisariaConfig.VALUES.ultimateFormulaSealSecondsMastered.get() : MisariaConfig.VALUES.ultimateFormulaSealSeconds.get()
                : instance.isMastered(user) ? MisariaConfig.VALUES.formulaSealSecondsMastered.get() : MisariaConfig.VALUES.formulaSealSeconds.get();
        // The config values are seconds and are turned into ticks by multiplying by 20, so a value
        // of 10 gives 200 ticks. Both effects last the same time at amplifier 0 and are visible
        // with an icon.
        target.addEffect(new MobEffectInstance(MisariaMobEffects.ANTI_REGENERATION, duration * 20, 0, false, true, true), user);
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_MAGIC), duration * 20, 0, false, true, true), user);
    }

    public static void suppressFormula(MagicCircle circle) {
        Entity owner = circle.getOwner();
        ManasSkillInstance instance = circle.getSkill();
        // Without an owner or a skill instance, no suppression key can be built, so nothing is
        // recorded and no children are discarded.
        if (owner == null || instance == null) {
            return;
        }
        UUID id = circle.getUUID();
        // Both maps get the same expiry: the current game time plus 20 ticks.
        long until = circle.level().getGameTime() + FORMULA_SUPPRESSION_TICKS;
        SUPPRESSED_FORMULAS.put(id, until);
        SUPPRESSED_RELEASES.put(new SuppressedRelease(owner.getUUID(), instance.getSkillId(), circle.position()), until);
        // Child projectiles already released by this circle within 48 blocks are discarded at
        // once; they are matched by their parent circle's UUID, not by distance alone.
        for (TensuraProjectile projectile : circle.level().getEntitiesOfClass(TensuraProjectile.class, circle.getBoundingBox().inflate(48.0), entity -> entity != circle)) {
            MagicCircle parent = projectile.getMagicCircle();
            if (parent != null && parent.getUUID().equals(id)) {
                projectile.discard();
            }
        }
    }

    public static void suppressReleasedProjectile(TensuraProjectile projectile) {
        if (projectile == null) {
            return;
        }
        MagicCircle parent = projectile.getMagicCircle();
        // Suppresses the parent circle as well, so further releases from the same formula are
        // caught by the UUID check.
        if (parent != null) {
            suppressFormula(parent);
        }
        Entity owner = projectile.getOwner();
        ManasSkillInstance instance = projectile.getSkill();
        // Records a release at the projectile's own position, which catches sibling projectiles
        // from the same owner and skill that have no parent circle.
        if (owner != null && instance != null) {
            SUPPRESSED_RELEASES.put(new SuppressedRelease(owner.getUUID(), instance.getSkillId(), projectile.position()), projectile.level().getGameTime() + FORMULA_SUPPRESSION_TICKS);
        }
    }

    public static void cancelSuppressedProjectile(TensuraProjectile projectile) {
        // Circles are never cancelled here, and the maps are only read on the server.
        if (projectile instanceof MagicCircle || projectile.level().isClientSide) {
            return;
        }
        long now = projectile.level().getGameTime();
        // Expired entries are pruned first. An entry whose expiry equals the current time is still
        // active, because only values strictly below now are removed.
        SUPPRESSED_FORMULAS.entrySet().removeIf(entry -> entry.getValue() < now);
        SUPPRESSED_RELEASES.entrySet().removeIf(entry -> entry.getValue() < now);
        MagicCircle parent = projectile.getMagicCircle();
        // A projectile whose parent circle is suppressed is always discarded, whatever its age.
        if (parent != null && SUPPRESSED_FORMULAS.containsKey(parent.getUUID())) {
            projectile.discard();
            return;
        }
        Entity owner = projectile.getOwner();
        ManasSkillInstance instance = projectile.getSkill();
        // Release matching applies only to projectiles at most 20 ticks old that have both an
        // owner and a skill; older ones were not part of the disassembled cast.
        if (owner == null || instance == null || projectile.tickCount > FORMULA_SUPPRESSION_TICKS) {
            return;
        }
        // Matches on owner UUID and skill id within 64 blocks, compared as a squared distance of
        // 4096. A projectile 50 blocks away gives 2500 and is discarded.
        for (SuppressedRelease release : SUPPRESSED_RELEASES.keySet()) {
            if (release.owner.equals(owner.getUUID())
                    && release.skill.equals(instance.getSkillId())
                    && release.origin.distanceToSqr(projectile.position()) <= 64.0 * 64.0) {
                projectile.discard();
                return;
            }
        }
    }

    /**
     * Performs the same expiry pruning as cancelSuppressedProjectile, for callers that have a game
     * time but no projectile.
     */
    public static void pruneTransientState(long now) {
        SUPPRESSED_FORMULAS.entrySet().removeIf(entry -> entry.getValue() < now);
        SUPPRESSED_RELEASES.entrySet().removeIf(entry -> entry.getValue() < now);
    }

    public static void onPlayerLogout(UUID userId) {
        // Dropping the queue on logout means unfinished pending creations are not finalised later.
        PENDING_CREATIONS.remove(userId);
    }

    protected static void techniqueCopy(ManasSkillInstance instance, LivingEntity user, boolean guaranteed) {
        // Laplace instances use cooldown slot 1; every other instance uses slot 0, the same index
        // as FORMULA_DISASSEMBLY_MODE.
        int cooldownMode = instance.getSkill() instanceof LaplaceSkill ? 1 : 0;
        // Only server players that hold skill storage can copy. These early returns apply no
        // cooldown, unlike the target and option failures below.
        if (instance.onCoolDown(cooldownMode) || !(user instanceof ServerPlayer serverPlayer) || !(user instanceof StorageHolder holder)) {
            return;
        }
        Skills ownSkills = holder.manasCore$getStorage(SkillStorage.getKey());
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(user, 20, false);
        if (target == null) {
            fail(user, "Technique Copy requires a living target.");
            applyCopyCooldown(instance, user, false);
            return;
        }
        if (!target.isAlive() || target instanceof Player targetPlayer && targetPlayer.getAbilities().invulnerable) {
            fail(user, "Technique Copy requires a valid living target.");
            applyCopyCooldown(instance, user, false);
            return;
        }
        // Candidates are the target's learned skills that pass the copy rules for this copier and
        // source and that the user does not already own.
        List<ManasSkillInstance> options = SkillAPI.getSkillsFrom(target).getLearnedSkills().stream()
                .filter(skill -> canTechniqueCopy(skill, guaranteed, instance.getSkill().getRegistryName().getPath(), target))
                .filter(skill -> ownSkills.getSkill(skill.getSkill()).isEmpty())
                .toList();
        if (options.isEmpty()) {
            fail(user, "Technique Copy found no copyable skill.");
            applyCopyCooldown(instance, user, false);
            return;
        }
        // The success chance is 1.0 for Laplace; 0.65 mastered or 0.45 otherwise for Originator;
        // and 1.0 mastered or 0.8 otherwise for any other instance. A chance of 1.0 skips the
        // roll.
        float fortune = instance.getSkill() instanceof LaplaceSkill ? 1.0f :
                instance.getSkill() instanceof OriginatorSkill ? (instance.isMastered(user) ? 0.65f : 0.45f) :
                        instance.isMastered(user) ? 1.0f : 0.8f;
        if (fortune < 1.0f && !FortuneChanceService.roll(user, fortune, 0.95d)) {
            fail(user, "Technique Copy failed to reproduce the target's technique.");
            applyCopyCooldown(instance, user, false);
            return;
        }
        // Picks one candidate uniformly at random.
        ManasSkillInstance picked = options.get(user.getRandom().nextInt(options.size()));
        Changeable<ManasSkill> skill = Changeable.of(picked.getSkill());
        // The plunder event may replace the skill through the Changeable or cancel the copy, which
        // is reported by isFalse.
        boolean cancelled = TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(target, user, false, skill).isFalse();
        ManasSkill plundered = skill.get();
        // The skill returned by the event is checked again: it must not be null or already owned,
        // must pass the copy rules, and the copied grant must report a change. Any failure here
        // uses the shorter failure cooldown.
        if (cancelled || plundered == null || ownSkills.getSkill(plundered).isPresent()
                || !canTechniqueCopy(plundered.createDefaultInstance(), guaranteed, instance.getSkill().getRegistryName().getPath(), target)
                || !SkillGrantService.grantCopied(ownSkills, user, plundered, false, true, instance.getSkill().getRegistryName().getPath(), target).changed()) {
            fail(user, "Technique Copy could not acquire " + picked.getSkill().getName().getString() + ".");
            applyCopyCooldown(instance, user, false);
            return;
        }
        instance.addMasteryPoint(user);
        ownSkills.getSkill(plundered).ifPresent(copiedInstance -> {
            // Laplace, or a mastered instance that is not an OriginatorSkill, sets the copy to
            // full mastery. A non-Originator instance that is not mastered raises it to at least a
            // quarter of its max, so max 100 and mastery 10 become 25. OriginatorSkill copies keep
            // the mastery they were granted with.
            if (instance.getSkill() instanceof LaplaceSkill || !(instance.getSkill() instanceof OriginatorSkill) && instance.isMastered(user)) {
                copiedInstance.setMastery(copiedInstance.getMaxMastery());
            } else if (!(instance.getSkill() instanceof OriginatorSkill)) {
                copiedInstance.setMastery(Math.max(copiedInstance.getMastery(), copiedInstance.getMaxMastery() * 0.25d));
            }
            copiedInstance.markDirty();
        });
        ownSkills.markDirty();
        // OriginatorSkill copies are tagged with ORIGINATOR_COPIED_TECHNIQUE and count toward the
        // originator progress key.
        if (instance.getSkill() instanceof OriginatorSkill) {
            ownSkills.getSkill(plundered).ifPresent(copiedInstance -> {
                copiedInstance.getOrCreateTag().putBoolean(ORIGINATOR_COPIED_TECHNIQUE, true);
                copiedInstance.markDirty();
            });
            com.misaria.shared.persistence.MisariaPlayerData.addProgress(serverPlayer, "originator_copied");
        }
        success(user, "Technique Copy acquired " + plundered.getName().getString() + ".");
        applyCopyCooldown(instance, user, true);
    }

    protected static boolean canTechniqueCopy(ManasSkillInstance skill, boolean allowUltimate) {
        // Without a copier name or a source entity, CopyRulesConfig decides on the skill alone.
        return canTechniqueCopy(skill, allowUltimate, null, null);
    }

    protected static boolean canTechniqueCopy(ManasSkillInstance skill, boolean allowUltimate, String copier, LivingEntity source) {
        // Rules are checked in order: config rules first, then instance-level exclusions, then
        // skill class, then skill type. ResistSkill passes before the type check, so resist skills
        // can be copied whatever their type.
        if (!CopyRulesConfig.canCopy(skill.getSkill(), copier, source)) {
            return false;
        }
        // Temporary skills, negative mastery, the no-plundering tag and uniques made through
        // creation are all refused.
        if (skill.isTemporarySkill() || skill.getMastery() < 0.0 || skill.is(TensuraSkillTags.NO_PLUNDERING) || SkillGrantService.isCreatedUnique(skill)) {
            return false;
        }
        if (skill.getSkill() instanceof Battlewill || skill.getSkill() instanceof Magic) {
            return false;
        }
        if (skill.getSkill() instanceof ResistSkill) {
            return true;
        }
        ManasSkill base = skill.getSkill();
        if (!(base instanceof Skill tensuraSkill)) {
            return false;
        }
        // COMMON, EXTRA and INTRINSIC are always copyable and UNIQUE only when allowUltimate is
        // set; any other type, including ULTIMATE, is refused.
        return tensuraSkill.getType() == SkillType.COMMON
                || tensuraSkill.getType() == SkillType.EXTRA
                || tensuraSkill.getType() == SkillType.INTRINSIC
                || allowUltimate && tensuraSkill.getType() == SkillType.UNIQUE;
    }

    protected void openTechniqueCreation(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The pressed mode number is also used as the cooldown slot, so creation uses slot 1.
        if (!(entity instanceof ServerPlayer player) || instance.onCoolDown(mode)) {
            return;
        }
        List<ResourceLocation> ids = new ArrayList<>();
        boolean truth = instance.isMastered(player);
        for (ManasSkill skill : SkillAPI.getSkillRegistry()) {
            // Demonic Soul is offered only when this player could claim it under the exclusivity
            // rule, in addition to passing the creation policy.
            if (TechniqueCreationPolicy.canCreate(player, instance, skill, truth)
                    && (skill != MisariaSkills.DEMONIC_SOUL.get() || DemonicSoulExclusivity.canClaim(player))) {
                ids.add(skill.getRegistryName());
            }
        }
        // An empty list stops with a red message, and no menu or cooldown is set.
        if (ids.isEmpty()) {
            fail(entity, "Technique Creation found no uncreated abilities.");
            return;
        }
        openSkillCreationMenu(instance, player, mode, ids);
    }

    @Override
    public int getCreationCooldown(ManasSkillInstance instance, Player player) {
        // Uses the same ultimate tier as applyAntiMagic: 120 mastered or 180 otherwise for that
        // tier, and 240 or 300 for all others.
        boolean ultimate = instance.getSkill() instanceof LaplaceSkill || instance.getSkill() instanceof DemonGodSkill && !(instance.getSkill() instanceof DemonicSoulSkill);
        return ultimate
                ? instance.isMastered(player) ? 120 : 180
                : instance.isMastered(player) ? 240 : 300;
    }

    @Override
    public int getCreatedSkillTimer(ManasSkillInstance instance, Player player) {
        return -1;
    }

    @Override
    public void onGainingCreatingMastery(ManasSkillInstance instance, Player player) {
        // Each creation mastery gain adds one mastery point to this skill instance.
        instance.addMasteryPoint(player);
    }

    @Override
    public void onCreateAbility(ManasSkillInstance instance, Player player, ManasSkillInstance newInstance) {
        // The new instance is marked as handled before the grant below gives the skill to the
        // player.
        SkillGrantService.markNativeCreationHandled(newInstance);
        completePermanentCreation(player, newInstance, "created_techniques", "Technique Creation");
    }

    protected static void queuePermanentCreation(Player player, ManasSkillInstance newInstance, String progressKey, String label) {
        // Finishes the creation at once rather than queueing it, and drops the boolean result.
        completePermanentCreation(player, newInstance, progressKey, label);
    }

    protected static boolean completePermanentCreation(Player player, ManasSkillInstance newInstance, String progressKey, String label) {
        boolean demonicSoul = newInstance.getSkill() == MisariaSkills.DEMONIC_SOUL.get();
        // Demonic Soul is refused for non-server players and when the claim cannot be taken. In
        // that case nothing is granted and false is returned.
        if (demonicSoul && (!(player instanceof ServerPlayer serverPlayer) || !DemonicSoulExclusivity.claimDemonicSoul(serverPlayer))) {
            player.sendSystemMessage(Component.literal("Demonic Soul is already possessed by another player while trulyUnique is enabled.").withStyle(ChatFormatting.RED));
            return false;
        }
        SkillGrantService.Result result = SkillGrantService.grant(player, newInstance.getSkill(), false, true);
        // A grant that changes nothing returns false without marking, progress or message.
        if (!result.changed()) {
            if (demonicSoul && player instanceof ServerPlayer serverPlayer) {
                // Releases the Demonic Soul claim again, so a failed grant does not keep it held.
                DemonicSoulExclusivity.releaseDemonicSoulClaim(serverPlayer);
            }
            return false;
        }
        // Marks the player's stored instance as created and passes whether it is a UNIQUE-type
        // Skill.
        SkillAPI.getSkillsFrom(player).getSkill(newInstance.getSkill()).ifPresent(instance ->
                SkillGrantService.markCreated(instance, instance.getSkill() instanceof Skill skill && skill.getType() == SkillType.UNIQUE));
        com.misaria.shared.persistence.MisariaPlayerData.addProgress(player, progressKey);
        player.sendSystemMessage(Component.literal(label + " permanently created " + newInstance.getSkill().getName().getString() + ".").withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    public static void tickPendingCreations(net.minecraft.server.level.ServerPlayer player) {
        // Players without a queue return at once, so calling this every tick is cheap.
        List<PendingCreation> pending = PENDING_CREATIONS.get(player.getUUID());
        if (pending == null) {
            return;
        }
        long now = player.level().getGameTime();
        // An entry is finalised once the game time reaches readyAt. A ready entry is always
        // removed, even when the player no longer has the skill or its mastery is negative, in
        // which case nothing else is done.
        pending.removeIf(entry -> {
            if (now < entry.readyAt()) {
                return false;
            }
            SkillAPI.getSkillsFrom(player).getSkill(entry.skill()).ifPresent(instance -> {
                if (instance.getMastery() < 0.0) {
                    return;
                }
                // Clears the removal time and the stored old removal and mastery tags before
                // marking the skill created, progressing and messaging the player.
                instance.setRemoveTime(-1);
                instance.getOrCreateTag().remove("OldRemoval");
                instance.getOrCreateTag().remove("OldMastery");
                SkillGrantService.markCreated(instance, instance.getSkill() instanceof Skill skill && skill.getType() == SkillType.UNIQUE);
                com.misaria.shared.persistence.MisariaPlayerData.addProgress(player, entry.progressKey());
                player.sendSystemMessage(Component.literal(entry.label() + " permanently created " + instance.getSkill().getName().getString() + ".").withStyle(ChatFormatting.LIGHT_PURPLE));
            });
            return true;
        });
        // Removes the map key once the list is empty, so the map only holds players with
        // outstanding entries.
        if (pending.isEmpty()) {
            PENDING_CREATIONS.remove(player.getUUID());
        }
    }

    @Override
    public boolean isAutoRefiningAllowed() {
        return true;
    }

    @Override
    public boolean hasAutoCraftingTab() {
        return false;
    }

    @Override
    public int getSpatialStorageIdOffset() {
        // Offset 11 lines up with the storage layout used below: inputs in slots 11 to 18 and the
        // output in slot 19.
        return 11;
    }

    @Override
    public SpatialStorageContainer getSpatialStorage(ManasSkillInstance skill, HolderLookup.Provider provider) {
        // A 20-slot container with a 512-item limit, loaded from the skill's "SpatialStorage" list
        // of compound tags (tag type 10).
        SpatialStorageContainer storage = new SpatialStorageContainer(20, 512);
        storage.fromTag(skill.getOrCreateTag().getList("SpatialStorage", 10), provider);
        return storage;
    }

    @Override
    public boolean onRefining(ManasSkillInstance instance, RefiningMenu<?> menu, Level level, Player player, SimpleContainer input, ResultContainer output) {
        if (level.isClientSide || level.getServer() == null) {
            return false;
        }
        // Refining is server-only; without a matching recipe or with an empty result, nothing is
        // taken and false is returned.
        Optional<RecipeHolder<RefiningRecipe>> found = level.getServer().getRecipeManager().getRecipeFor(TensuraRecipes.REFINING_TYPE.get(), new RefiningRecipeInput(input), level);
        if (found.isEmpty()) {
            return false;
        }
        ItemStack assembled = found.get().value().assemble(new RefiningRecipeInput(input), level.registryAccess());
        if (assembled.isEmpty()) {
            return false;
        }
        // Every instance except OriginatorSkill doubles the recipe output. multiplyExact throws
        // rather than wrapping if the count overflows.
        int refineryMultiplier = instance.getSkill() instanceof OriginatorSkill ? 1 : 2;
        assembled.setCount(Math.multiplyExact(assembled.getCount(), refineryMultiplier));
        ItemStack existing = output.getItem(0);
        // The output slot must be empty or hold the same item with the same components, and the
        // merged total may not exceed 512. A recipe giving 3, doubled to 6, onto 510 existing
        // gives 516 and is rejected.
        if (!existing.isEmpty() && !ItemStack.isSameItemSameComponents(existing, assembled)) {
            return false;
        }
        int newCount = existing.getCount() + assembled.getCount();
        if (newCount > 512) {
            return false;
        }
        // A copy is written to the output slot before the recipe consumes its inputs, so inputs
        // are taken only after every check has passed.
        ItemStack merged = existing.isEmpty() ? assembled.copy() : existing.copy();
        merged.setCount(newCount);
        output.setItem(0, merged);
        found.get().value().takeItemsFrom(input);
        input.setChanged();
        menu.broadcastChanges();
        return true;
    }

    @Override
    public boolean onRefining(Level level, Player player, ManasSkillInstance instance, SpatialStorageContainer storage) {
        if (level.isClientSide || level.getServer() == null) {
            return false;
        }
        // Inputs are copied into a temporary 8-slot container, so the recipe is matched and
        // consumed there and storage slots are untouched if any check fails.
        SpatialStorageContainer temp = new SpatialStorageContainer(8, 512);
        for (int slot = 0; slot < 8; slot++) {
            temp.setItem(slot, storage.getItem(11 + slot).copy());
        }
        RefiningRecipeInput recipeInput = new RefiningRecipeInput(temp);
        Optional<RecipeHolder<RefiningRecipe>> found = level.getServer().getRecipeManager().getRecipeFor(TensuraRecipes.REFINING_TYPE.get(), recipeInput, level);
        if (found.isEmpty()) {
            return false;
        }
        RefiningRecipe recipe = found.get().value();
        ItemStack assembled = recipe.assemble(recipeInput, level.registryAccess());
        if (assembled.isEmpty()) {
            return false;
        }
        int refineryMultiplier = instance.getSkill() instanceof OriginatorSkill ? 1 : 2;
        assembled.setCount(Math.multiplyExact(assembled.getCount(), refineryMultiplier));
        // Slot 19 is the output and obeys the same matching and 512 cap as the menu path.
        ItemStack existing = storage.getItem(19);
        if (!existing.isEmpty() && !ItemStack.isSameItemSameComponents(existing, assembled)) {
            return false;
        }
        int newCount = existing.getCount() + assembled.getCount();
        if (newCount > 512) {
            return false;
        }
        // Consumes from the temporary container and then writes all eight slots back, including
        // those the recipe emptied.
        recipe.takeItemsFrom(temp);
        for (int slot = 0; slot < 8; slot++) {
            storage.setItem(11 + slot, temp.getItem(slot).copy());
        }
        ItemStack merged = existing.isEmpty() ? assembled.copy() : existing.copy();
        merged.setCount(newCount);
        storage.setItem(19, merged);
        storage.setChanged();
        // Saves the changed storage back for this skill instance and player.
        saveContainer(instance, player, storage);
        return true;
    }

    protected static void applyLaplaceFactor(LivingEntity entity) {
        LaplaceFactorHelper.initialize(entity);
    }

    protected static void applyManaEfficiency(LivingEntity entity, boolean enabled) {
        // Uses a default reduction of 0.5 under the MANA_EFFICIENCY id.
        applyManaEfficiency(entity, enabled, 0.5d);
    }

    protected static void applyManaEfficiency(LivingEntity entity, boolean enabled, double amount) {
        applyManaEfficiency(entity, MANA_EFFICIENCY, enabled, amount);
    }

    protected static void applyManaEfficiency(LivingEntity entity, ResourceLocation id, boolean enabled, double amount) {
        AttributeInstance attribute = entity.getAttribute(TensuraAttributes.MAGIC_COST_MULTIPLIER);
        if (attribute == null) {
            return;
        }
        if (enabled) {
            // The modifier adds the negated amount to the magic cost multiplier, so 0.5 becomes
            // -0.5. Replacing by id means enabling it twice does not stack.
            attribute.addOrReplacePermanentModifier(new AttributeModifier(id, -amount, AttributeModifier.Operation.ADD_VALUE));
        } else {
            // Disabling removes the modifier by id; entities without the attribute are left
            // unchanged.
            attribute.removeModifier(id);
        }
    }

    private static void applyFormulaCooldown(ManasSkillInstance instance, LivingEntity user, boolean success) {
        // With these constants the success and failure values are the same: 0 when mastered and 1
        // otherwise.
        int cooldown = instance.isMastered(user) ? FORMULA_COOLDOWN_MASTERED : FORMULA_COOLDOWN;
        instance.setCoolDown(success ? cooldown : Math.max(0, cooldown), FORMULA_DISASSEMBLY_MODE);
    }

    private static void applyCopyCooldown(ManasSkillInstance instance, LivingEntity user, boolean success) {
        // Base cooldowns are 20 or 30 for Laplace, 45 or 60 for OriginatorSkill and 30 or 45 for
        // any other instance, with the lower value used when mastered.
        int cooldown = instance.getSkill() instanceof LaplaceSkill
                ? instance.isMastered(user) ? 20 : 30
                : instance.getSkill() instanceof OriginatorSkill
                ? instance.isMastered(user) ? COPY_COOLDOWN_MASTERED : COPY_COOLDOWN
                : instance.isMastered(user) ? 30 : 45;
        int mode = instance.getSkill() instanceof LaplaceSkill ? 1 : 0;
        // A failure uses a quarter of the base with a floor of 5, using integer division.
        // Unmastered Originator: 60 / 4 = 15. Mastered Laplace: 20 / 4 = 5. Mastered other: 30 / 4
        // = 7.
        instance.setCoolDown(success ? cooldown : Math.max(5, cooldown / 4), mode);
    }

    /**
     * Sends an aqua chat message with the cast sound and enchant particles around the user.
     */
    protected static void success(LivingEntity user, String message) {
        user.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.AQUA));
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), net.minecraft.sounds.SoundSource.PLAYERS, 0.9f, 1.1f);
        io.github.manasmods.tensura.particle.TensuraParticleHelper.addServerParticlesAroundSelf(user, net.minecraft.core.particles.ParticleTypes.ENCHANT);
    }

    /**
     * Sends a red message and then the same failure sound as silentFail.
     */
    protected static void fail(LivingEntity user, String message) {
        user.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        silentFail(user);
    }

    /**
     * Plays only the cast-fail sound at the user's position, with no chat message.
     */
    protected static void silentFail(LivingEntity user) {
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(), TensuraSoundEvents.GENERIC_CAST_FAIL.get(), net.minecraft.sounds.SoundSource.PLAYERS, 0.75f, 0.8f);
    }

    /**
     * readyAt is a game time, compared with the level's current time in tickPendingCreations.
     */
    private record PendingCreation(long readyAt, ManasSkill skill, String progressKey, String label) {
    }

    /**
     * Used as a map key, so two releases match only when owner, skill id and origin are all equal.
     */
    private record SuppressedRelease(UUID owner, ResourceLocation skill, Vec3 origin) {
    }
}
