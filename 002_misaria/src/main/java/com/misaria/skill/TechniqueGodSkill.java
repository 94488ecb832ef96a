/*
 * Implements an ultimate skill with three key-press modes: copying a skill from a targeted entity,
 * opening a creation menu built from the skill registry, and opening a refining menu. It also
 * holds static helpers that subclass carriers reuse, above all Formula Disassembly, which destroys
 * magic circles and projectiles or strips effects, and Technique Copy. Suppressed circles and
 * releases are kept in static maps keyed to an expiry game time. The suppress methods write those
 * entries, cancelSuppressedProjectile reads them to discard new projectiles, and both it and
 * pruneTransientState drop expired ones. Chances, mastery grants and cooldowns change depending on
 * whether the carrier is a LaplaceSkill, OriginatorSkill or DemonGodSkill.
 */
package com.misaria.skill;

import com.misaria.config.MisariaConfig;
import com.misaria.data.MisariaPlayerData;
import com.misaria.effect.AntiRegenerationEffect;
import com.misaria.registry.MisariaMobEffects;
import com.misaria.registry.MisariaSkills;
import com.misaria.util.DemonicSoulExclusivity;
import com.misaria.util.SkillGrantService;
import com.misaria.util.TechniqueCreationPolicy;
import com.misaria.util.MisariaAllyHelper;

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
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.effect.EffectStorage;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class TechniqueGodSkill extends Skill implements IAbilityCreator, IRefining<TechniqueGodSkill> {
    /**
     * Indices of this skill's own modes, matching the three modes reported by getModes and the ids
     * returned by getModeId.
     */
    private static final int TECHNIQUE_GOD_COPY_MODE = 0;
    private static final int TECHNIQUE_GOD_CREATION_MODE = 1;
    private static final int TECHNIQUE_GOD_REFINERY_MODE = 2;
    /**
     * Cooldown slot indices used by the static helpers; a LaplaceSkill carrier keeps its Technique
     * Copy cooldown in slot 1 instead of slot 0.
     */
    protected static final int FORMULA_DISASSEMBLY_MODE = 0;
    protected static final int TECHNIQUE_COPY_MODE = 1;
    /**
     * Cooldown values passed to setCoolDown; a mastered carrier gets the MASTERED variant.
     */
    private static final int FORMULA_COOLDOWN = 1;
    private static final int FORMULA_COOLDOWN_MASTERED = 0;
    private static final int COPY_COOLDOWN = 60;
    private static final int COPY_COOLDOWN_MASTERED = 45;
    private static final int FORMULA_SUPPRESSION_TICKS = 20;
    /**
     * Magic circle UUID mapped to the game time after which its suppression lapses.
     */
    private static final Map<UUID, Long> SUPPRESSED_FORMULAS = new ConcurrentHashMap<>();
    /**
     * Suppressed release key (owner, skill id, origin) mapped to its expiry game time, so repeat
     * releases of the same spell near that spot can be cancelled.
     */
    private static final Map<SuppressedRelease, Long> SUPPRESSED_RELEASES = new ConcurrentHashMap<>();
    /**
     * Per-player queue of creations that become permanent once their readyAt time is reached; the
     * entry is dropped when emptied or on logout.
     */
    private static final Map<UUID, List<PendingCreation>> PENDING_CREATIONS = new ConcurrentHashMap<>();
    /**
     * Tag key written onto skills obtained through an Originator carrier's Technique Copy.
     */
    public static final String ORIGINATOR_COPIED_TECHNIQUE = "misaria_originator_copied_technique";
    /**
     * Modifier id used by the two-argument mana efficiency overloads, so enabling and disabling
     * act on the same modifier.
     */
    protected static final ResourceLocation MANA_EFFICIENCY = ResourceLocation.fromNamespaceAndPath("misaria", "originator_mana_efficiency");

    /**
     * The public constructor makes the ULTIMATE version; subclasses use the protected constructor
     * to pick another type. Protection hooks are registered on every construction.
     */
    public TechniqueGodSkill() {
        this(SkillType.ULTIMATE);
    }

    protected TechniqueGodSkill(SkillType type) {
        super(type);
        SkillGrantService.registerProtectionHooks();
    }

    public int getMaxMastery() {
        return 100;
    }

    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    /**
     * Wraps around the mode count with floorMod: from mode 0 in reverse, -1 mod 3 gives 2; from
     * mode 2 forward, 3 mod 3 gives 0.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int current, boolean reverse) {
        return Math.floorMod(current + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Any unknown mode falls back to the copy id, which agrees with mode 0 being copy in
        // onPressed.
        return switch (mode) {
            case TECHNIQUE_GOD_CREATION_MODE -> "technique_god." + "technique_creation";
            case TECHNIQUE_GOD_REFINERY_MODE -> "technique_god." + "refinery";
            default -> "technique_god." + "technique_copy";
        };
    }

    //Apply skill icon resource
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("misaria", "textures/skill/ultimate/technique_god.png");
    }

    /**
     * The skill is never toggled, but canTick returning true lets onTick run while it is held.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * Starts the Laplace factor state as soon as the skill is learned; onTick and onPlayerTick
     * keep it maintained afterward.
     */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        applyLaplaceFactor(entity);
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
    }

    /**
     * Maintains the Laplace factor each tick, then for players runs refining steps up to 2 times
     * per tick for an OriginatorSkill and 4 times otherwise. The loop stops at the first step that
     * reports no progress.
     */
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        LaplaceFactorHelper.maintain(entity);
        if (entity instanceof Player player) {
            int ticks = (instance.getSkill() instanceof OriginatorSkill) ? 2 : 4;
            for (int i = 0; i < ticks; ++i) {
                if (!this.onRefiningTick(instance, player)) {
                    break;
                }
            }
        }
    }

    /**
     * Static entry for player ticks, so the factor is maintained even when no skill instance is
     * being ticked.
     */
    public static void onPlayerTick(ServerPlayer player) {
        LaplaceFactorHelper.maintain(player);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
    }

    /**
     * Runs only on the server. Technique Copy allows unique skills only once this instance is
     * mastered.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide) {
            return;
        }
        if (mode == TECHNIQUE_GOD_COPY_MODE) {
            techniqueCopy(instance, entity, instance.isMastered(entity));
        } else if (mode == TECHNIQUE_GOD_CREATION_MODE) {
            this.openTechniqueCreation(instance, entity, mode);
        } else if (mode == TECHNIQUE_GOD_REFINERY_MODE) {
            this.openRefiningMenu(entity, instance);
        }
    }

    /**
     * Tries targets in priority order within 20 blocks: a magic circle, then a released
     * projectile, then a living entity or, while sneaking, the user. The cooldown is checked only
     * after a target is found, so looking at nothing opens the refining menu without using the
     * cooldown.
     */
    protected static void formulaDisassembly(ManasSkillInstance instance, LivingEntity user) {
        MagicCircle circle = ObjectSelectionHelper.getTargetingEntity(MagicCircle.class, user, 20.0, 1.0, false, false, false);
        if (circle != null) {
            if (instance.onCoolDown(FORMULA_DISASSEMBLY_MODE)) {
                return;
            }
            // Protected owners stop the attempt with only a fail sound; no cooldown or mastery is
            // applied.
            LivingEntity formulaOwner = circle.getOwner() instanceof LivingEntity owner ? owner : null;
            if (formulaOwner != null && MisariaAllyHelper.isProtected(user, formulaOwner)) {
                silentFail(user);
                return;
            }
            // The position is saved before the circle is discarded, and suppressFormula runs first
            // because it reads the circle's owner, skill, UUID and level.
            double x = circle.getX();
            double y = circle.getY();
            double z = circle.getZ();
            suppressFormula(circle);
            circle.discard();
            // Explosion with interaction NONE gives the blast effect without breaking blocks; the
            // owner then takes a fixed 8 damage charged to the user.
            user.level().explode(null, x, y, z, 2.0f, Level.ExplosionInteraction.NONE);
            if (formulaOwner != null) {
                formulaOwner.hurt(TensuraDamageTypes.getEntityDamageSource(user.level(), TensuraDamageTypes.MAGIC_GENERIC, user), 8.0f);
            }
            success(user, "Formula Disassembly destroyed the active magic formula and its release.");
            // Demonic disassembly progress counts only when the carrier is a DemonGodSkill or a
            // subclass of it.
            if (user instanceof Player player && instance.getSkill() instanceof DemonGodSkill) {
                MisariaPlayerData.addProgress(player, "demonic_disassembled");
            }
            instance.addMasteryPoint(user);
            applyFormulaCooldown(instance, user, true);
            return;
        }
        // Magic circles are excluded because the branch above already handles them. Unlike the
        // circle path, this one makes no explosion and sends no success message.
        TensuraProjectile released = ObjectSelectionHelper.getTargetingEntity(TensuraProjectile.class, user, 20.0, 0.8, false, false, false);
        if (released != null && !(released instanceof MagicCircle)) {
            if (instance.onCoolDown(FORMULA_DISASSEMBLY_MODE)) {
                return;
            }
            LivingEntity formulaOwner = released.getOwner() instanceof LivingEntity owner ? owner : null;
            if (formulaOwner != null && MisariaAllyHelper.isProtected(user, formulaOwner)) {
                silentFail(user);
                return;
            }
            suppressReleasedProjectile(released);
            released.discard();
            if (formulaOwner != null) {
                formulaOwner.hurt(TensuraDamageTypes.getEntityDamageSource(user.level(), TensuraDamageTypes.MAGIC_GENERIC, user), 8.0f);
            }
            if (user instanceof Player player && instance.getSkill() instanceof DemonGodSkill) {
                MisariaPlayerData.addProgress(player, "demonic_disassembled");
            }
            instance.addMasteryPoint(user);
            applyFormulaCooldown(instance, user, true);
            return;
        }
        // Sneaking switches to cleansing the user's own harmful effects; otherwise the entity
        // being looked at is targeted.
        boolean removeNegative = user.isShiftKeyDown();
        LivingEntity lookedAt = removeNegative ? null : ObjectSelectionHelper.getTargetingEntity(user, 20.0, false);
        // With no target and no sneak, the carrier's refining menu opens if it implements
        // IRefining, and no cooldown is set.
        if (!removeNegative && lookedAt == null) {
            if (instance.getSkill() instanceof IRefining<?> refining) {
                refining.openRefiningMenu(user, instance);
            }
            return;
        }
        if (instance.onCoolDown(FORMULA_DISASSEMBLY_MODE)) {
            return;
        }
        // Targeting oneself without sneaking is rejected before any effects are touched.
        if (!removeNegative && lookedAt == user) {
            silentFail(user);
            return;
        }
        LivingEntity target = removeNegative ? user : lookedAt;
        if (!removeNegative && MisariaAllyHelper.isProtected(user, target)) {
            silentFail(user);
            return;
        }
        // The count adds up every removed item: for example, a target with two beneficial effects
        // and one owned barrier gives 3.
        int removed = removeNegative ? removeNegativeEffects(target) : removePositiveDefences(target);
        // The anti-magic seal is applied to a non-self target even when nothing was stripped.
        if (!removeNegative) {
            applyAntiMagic(instance, user, target);
        }
        // Only a self-cleanse that removes nothing counts as a failure. Stripping zero defences
        // from a target still earns mastery and plays the cast feedback, because the seal was
        // applied.
        if (removed <= 0 && removeNegative) {
            silentFail(user);
            applyFormulaCooldown(instance, user, false);
        } else {
            instance.addMasteryPoint(user);
            if (removeNegative) {
                success(user, "Formula Disassembly removed " + removed + " negative effect" + (removed == 1 ? "." : "s."));
            } else if (removed > 0) {
                success(user, "Formula Disassembly removed " + removed + " positive formula" + (removed == 1 ? "." : "s."));
            } else {
                user.level().playSound(null, user.getX(), user.getY(), user.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 0.9f, 1.1f);
                TensuraParticleHelper.addServerParticlesAroundSelf(user, ParticleTypes.ENCHANT);
            }
            applyFormulaCooldown(instance, user, true);
        }
    }

    /**
     * Collects harmful effects into a list first, then removes them, so the active-effect
     * collection is not changed while it is being streamed. Anti-regeneration is never removed,
     * and anti-magic is kept while anti-regeneration is active, so a seal from applyAntiMagic
     * survives a cleanse. Cleared severance and removed cooked HP each add one to the count.
     */
    private static int removeNegativeEffects(LivingEntity target) {
        List<Holder<MobEffect>> effects = target.getActiveEffects().stream().filter(effect -> effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL).filter(effect -> effect.getEffect().value() != MisariaMobEffects.ANTI_REGENERATION.get()).filter(effect -> !AntiRegenerationEffect.isActive(target) || effect.getEffect().value() != TensuraMobEffects.getReference(TensuraMobEffects.ANTI_MAGIC).value()).map(MobEffectInstance::getEffect).toList();
        effects.forEach(target::removeEffect);
        int removed = effects.size();
        if (EffectStorage.clearSeverance(target)) {
            ++removed;
        }
        if (CookSkill.removeCookedHP(target)) {
            ++removed;
        }
        return removed;
    }

    /**
     * Strips every beneficial effect, discards barriers owned by the target within 32 blocks of
     * its bounding box, and toggles off defensive learned skills. Each stripped item adds one to
     * the returned count.
     */
    private static int removePositiveDefences(LivingEntity target) {
        List<Holder<MobEffect>> effects = target.getActiveEffects().stream().filter(effect -> effect.getEffect().value().getCategory() == MobEffectCategory.BENEFICIAL).map(MobEffectInstance::getEffect).toList();
        effects.forEach(target::removeEffect);
        int removed = effects.size();
        for (BarrierEntity barrier : target.level().getEntitiesOfClass(BarrierEntity.class, target.getBoundingBox().inflate(32.0), nearby -> nearby.getOwner() == target)) {
            barrier.discard();
            ++removed;
        }
        if (target instanceof StorageHolder holder) {
            Skills skills = (Skills) holder.manasCore$getStorage(SkillStorage.getKey());
            for (ManasSkillInstance learned : skills.getLearnedSkills()) {
                String path = learned.getSkillId().getPath();
                // Defensive skills are picked by substring match on the skill id path, and only
                // those currently toggled on are counted.
                if (!learned.isToggled() || !(path.contains("barrier") || path.contains("wind_protection") || path.contains("wind_wall") || path.contains("multilayer"))) continue;
                learned.onToggleOff(target);
                learned.setToggled(false);
                learned.markDirty();
                ++removed;
            }
        }
        return removed;
    }

    /**
     * Ultimate carriers are LaplaceSkill or DemonGodSkill, but not DemonicSoulSkill. Configured
     * seconds become ticks at 20 per second, so 10 seconds gives 200 ticks for both
     * anti-regeneration and anti-magic.
     */
    private static void applyAntiMagic(ManasSkillInstance instance, LivingEntity user, LivingEntity target) {
        boolean ultimate = instance.getSkill() instanceof LaplaceSkill || instance.getSkill() instanceof DemonGodSkill && !(instance.getSkill() instanceof DemonicSoulSkill);
        int seconds = ultimate ? (instance.isMastered(user) ? MisariaConfig.VALUES.ultimateFormulaSealSecondsMastered.get() : MisariaConfig.VALUES.ultimateFormulaSealSeconds.get()) : (instance.isMastered(user) ? MisariaConfig.VALUES.formulaSealSecondsMastered.get() : MisariaConfig.VALUES.formulaSealSeconds.get());
        target.addEffect(new MobEffectInstance(MisariaMobEffects.ANTI_REGENERATION, seconds * 20, 0, false, true, true), user);
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_MAGIC), seconds * 20, 0, false, true, true), user);
    }

    /**
     * Does nothing without both an owner and a skill. Otherwise it records the circle and its
     * release for 20 game ticks and discards projectiles within 48 blocks whose parent circle is
     * this one.
     */
    public static void suppressFormula(MagicCircle circle) {
        Entity owner = circle.getOwner();
        ManasSkillInstance skill = circle.getSkill();
        if (owner == null || skill == null) {
            return;
        }
        UUID circleId = circle.getUUID();
        long expiry = circle.level().getGameTime() + 20L;
        SUPPRESSED_FORMULAS.put(circleId, expiry);
        SUPPRESSED_RELEASES.put(new SuppressedRelease(owner.getUUID(), skill.getSkillId(), circle.position()), expiry);
        for (TensuraProjectile projectile : circle.level().getEntitiesOfClass(TensuraProjectile.class, circle.getBoundingBox().inflate(48.0), candidate -> candidate != circle)) {
            MagicCircle parent = projectile.getMagicCircle();
            if (parent != null && parent.getUUID().equals(circleId)) {
                projectile.discard();
            }
        }
    }

    /**
     * Suppresses the parent circle, if any, and also records this projectile's own release point,
     * so the same owner and skill are blocked even when the projectile has no circle.
     */
    public static void suppressReleasedProjectile(TensuraProjectile projectile) {
        if (projectile == null) {
            return;
        }
        MagicCircle parent = projectile.getMagicCircle();
        if (parent != null) {
            suppressFormula(parent);
        }
        Entity owner = projectile.getOwner();
        ManasSkillInstance skill = projectile.getSkill();
        if (owner != null && skill != null) {
            SUPPRESSED_RELEASES.put(new SuppressedRelease(owner.getUUID(), skill.getSkillId(), projectile.position()), projectile.level().getGameTime() + 20L);
        }
    }

    /**
     * Ignores circles and the client side. Expired entries are pruned first; an entry stays valid
     * through its expiry tick, since only values below now are removed.
     */
    public static void cancelSuppressedProjectile(TensuraProjectile projectile) {
        if (projectile instanceof MagicCircle || projectile.level().isClientSide) {
            return;
        }
        long now = projectile.level().getGameTime();
        SUPPRESSED_FORMULAS.entrySet().removeIf(entry -> entry.getValue() < now);
        SUPPRESSED_RELEASES.entrySet().removeIf(entry -> entry.getValue() < now);
        MagicCircle parent = projectile.getMagicCircle();
        // A projectile whose parent circle is still suppressed is discarded no matter its age.
        if (parent != null && SUPPRESSED_FORMULAS.containsKey(parent.getUUID())) {
            projectile.discard();
            return;
        }
        Entity owner = projectile.getOwner();
        ManasSkillInstance skill = projectile.getSkill();
        // Release matching applies only to projectiles at most 20 ticks old, so older projectiles
        // in flight are left alone.
        if (owner == null || skill == null || projectile.tickCount > 20) {
            return;
        }
        for (SuppressedRelease release : SUPPRESSED_RELEASES.keySet()) {
            // 4096 is 64 squared: a projectile counts as a repeat of a suppressed release when
            // owner and skill id match and it is within 64 blocks of the recorded origin.
            if (!release.owner.equals(owner.getUUID()) || !release.skill.equals(skill.getSkillId()) || !(release.origin.distanceToSqr(projectile.position()) <= 4096.0)) continue;
            projectile.discard();
            return;
        }
    }

    /**
     * Uses the same expiry rule as cancelSuppressedProjectile, removing entries whose expiry is
     * before the given game time.
     */
    public static void pruneTransientState(long gameTime) {
        SUPPRESSED_FORMULAS.entrySet().removeIf(entry -> entry.getValue() < gameTime);
        SUPPRESSED_RELEASES.entrySet().removeIf(entry -> entry.getValue() < gameTime);
    }

    /**
     * Drops the player's queued creations so they are never completed after the player leaves.
     */
    public static void onPlayerLogout(UUID playerId) {
        PENDING_CREATIONS.remove(playerId);
    }

    protected static void techniqueCopy(ManasSkillInstance carrier, LivingEntity user, boolean allowUnique) {
        // Laplace carries Technique Copy on its second mode slot
        int copyMode = (carrier.getSkill() instanceof LaplaceSkill) ? TECHNIQUE_COPY_MODE : TECHNIQUE_GOD_COPY_MODE;
        if (carrier.onCoolDown(copyMode)) {
            return;
        }
        // Copying needs a server player whose skill storage can be read; other users return
        // without any cooldown.
        if (!(user instanceof ServerPlayer player) || !(user instanceof StorageHolder holder)) {
            return;
        }
        Skills userSkills = (Skills) holder.manasCore$getStorage(SkillStorage.getKey());
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(user, 20.0, false);
        if (target == null) {
            fail(user, "Technique Copy requires a living target.");
            applyCopyCooldown(carrier, user, false);
            return;
        }
        // A dead target skips this branch and falls through to the final failure with a short
        // cooldown.
        if (target.isAlive()) {
            if (target instanceof Player targetPlayer && targetPlayer.getAbilities().invulnerable) {
                fail(user, "Technique Copy requires a valid living target.");
                applyCopyCooldown(carrier, user, false);
                return;
            }
            // Candidates must pass canTechniqueCopy and must not already be held by the user.
            List<ManasSkillInstance> candidates = SkillAPI.getSkillsFrom(target).getLearnedSkills().stream().filter(candidate -> canTechniqueCopy(candidate, allowUnique)).filter(candidate -> userSkills.getSkill(candidate.getSkill()).isEmpty()).toList();
            if (candidates.isEmpty()) {
                fail(user, "Technique Copy found no copyable skill.");
                applyCopyCooldown(carrier, user, false);
                return;
            }
            // nextFloat returns values in [0, 1), so a chance of 1.0 always succeeds. An
            // unmastered plain carrier at 0.8 fails about one try in five; Originator carriers use
            // 0.45, or 0.65 once mastered.
            float chance = (carrier.getSkill() instanceof LaplaceSkill) ? 1.0f : (carrier.getSkill() instanceof OriginatorSkill ? (carrier.isMastered(user) ? 0.65f : 0.45f) : (carrier.isMastered(user) ? 1.0f : 0.8f));
            if (user.getRandom().nextFloat() >= chance) {
                fail(user, "Technique Copy failed to reproduce the target's technique.");
                applyCopyCooldown(carrier, user, false);
                return;
            }
            ManasSkillInstance chosen = candidates.get(user.getRandom().nextInt(candidates.size()));
            // The plunder event may replace or clear the chosen skill through the Changeable, or
            // reject the copy outright.
            Changeable<ManasSkill> changed = Changeable.of(chosen.getSkill());
            boolean rejected = TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(target, user, false, changed).isFalse();
            ManasSkill changedSkill = changed.get();
            // The possibly replaced skill is checked again for ownership and copy rules before
            // granting, and a failed forced grant also counts as failure.
            if (rejected || changedSkill == null || userSkills.getSkill(changedSkill).isPresent() || !canTechniqueCopy(changedSkill.createDefaultInstance(), allowUnique) || !DragonKingSkill.forceGrantSkill(userSkills, user, changedSkill)) {
                fail(user, "Technique Copy could not acquire " + chosen.getSkill().getName().getString() + ".");
                applyCopyCooldown(carrier, user, false);
                return;
            }
            carrier.addMasteryPoint(user);
            // Mastery of the copy: Laplace always sets full; Originator leaves it unchanged; an
            // unmastered plain carrier raises it to at least a quarter of max, so 100 gives 25; a
            // mastered plain carrier sets full.
            userSkills.getSkill(changedSkill).ifPresent(copied -> {
                if (carrier.getSkill() instanceof LaplaceSkill) {
                    copied.setMastery(copied.getMaxMastery());
                } else if (carrier.getSkill() instanceof OriginatorSkill || !carrier.isMastered(user)) {
                    if (!(carrier.getSkill() instanceof OriginatorSkill)) {
                        copied.setMastery(Math.max(copied.getMastery(), copied.getMaxMastery() * 0.25));
                    }
                } else {
                    copied.setMastery(copied.getMaxMastery());
                }
                copied.markDirty();
            });
            userSkills.markDirty();
            // Originator copies are tagged so they can be told apart later, and they add
            // originator progress.
            if (carrier.getSkill() instanceof OriginatorSkill) {
                userSkills.getSkill(changedSkill).ifPresent(copied -> {
                    copied.getOrCreateTag().putBoolean(ORIGINATOR_COPIED_TECHNIQUE, true);
                    copied.markDirty();
                });
                MisariaPlayerData.addProgress(player, "originator_copied");
            }
            success(user, "Technique Copy acquired " + changedSkill.getName().getString() + ".");
            applyCopyCooldown(carrier, user, true);
            return;
        }
        fail(user, "Technique Copy requires a valid living target.");
        applyCopyCooldown(carrier, user, false);
    }

    /**
     * Rejects temporary, negative-mastery, unplunderable and created-unique skills, as well as all
     * battlewill and magic. Resist skills are always allowed; other skills must be common, extra
     * or intrinsic, or unique only when allowUnique is set.
     */
    protected static boolean canTechniqueCopy(ManasSkillInstance candidate, boolean allowUnique) {
        if (candidate.isTemporarySkill() || candidate.getMastery() < 0.0 || candidate.is(TensuraSkillTags.NO_PLUNDERING) || SkillGrantService.isCreatedUnique(candidate)) {
            return false;
        }
        if (candidate.getSkill() instanceof Battlewill || candidate.getSkill() instanceof Magic) {
            return false;
        }
        if (candidate.getSkill() instanceof ResistSkill) {
            return true;
        }
        if (candidate.getSkill() instanceof Skill skill) {
            return skill.getType() == SkillType.COMMON || skill.getType() == SkillType.EXTRA || skill.getType() == SkillType.INTRINSIC || (allowUnique && skill.getType() == SkillType.UNIQUE);
        }
        return false;
    }

    /**
     * Lists registry names of every skill the creation policy allows. Unique choices open only
     * once the instance is mastered, and Demonic Soul is left out unless the player can claim it.
     */
    protected void openTechniqueCreation(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (!(entity instanceof ServerPlayer player) || instance.onCoolDown(mode)) {
            return;
        }
        List<ResourceLocation> choices = new ArrayList<>();
        boolean allowUnique = instance.isMastered(player);
        for (ManasSkill candidate : SkillAPI.getSkillRegistry()) {
            if (!TechniqueCreationPolicy.canCreate(player, instance, candidate, allowUnique) || candidate == MisariaSkills.DEMONIC_SOUL.get() && !DemonicSoulExclusivity.canClaim(player)) {
                continue;
            }
            choices.add(candidate.getRegistryName());
        }
        if (choices.isEmpty()) {
            fail(entity, "Technique Creation found no uncreated abilities.");
            return;
        }
        this.openSkillCreationMenu(instance, player, mode, choices);
    }

    /**
     * Ultimate carriers use 120 mastered or 180 otherwise; all others use 240 mastered or 300
     * otherwise.
     */
    public int getCreationCooldown(ManasSkillInstance instance, Player player) {
        boolean ultimate = instance.getSkill() instanceof LaplaceSkill || instance.getSkill() instanceof DemonGodSkill && !(instance.getSkill() instanceof DemonicSoulSkill);
        return ultimate ? (instance.isMastered(player) ? 120 : 180) : (instance.isMastered(player) ? 240 : 300);
    }

    public int getCreatedSkillTimer(ManasSkillInstance instance, Player player) {
        return -1;
    }

    public void onGainingCreatingMastery(ManasSkillInstance instance, Player player) {
        instance.addMasteryPoint(player);
    }

    /**
     * Marks the selection as handled by the native creation flow before granting it permanently
     * through the shared path.
     */
    public void onCreateAbility(ManasSkillInstance instance, Player player, ManasSkillInstance selected) {
        SkillGrantService.markNativeCreationHandled(selected);
        completePermanentCreation(player, selected, "created_techniques", "Technique Creation");
    }

    /**
     * Finishes the creation at once through completePermanentCreation rather than adding it to the
     * pending queue.
     */
    protected static void queuePermanentCreation(Player player, ManasSkillInstance selected, String progressKey, String label) {
        completePermanentCreation(player, selected, progressKey, label);
    }

    /**
     * Demonic Soul must be claimed before granting, and the claim is released if the grant changes
     * nothing. Returns true only when the skill was newly granted, after marking it created
     * (unique flag by type), adding progress and messaging the player.
     */
    protected static boolean completePermanentCreation(Player player, ManasSkillInstance selected, String progressKey, String label) {
        boolean demonicSoul = selected.getSkill() == MisariaSkills.DEMONIC_SOUL.get();
        if (demonicSoul && (!(player instanceof ServerPlayer serverPlayer)
            || !DemonicSoulExclusivity.claimDemonicSoul(serverPlayer))) {
            player.sendSystemMessage(Component.literal("Demonic Soul is already possessed by another player while trulyUnique is enabled.").withStyle(ChatFormatting.RED));
            return false;
        }
        SkillGrantService.Result result = SkillGrantService.grant(player, selected.getSkill(), false, true);
        if (!result.changed()) {
            if (demonicSoul && player instanceof ServerPlayer serverPlayer) {
                DemonicSoulExclusivity.releaseDemonicSoulClaim(serverPlayer);
            }
            return false;
        }
        SkillAPI.getSkillsFrom(player).getSkill(selected.getSkill()).ifPresent(learned -> {
            ManasSkill manasSkill = learned.getSkill();
            boolean unique = manasSkill instanceof Skill skill && skill.getType() == SkillType.UNIQUE;
            SkillGrantService.markCreated(learned, unique);
        });
        MisariaPlayerData.addProgress(player, progressKey);
        player.sendSystemMessage(Component.literal(label + " permanently created "
            + selected.getSkill().getName().getString() + ".").withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /**
     * Completes every queued creation whose readyAt has passed. A completed entry is removed even
     * if the skill is no longer held or has negative mastery, and in those cases nothing is
     * applied.
     */
    public static void tickPendingCreations(ServerPlayer player) {
        List<PendingCreation> pending = PENDING_CREATIONS.get(player.getUUID());
        if (pending == null) {
            return;
        }
        long now = player.level().getGameTime();
        pending.removeIf(creation -> {
            if (now < creation.readyAt()) {
                return false;
            }
            SkillAPI.getSkillsFrom(player).getSkill(creation.skill()).ifPresent(learned -> {
                if (learned.getMastery() < 0.0) {
                    return;
                }
                // Clearing the removal time and the old removal and mastery tags makes the learned
                // skill permanent before it is marked created.
                learned.setRemoveTime(-1);
                learned.getOrCreateTag().remove("OldRemoval");
                learned.getOrCreateTag().remove("OldMastery");
                ManasSkill manasSkill = learned.getSkill();
                SkillGrantService.markCreated(learned, manasSkill instanceof Skill skill && skill.getType() == SkillType.UNIQUE);
                MisariaPlayerData.addProgress(player, creation.progressKey());
                player.sendSystemMessage(Component.literal(creation.label() + " permanently created " + learned.getSkill().getName().getString() + ".").withStyle(ChatFormatting.LIGHT_PURPLE));
            });
            return true;
        });
        // The map entry goes away once the list is empty, so later ticks return early.
        if (pending.isEmpty()) {
            PENDING_CREATIONS.remove(player.getUUID());
        }
    }

    private record PendingCreation(long readyAt, ManasSkill skill, String progressKey, String label) {
    }

    public boolean isAutoRefiningAllowed() {
        return true;
    }

    public boolean hasAutoCraftingTab() {
        return false;
    }

    public int getSpatialStorageIdOffset() {
        return 11;
    }

    /**
     * Rebuilds the storage from the instance tag's "SpatialStorage" list of compound tags (NBT
     * type 10) on every call.
     */
    public SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider registryAccess) {
        SpatialStorageContainer container = new SpatialStorageContainer(20, 256);
        container.fromTag(instance.getOrCreateTag().getList("SpatialStorage", 10), registryAccess);
        return container;
    }

    @Override
    public boolean onRefining(ManasSkillInstance instance, RefiningMenu<?> menu, Level level, Player player, SimpleContainer craftingMaterials, ResultContainer result) {
        int before = result.getItem(0).getCount();
        boolean crafted = IRefining.super.onRefining(instance, menu, level, player, craftingMaterials, result);
        if (crafted && !(instance.getSkill() instanceof OriginatorSkill) && !result.getItem(0).isEmpty()) {
            result.getItem(0).grow(result.getItem(0).getCount() - before);
        }
        return crafted;
    }

    @Override
    public boolean onRefining(Level level, Player player, ManasSkillInstance instance, SpatialStorageContainer spatialStorage) {
        int before = spatialStorage.getItem(19).getCount();
        boolean crafted = IRefining.super.onRefining(level, player, instance, spatialStorage);
        if (crafted && !(instance.getSkill() instanceof OriginatorSkill) && !spatialStorage.getItem(19).isEmpty()) {
            spatialStorage.getItem(19).grow(spatialStorage.getItem(19).getCount() - before);
            this.saveContainer(instance, player, spatialStorage);
        }
        return crafted;
    }

    protected static void applyLaplaceFactor(LivingEntity entity) {
        LaplaceFactorHelper.initialize(entity);
    }

    /**
     * Defaults to a 0.5 reduction under the shared MANA_EFFICIENCY id.
     */
    protected static void applyManaEfficiency(LivingEntity entity, boolean enabled) {
        applyManaEfficiency(entity, enabled, 0.5);
    }

    protected static void applyManaEfficiency(LivingEntity entity, boolean enabled, double reduction) {
        applyManaEfficiency(entity, MANA_EFFICIENCY, enabled, reduction);
    }

    /**
     * Adds -reduction to the magic cost multiplier as a permanent ADD_VALUE modifier, so 0.5
     * lowers it by 0.5. Replacing by id keeps repeated enables from stacking, and entities without
     * the attribute are skipped.
     */
    protected static void applyManaEfficiency(LivingEntity entity, ResourceLocation modifierId, boolean enabled, double reduction) {
        AttributeInstance attribute = entity.getAttribute(TensuraAttributes.MAGIC_COST_MULTIPLIER);
        if (attribute == null) {
            return;
        }
        if (enabled) {
            attribute.addOrReplacePermanentModifier(new AttributeModifier(modifierId, -reduction, AttributeModifier.Operation.ADD_VALUE));
        } else {
            attribute.removeModifier(modifierId);
        }
    }

    /**
     * Mastered carriers get a cooldown of 0, so Formula Disassembly can be used again at once;
     * otherwise the cooldown is 1.
     */
    private static void applyFormulaCooldown(ManasSkillInstance instance, LivingEntity user, boolean success) {
        int cooldown = instance.isMastered(user) ? FORMULA_COOLDOWN_MASTERED : FORMULA_COOLDOWN;
        instance.setCoolDown(success ? cooldown : Math.max(0, cooldown), FORMULA_DISASSEMBLY_MODE);
    }

    /**
     * Base cooldown: Laplace 20 or 30, Originator 45 or 60, others 30 or 45 (mastered first). A
     * failure sets a quarter of that with a floor of 5: 45 gives 11, and 20 gives 5.
     */
    private static void applyCopyCooldown(ManasSkillInstance instance, LivingEntity user, boolean success) {
        int cooldown = (instance.getSkill() instanceof LaplaceSkill) ? (instance.isMastered(user) ? 20 : 30) : (instance.getSkill() instanceof OriginatorSkill ? (instance.isMastered(user) ? COPY_COOLDOWN_MASTERED : COPY_COOLDOWN) : (instance.isMastered(user) ? 30 : 45));
        int mode = (instance.getSkill() instanceof LaplaceSkill) ? TECHNIQUE_COPY_MODE : TECHNIQUE_GOD_COPY_MODE;
        instance.setCoolDown(success ? cooldown : Math.max(5, cooldown / 4), mode);
    }

    protected static void success(LivingEntity user, String text) {
        user.sendSystemMessage(Component.literal(text).withStyle(ChatFormatting.AQUA));
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 0.9f, 1.1f);
        TensuraParticleHelper.addServerParticlesAroundSelf(user, ParticleTypes.ENCHANT);
    }

    /**
     * As a record it compares by owner, skill id and exact origin, so releases of one spell from
     * different points are stored as separate entries.
     */
    private record SuppressedRelease(UUID owner, ResourceLocation skill, Vec3 origin) {}

    /**
     * Sends a red message and then plays the same fail sound as silentFail.
     */
    protected static void fail(LivingEntity user, String text) {
        user.sendSystemMessage(Component.literal(text).withStyle(ChatFormatting.RED));
        silentFail(user);
    }

    protected static void silentFail(LivingEntity user) {
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(), TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 0.75f, 0.8f);
    }
}
