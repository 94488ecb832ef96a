/*
 * Implements a two-mode priest skill: purification is charged by holding the key and fires on
 * release, while resurrection fires on a single press. Holding in purification mode keeps a holy
 * floor circle under the current target, with its UUID kept in the instance tag; release removes
 * that circle and, if the hold was long enough, calls purify. When sneaking, purify cleanses
 * harmful effects from the target, which may be the caster. Otherwise it spawns a disintegration
 * column and runs a timed strike that pins the target and then damages it. While the skill is
 * toggled on, a separate timed channel shows nearby souls to the player. Each WaterGoddessSkill
 * subclass instance gets its own cast times, range, damage and cooldowns through instanceof
 * checks.
 */
package com.misaria.feature.konosuba.skill;

import com.misaria.feature.konosuba.FaithService;
import com.misaria.feature.konosuba.KonosubaEntityClassification;
import com.misaria.feature.konosuba.data.KonosubaData;
import com.misaria.feature.konosuba.terrain.HolyDisintegrationTerrain;
import com.misaria.feature.mushoku.magic.NativeCircleVfx;
import com.misaria.platform.config.KonosubaConfig;
import com.misaria.shared.ability.AbilitySessionRegistry;
import com.misaria.shared.ability.ImpactTimeline;
import com.misaria.shared.progression.SkillGrantService;
import com.misaria.shared.relationship.MisariaAllyHelper;
import com.misaria.shared.soul.SoulRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.magic.barrier.DisintegrationEntity;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.magic.AspectualMagics;
import io.github.manasmods.tensura.registry.magic.SpiritualMagics;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The protected constructor lets subclasses choose the skill type, and the public one always
 * builds a UNIQUE skill.
 */
public class ArchPriestSkill extends Skill {
    /**
     * These are mode indices. getModes returns 2, so PURIFICATION and RESURRECTION are the only
     * modes that nextMode can produce.
     */
    public static final int PURIFICATION = 0;
    public static final int RESURRECTION = 1;
    /**
     * This tag key holds the UUID of the floor circle the caster owns, so later hold ticks move
     * that circle instead of making a new one.
     */
    private static final String PURIFICATION_CIRCLE = "arch_priest_purification_circle";
    /**
     * The channel is keyed by caster UUID. While a strike is pending, hasHolyCast is true, and
     * both onHeld and purify refuse to begin another.
     */
    protected static final AbilitySessionRegistry.TimedChannel PURIFICATION_STRIKES =
            AbilitySessionRegistry.timedChannel(id("runtime/purification"));
    /**
     * This channel drives the soul display. ensureSoulSight starts at most one session per player.
     */
    private static final AbilitySessionRegistry.TimedChannel SOUL_SIGHT =
            AbilitySessionRegistry.timedChannel(id("runtime/soul_sight"));

    protected ArchPriestSkill(SkillType type) { super(type); }
    public ArchPriestSkill() { this(SkillType.UNIQUE); }

    protected boolean hasHolyCast(LivingEntity entity) { return PURIFICATION_STRIKES.active(entity.getUUID()); }
    public int getMaxMastery() { return 100; }
    public ResourceLocation getSkillIcon() { return id("textures/skill/unique/arch_priest.png"); }
    @Override public int getModes(ManasSkillInstance instance) { return 2; }
    /**
     * floorMod keeps the result in range when stepping backward. From mode 0 with reverse set,
     * floorMod(-1, 2) gives 1 rather than -1.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        return Math.floorMod(currentMode + (reverse ? -1 : 1), getModes(instance));
    }
    @Override public String getModeId(ManasSkillInstance instance, int mode) {
        return mode == RESURRECTION ? "arch_priest.resurrection" : "arch_priest.purification";
    }
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }
    /**
     * The 200-tick cap also sets how long a new purification circle lives: 200 + 40 = 240 ticks.
     */
    @Override public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) { return 200; }

    /**
     * Learning the skill grants the base spell set and sets up the Faith resource that purify
     * spends.
     */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        grantBaseMagic(entity);
        FaithService.initialize(entity);
    }

    @Override public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The circle and any pending strike are removed before the parent handles forgetting, so
        // neither outlives the skill.
        clearTransientState(instance, entity);
        super.onForgetSkill(instance, entity);
    }

    /**
     * Calling this every tick is cheap, because ensureSoulSight returns at once when a session is
     * already running.
     */
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.isToggled() && entity instanceof ServerPlayer player) ensureSoulSight(player);
    }

    private static void ensureSoulSight(ServerPlayer player) {
        // The session checks each tick that its viewer is a living ServerPlayer with a toggled
        // ArchPriestSkill, and cancels otherwise. Toggling every such skill off therefore ends the
        // display without touching the channel directly. Its end callback does nothing.
        if (SOUL_SIGHT.active(player.getUUID())) return;
        SOUL_SIGHT.start(player, (owner, now) -> {
            if (!(owner instanceof ServerPlayer viewer) || !viewer.isAlive()) return AbilitySessionRegistry.Result.CANCEL;
            // Prefer the goddess variant when both skills are toggled on.
            ManasSkillInstance carrier = SkillAPI.getSkillsFrom(viewer).getLearnedSkills().stream()
                    .filter(skill -> skill.getSkill() instanceof ArchPriestSkill && skill.isToggled())
                    .max(Comparator.comparing(skill -> skill.getSkill() instanceof WaterGoddessSkill))
                    .orElse(null);
            if (carrier == null) return AbilitySessionRegistry.Result.CANCEL;
            // Souls are refreshed only when the tick counter is a multiple of 8. The flags choose
            // goddess and mastered visibility from whichever skill was picked.
            if (now % 8L == 0L) SoulRegistry.showVisibleSouls(viewer, carrier.getSkill() instanceof WaterGoddessSkill, carrier.isMastered(viewer));
            return AbilitySessionRegistry.Result.CONTINUE;
        }, () -> {});
    }

    /**
     * Soul sight starts here at once, without waiting for the next onTick. The burst is raised
     * 0.05 above the feet so its lowest ring is not hidden inside the ground.
     */
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) ensureSoulSight(player);
        if (!(entity.level() instanceof ServerLevel level)) return;
        holyBurst(entity, entity.position().add(0, 0.05, 0), 1.35);
        level.playSound(null, entity.blockPosition(), SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.PLAYERS, 0.75F, 1.35F);
    }
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // This sound plays only on the server, at lower volume and pitch than the toggle-on sound.
        if (!entity.level().isClientSide) entity.level().playSound(null, entity.blockPosition(),
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 0.55F, 0.72F);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyCode, int mode) {
        // Only resurrection is triggered by a press. Purification goes through onHeld and
        // onRelease instead.
        if (entity.level().isClientSide || instance.onCoolDown(mode) || mode != RESURRECTION) return;
        resurrect(instance, entity, mode, false);
    }

    /**
     * This returns false and draws nothing when the mode is wrong, purification is cooling down,
     * or a strike is still pending. When no target can be found, the existing circle is also
     * removed.
     */
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (mode != PURIFICATION || instance.onCoolDown(mode) || hasHolyCast(entity)) return false;
        LivingEntity target = purificationTarget(entity);
        if (target == null) {
            clearPurificationCast(instance, entity);
            return false;
        }
        // The required ticks are recomputed each call, so if mastery is reached mid-hold, the
        // shorter mastered cast time applies at once.
        int required = purificationCastTicks(instance, entity);
        updatePurificationCast(instance, entity, target, heldTicks, required);
        return true;
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyCode, int mode) {
        if (mode != PURIFICATION) return;
        // The circle is cleared before any checks, so it disappears even when the hold is too
        // short. For example, with 40 ticks required and a release at 30, the circle goes but
        // purify is never called.
        clearPurificationCast(instance, entity);
        if (entity.level().isClientSide || instance.onCoolDown(mode)
                || heldTicks < purificationCastTicks(instance, entity)) return;
        purify(instance, entity, mode);
    }

    /**
     * Cancelling the strike channel also runs its cleanup callback, which removes any leftover
     * disintegration entity.
     */
    public void clearTransientState(ManasSkillInstance instance, LivingEntity entity) {
        clearPurificationCast(instance, entity);
        PURIFICATION_STRIKES.cancel(entity.getUUID());
    }

    /**
     * There are four config values, chosen by whether this is the goddess variant and whether the
     * instance is mastered.
     */
    protected int purificationCastTicks(ManasSkillInstance instance, LivingEntity entity) {
        if (this instanceof WaterGoddessSkill)
            return instance.isMastered(entity)
                    ? KonosubaConfig.VALUES.priest.goddessPurificationCastTicksMastered.get()
                    : KonosubaConfig.VALUES.priest.goddessPurificationCastTicks.get();
        return instance.isMastered(entity)
                ? KonosubaConfig.VALUES.priest.purificationCastTicksMastered.get()
                : KonosubaConfig.VALUES.priest.purificationCastTicks.get();
    }

    private LivingEntity purificationTarget(LivingEntity entity) {
        // The goddess variant reaches 12 blocks further; with a configured range of 20, it targets
        // up to 32.
        int range = KonosubaConfig.VALUES.priest.purificationRange.get()
                + (this instanceof WaterGoddessSkill ? 12 : 0);
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, range, false);
        // Sneaking with nothing in sight targets the caster. This lets the cleanse branch of
        // purify work on oneself.
        return entity.isShiftKeyDown() && target == null ? entity : target;
    }

    private void updatePurificationCast(ManasSkillInstance instance, LivingEntity caster, LivingEntity target,
                                        int heldTicks, int required) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        // Math.max(1, required) avoids division by zero when the config gives 0. With 30 ticks
        // held out of 60 required, progress is 0.5. Progress is capped at 1 once the hold passes
        // the requirement.
        float progress = Math.min(1.0F, (float) heldTicks / Math.max(1, required));
        float diameter = 4.25F;
        UUID owned = instance.getOrCreateTag().hasUUID(PURIFICATION_CIRCLE)
                ? instance.getOrCreateTag().getUUID(PURIFICATION_CIRCLE) : null;
        // A stored circle is only reused if it is still live. A stale UUID falls through to
        // creating a new circle.
        if (owned != null && NativeCircleVfx.hasLiveCircle(level, List.of(owned)))
            NativeCircleVfx.moveAndResizeFloor(level, caster, List.of(owned), target.position(), diameter);
        else {
            owned = NativeCircleVfx.floor(level, caster, instance, MagicCircleVariant.HOLY, target.position(),
                    diameter, getMaxHeldTime(instance, caster) + 40);
            // If creating the circle fails, nothing is stored, and the next hold tick tries again.
            if (owned != null) instance.getOrCreateTag().putUUID(PURIFICATION_CIRCLE, owned);
        }
        // Every 4th tick, the particle count grows with progress: 4 + 0.5 × 8 = 8 at half charge.
        // The action-bar timer is capped at the required time, so 50 of 40 ticks shows "2.0" of
        // "2.0".
        if (heldTicks % 4 == 0) {
            level.sendParticles(new DustParticleOptions(new Vector3f(1.0F, 0.94F, 0.55F), 1.0F + progress),
                    target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(),
                    4 + (int) (progress * 8), target.getBbWidth() * 0.35,
                    target.getBbHeight() * 0.25, target.getBbWidth() * 0.35, 0.012);
            if (caster instanceof ServerPlayer player) player.displayClientMessage(Component.translatable(
                    "message.misaria.purification.cast",
                    String.format(Locale.ROOT, "%.1f", Math.min(heldTicks, required) / 20.0),
                    String.format(Locale.ROOT, "%.1f", required / 20.0)).withStyle(ChatFormatting.GOLD), true);
        }
        // The tag changes above must be marked dirty so they are saved.
        instance.markDirty();
    }

    private void clearPurificationCast(ManasSkillInstance instance, LivingEntity caster) {
        if (instance.getOrCreateTag().hasUUID(PURIFICATION_CIRCLE))
            NativeCircleVfx.discardOwned(caster, instance.getOrCreateTag().getUUID(PURIFICATION_CIRCLE));
        // The key is removed even when no circle was stored, so the tag never keeps a stale UUID.
        instance.getOrCreateTag().remove(PURIFICATION_CIRCLE);
        instance.markDirty();
    }

    protected void purify(ManasSkillInstance instance, LivingEntity caster, int mode) {
        // The target is resolved again at release, so it may differ from the one the circle
        // followed while charging.
        LivingEntity target = purificationTarget(caster);
        if (hasHolyCast(caster)) return;
        // The sneaking branch skips the ally check because cleansing helps its target. The attack
        // branch returns before spending Faith when the target is a protected ally.
        if (caster.isShiftKeyDown()) {
            if (target == null) return;
            // Faith is spent only after a target is confirmed. If it runs short, the player is
            // told, and no cooldown or mastery is given.
            if (!FaithService.consume(caster, KonosubaConfig.VALUES.priest.purificationFaithCost.get())) {
                feedback(caster, "Not enough Faith."); return;
            }
            cleanse(target); holyBurst(caster, target.position().add(0, 0.05, 0), 1.8);
        } else {
            if (target == null || MisariaAllyHelper.isProtected(caster, target)) return;
            if (!FaithService.consume(caster, KonosubaConfig.VALUES.priest.purificationFaithCost.get())) {
                feedback(caster, "Not enough Faith."); return;
            }
            spawnMiniDisintegration(instance, caster, target, mode);
        }
        int cooldown;
        if (this instanceof WaterGoddessSkill)
            cooldown = instance.isMastered(caster)
                    ? KonosubaConfig.VALUES.priest.goddessPurificationCooldownMastered.get()
                    : KonosubaConfig.VALUES.priest.goddessPurificationCooldown.get();
        else
            cooldown = instance.isMastered(caster)
                    ? KonosubaConfig.VALUES.priest.purificationCooldownMastered.get()
                    : KonosubaConfig.VALUES.priest.purificationCooldown.get();
        // Whatever the config says, the cooldown is at least 15; a configured 5 becomes 15.
        instance.setCoolDown(Math.max(15, cooldown), mode);
        // Mastery and cooldown are applied when the cast is accepted, before the delayed strike
        // lands or is cancelled.
        instance.addMasteryPoint(caster);
        instance.markDirty();
    }

    private void spawnMiniDisintegration(ManasSkillInstance instance, LivingEntity caster,
                                         LivingEntity target, int mode) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        // Holy targets take at least their own maximum health. With 50 configured and a target of
        // 300 maximum health, the damage is 300.
        boolean holyTarget = KonosubaEntityClassification.isHolyTarget(target);
        float damage = holyTarget
                ? Math.max(KonosubaConfig.VALUES.priest.purificationUndeadDamage.get().floatValue(), target.getMaxHealth())
                : KonosubaConfig.VALUES.priest.purificationDamage.get().floatValue();
        // The goddess multiplier is applied to the chosen base, for example 300 × 1.5 = 450.
        if (this instanceof WaterGoddessSkill) damage *= (instance.isMastered(caster)
                ? KonosubaConfig.VALUES.priest.goddessPurificationDamageMultiplierMastered.get()
                : KonosubaConfig.VALUES.priest.goddessPurificationDamageMultiplier.get()).floatValue();
        float diameter = 4.25F;
        // The column radius is half the circle's diameter, 2.125, and it is 5 blocks high.
        float size = diameter * 0.5F, height = 5.0F;
        DisintegrationEntity disintegration = new DisintegrationEntity(level, caster);
        disintegration.setSkill(instance.copy());
        disintegration.setMode(mode);
        disintegration.setSize(size);
        disintegration.setHeight(height);
        // The entity's own damage is zero, so the harm comes from resolvePurification. Its
        // 275-tick life matches the last value passed to the timeline below.
        disintegration.setLife(275);
        disintegration.setTickEachHit(0);
        disintegration.setDamage(0.0F);
        disintegration.setElement(Element.HOLY);
        disintegration.setPos(target.getX(), target.getY(), target.getZ());
        level.addFreshEntity(disintegration);
        // Only UUIDs and the starting position are captured. Each tick looks the target up again,
        // so a removed target cancels the strike instead of being held by a stale reference.
        UUID targetId = target.getUUID();
        UUID disintegrationId = disintegration.getUUID();
        var lockedPosition = target.position();
        var timeline = new ImpactTimeline(level.getGameTime(), 215, 275);
        // This copy is needed because damage is reassigned above and cannot be captured by the
        // lambda.
        float finalDamage = damage;
        PURIFICATION_STRIKES.start(caster, (owner, now) -> {
            var phase = timeline.advance(now);
            // The COMPLETE and TAIL phases are checked first, so those ticks end or continue the
            // session without touching the target.
            if (phase == ImpactTimeline.Phase.COMPLETE) return AbilitySessionRegistry.Result.COMPLETE;
            if (phase == ImpactTimeline.Phase.TAIL) return AbilitySessionRegistry.Result.CONTINUE;
            // The session cancels if the caster has changed level or the target can no longer be
            // found in this level.
            if (!(owner.level() instanceof ServerLevel active) || active != level
                    || !(active.getEntity(targetId) instanceof LivingEntity locked)) return AbilitySessionRegistry.Result.CANCEL;
            if (!owner.isAlive() || !locked.isAlive()) return AbilitySessionRegistry.Result.CANCEL;
            // The ally check is repeated every tick, so a target that becomes protected mid-cast
            // is released.
            if (MisariaAllyHelper.isProtected(owner, locked)) return AbilitySessionRegistry.Result.CANCEL;
            // Pin the target in place until the strike lands.
            locked.teleportTo(lockedPosition.x, lockedPosition.y, lockedPosition.z);
            locked.setDeltaMovement(Vec3.ZERO);
            // hurtMarked is set so the cleared velocity is sent to clients.
            locked.hurtMarked = true;
            // During WAIT the target stays pinned, with particles every 5 ticks while the strike
            // builds.
            if (phase == ImpactTimeline.Phase.WAIT) {
                if (now % 5L == 0L) active.sendParticles(new DustParticleOptions(
                        new Vector3f(1.0F, 0.95F, 0.62F), 1.15F),
                        locked.getX(), locked.getY() + locked.getBbHeight() * 0.5, locked.getZ(),
                        7, locked.getBbWidth() * 0.35, locked.getBbHeight() * 0.35, locked.getBbWidth() * 0.35, 0.005);
                return AbilitySessionRegistry.Result.CONTINUE;
            }

            // Any phase other than COMPLETE, TAIL or WAIT applies the damage and starts the
            // terrain effect at the locked position, using the same size and height as the column.
            resolvePurification(instance, owner, locked, mode, finalDamage, holyTarget);
            HolyDisintegrationTerrain.start(instance, owner, lockedPosition, size, height);
            return AbilitySessionRegistry.Result.CONTINUE;
        }, () -> {
            // The cleanup callback removes the disintegration entity if it still exists.
            Entity entity = level.getEntity(disintegrationId);
            if (entity != null) entity.discard();
        });
        level.playSound(null, target.blockPosition(), TensuraSoundEvents.DISINTEGRATION.get(),
                SoundSource.PLAYERS, 0.8F, 1.35F);
    }

    private void resolvePurification(ManasSkillInstance instance, LivingEntity caster, LivingEntity target,
                                     int mode, float damage, boolean holyTarget) {
        // For Tensura damage sources, the element is set to holy, and one bypass value is used for
        // both barriers and resistances. Holy targets and ordinary targets each have their own
        // bypass.
        DamageSource source = createSource(instance, caster, DamageTypes.MAGIC, mode);
        if (source instanceof TensuraDamageSource tensura) {
            tensura.tensura$setElement(Element.HOLY);
            float bypass = (holyTarget
                    ? KonosubaConfig.VALUES.priest.purificationHolyTargetBypass.get()
                    : KonosubaConfig.VALUES.priest.purificationOrdinaryBypass.get()).floatValue();
            tensura.tensura$setBarrierBypassLevel(bypass);
            tensura.tensura$setResistanceBypassLevel(bypass);
        }
        // Life is recorded before the hit, so only deaths caused by this strike add to the
        // purification count.
        boolean wasAlive = target.isAlive();
        // Resetting the invulnerability window stops recent damage from cancelling this hit.
        target.invulnerableTime = 0;
        target.hurt(source, damage);
        // A holy target that survives the hit is killed outright, unless it is a player in
        // creative mode.
        if (holyTarget && target.isAlive() && (!(target instanceof Player player) || !player.isCreative())) {
            target.setHealth(0.0F);
            target.die(source);
        }
        if (wasAlive && holyTarget && target.isDeadOrDying() && caster instanceof Player player)
            KonosubaData.add(player, "priest_purifications");
    }

    private static void feedback(LivingEntity entity, String message) {
        // Only server players get feedback. Other casters fail silently.
        if (entity instanceof ServerPlayer player)
            player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
    }

    protected void resurrect(ManasSkillInstance instance, LivingEntity entity, int mode, boolean goddess) {
        // onPressed always passes goddess as false; only callers passing true select the goddess
        // cooldowns.
        if (!(entity instanceof ServerPlayer player)) return;
        var result = SoulRegistry.resurrectClosest(player, goddess, instance.isMastered(entity));
        if (result != SoulRegistry.Result.SUCCESS) {
            // NO_ENERGY and FAILED have their own messages. Every other result that is not SUCCESS
            // is reported as no soul in reach.
            player.sendSystemMessage(Component.literal(
                    result == SoulRegistry.Result.NO_ENERGY ? "Not enough Magicules."
                            : result == SoulRegistry.Result.FAILED ? "That soul could not return safely."
                            : "No departed soul is within reach.").withStyle(ChatFormatting.RED));
            return;
        }
        // The counter, cooldown and mastery are changed only on success, so a failed attempt can
        // be tried again at once.
        KonosubaData.add(player, "priest_resurrections");
        int cooldown = goddess
                ? (instance.isMastered(entity)
                ? KonosubaConfig.VALUES.priest.goddessResurrectionCooldownMastered.get()
                : KonosubaConfig.VALUES.priest.goddessResurrectionCooldown.get())
                : (instance.isMastered(entity)
                ? KonosubaConfig.VALUES.priest.resurrectionCooldownMastered.get()
                : KonosubaConfig.VALUES.priest.resurrectionCooldown.get());
        instance.setCoolDown(cooldown, mode);
        instance.addMasteryPoint(entity);
        instance.markDirty();
    }

    protected void grantBaseMagic(LivingEntity entity) {
        // Four spells are always granted. After them, every registered Magic whose registry path
        // contains "holy" or "disintegration" is granted as well.
        SkillGrantService.grant(entity, AspectualMagics.HEALING.get(), false, true);
        SkillGrantService.grant(entity, AspectualMagics.WATER.get(), false, true);
        SkillGrantService.grant(entity, SpiritualMagics.LIGHT.get(), false, true);
        SkillGrantService.grant(entity, SpiritualMagics.WATER.get(), false, true);
        var skills = entity.registryAccess().registryOrThrow(SkillRegistry.KEY);
        skills.stream().filter(skill -> skill instanceof Magic).filter(skill -> {
            String path = skill.getRegistryName().getPath();
            return path.contains("holy") || path.contains("disintegration");
        }).forEach(skill -> SkillGrantService.grant(entity, skill, false, true));
    }

    protected static void cleanse(LivingEntity entity) {
        // The effects are copied first, because removing from the live collection while looping
        // over it would break the loop.
        for (MobEffectInstance instance : new ArrayList<>(entity.getActiveEffects()))
            if (!instance.getEffect().value().isBeneficial()) entity.removeEffect(instance.getEffect());
    }
    protected static void holyBurst(LivingEntity entity, Vec3 center, double radius) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        // The three rings have radii of one third, two thirds and all of the radius, each 0.18
        // higher than the last. At radius 1.8 they are 0.6, 1.2 and 1.8. Each ring has 24 points,
        // 15 degrees apart.
        for (int ring = 0; ring < 3; ring++) {
            double ringRadius = radius * (ring + 1) / 3.0;
            for (int point = 0; point < 24; point++) {
                double angle = Math.PI * 2.0 * point / 24.0;
                level.sendParticles(new DustParticleOptions(
                        new Vector3f(1.0F, 0.94F, 0.55F), 1.1F),
                        center.x + Math.cos(angle) * ringRadius, center.y + ring * 0.18,
                        center.z + Math.sin(angle) * ringRadius, 1, 0, 0, 0, 0);
            }
        }
        // A column of end-rod sparks rises 0.8 above the centre, spread to 30% of the radius.
        level.sendParticles(ParticleTypes.END_ROD, center.x, center.y + 0.8, center.z,
                24, radius * 0.3, 0.65, radius * 0.3, 0.025);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.ENCHANTMENT_TABLE_USE,
                SoundSource.PLAYERS, 1.1F, 1.55F);
    }
    /**
     * Every skill ID and texture path here is placed in the "misaria" namespace.
     */
    protected static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("misaria", path);
    }
}
