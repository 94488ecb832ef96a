/*
 * An ultimate priest skill with three modes. Pressing in mode 1 resurrects, mode 2 is a
 * hold-to-cast holy exorcism, and other input goes to the parent. While held, the exorcism tracks
 * the aimed target and draws a floor magic circle under it, keeping the circle's UUID in the
 * instance tag across ticks. Releasing after the required time spends faith and spawns a
 * zero-damage disintegration visual. It then starts a timed session that pins the target until
 * impact, damages every unprotected living entity in a column and starts holy terrain. While that
 * session runs, hasHolyCast reports true, which blocks a second cast. Learning grants a fixed kit
 * plus registry magics matched by name.
 */
package com.misaria.feature.konosuba.skill;

import com.misaria.feature.konosuba.FaithService;
import com.misaria.feature.konosuba.KonosubaEntityClassification;
import com.misaria.feature.konosuba.terrain.HolyDisintegrationTerrain;
import com.misaria.feature.mushoku.magic.NativeCircleVfx;
import com.misaria.platform.config.KonosubaConfig;
import com.misaria.shared.ability.AbilitySessionRegistry;
import com.misaria.shared.ability.ImpactTimeline;
import com.misaria.shared.progression.SkillGrantService;
import com.misaria.shared.relationship.MisariaAllyHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.magic.barrier.DisintegrationEntity;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.magic.AspectualMagics;
import io.github.manasmods.tensura.registry.magic.SpiritualMagics;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class WaterGoddessSkill extends ArchPriestSkill {

    /**
     * Mode index of the exorcism; mode 1 is handled in onPressed and the rest by the parent.
     */
    private static final int EXORCISM = 2;
    /**
     * Tag key holding the UUID of the floor circle between hold ticks.
     */
    private static final String EXORCISM_CIRCLE = "water_goddess_exorcism_circle";
    /**
     * Timed session channel keyed by caster UUID, active while an exorcism session is pinning or
     * striking.
     */
    private static final AbilitySessionRegistry.TimedChannel EXORCISMS = AbilitySessionRegistry.timedChannel(
            id("runtime/sacred_exorcism"));

    public WaterGoddessSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    protected boolean hasHolyCast(LivingEntity caster) {
        // Counting a running exorcism as a holy cast makes both the hold and the final exorcism
        // refuse to start while one is already in progress.
        return super.hasHolyCast(caster) || EXORCISMS.active(caster.getUUID());
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return id("textures/skill/ultimate/water_goddess_aqua.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Only mode 2 has its own id; modes 0 and 1 take theirs from the parent.
        return switch (mode) {
            case EXORCISM -> "water_goddess.sacred_exorcism";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        grantDivineKit(entity);
    }

    @Override
    public void clearTransientState(ManasSkillInstance instance, LivingEntity entity) {
        // Discards any circle and cancels a running exorcism session before the parent clears its
        // own state.
        clearExorcismCast(instance, entity);
        EXORCISMS.cancel(entity.getUUID());
        super.clearTransientState(instance, entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int key, int mode) {
        // Client calls and modes on cooldown stop here, before the mode 1 resurrection or the
        // parent's handling.
        if (entity.level().isClientSide || instance.onCoolDown(mode)) {
            return;
        }
        if (mode == 1) {
            resurrect(instance, entity, mode, true);
        } else {
            super.onPressed(instance, entity, key, mode);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity caster, int heldTicks, int mode) {
        if (mode != EXORCISM) {
            return super.onHeld(instance, caster, heldTicks, mode);
        }
        // On cooldown or during a running holy cast, the hold stops without discarding the circle.
        if (instance.onCoolDown(mode) || hasHolyCast(caster)) {
            return false;
        }
        // The target is looked up again on every held tick, so the circle follows whatever the
        // caster aims at within the configured range.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                caster, KonosubaConfig.VALUES.priest.exorcismRange.get(), false);
        // Losing the target, or aiming at a protected entity, discards the circle and ends the
        // hold.
        if (target == null || MisariaAllyHelper.isProtected(caster, target)) {
            clearExorcismCast(instance, caster);
            return false;
        }
        updateExorcismCast(instance, caster, target, heldTicks, exorcismCastTicks(instance, caster));
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity caster,
                           int heldTicks, int key, int mode) {
        if (mode != EXORCISM) {
            super.onRelease(instance, caster, heldTicks, key, mode);
            return;
        }
        // The circle is removed on every release. The exorcism fires only if the hold reached the
        // required ticks, for example at least 60 when the purification base is 40.
        clearExorcismCast(instance, caster);
        if (!caster.level().isClientSide && !instance.onCoolDown(mode)
                && heldTicks >= exorcismCastTicks(instance, caster)) {
            exorcism(instance, caster, mode);
        }
    }

    /**
     * Takes 1.5 times the purification cast time, with a floor of 20 ticks: a base of 10 gives 15,
     * which is raised to 20, and a base of 30 gives 45.
     */
    private int exorcismCastTicks(ManasSkillInstance instance, LivingEntity caster) {
        int base = purificationCastTicks(instance, caster);
        return Math.max(20, (int) Math.round(base * 1.5));
    }

    private void updateExorcismCast(ManasSkillInstance instance, LivingEntity caster, LivingEntity target,
                                     int heldTicks, int requiredTicks) {
        if (!(caster.level() instanceof ServerLevel level)) {
            return;
        }
        // Progress runs from 0 to 1, and max(1, …) guards against a zero requirement: 30 of 60
        // held ticks gives 0.5.
        float progress = Math.min(1.0f, heldTicks / (float) Math.max(1, requiredTicks));
        float size = instance.isMastered(caster) ? 11.0f : 8.0f;
        // A live circle from an earlier tick is moved and resized onto the target. Otherwise a new
        // one is created with a lifetime of max held time plus 30 and its UUID is stored. If
        // creation returns null, nothing is stored and the next tick tries again.
        UUID circle = instance.getOrCreateTag().hasUUID(EXORCISM_CIRCLE)
                ? instance.getOrCreateTag().getUUID(EXORCISM_CIRCLE) : null;
        if (circle != null && NativeCircleVfx.hasLiveCircle(level, List.of(circle))) {
            NativeCircleVfx.moveAndResizeFloor(level, caster, List.of(circle), target.position(), size);
        } else {
            circle = NativeCircleVfx.floor(level, caster, instance, MagicCircleVariant.HOLY, target.position(),
                    size, getMaxHeldTime(instance, caster) + 30);
            if (circle != null) {
                instance.getOrCreateTag().putUUID(EXORCISM_CIRCLE, circle);
            }
        }
        // Every fourth tick, it sends 8 particles at the start rising to 26 at full progress, with
        // dust scale growing from 1.0 to 1.5. Players also get an action-bar countdown in seconds,
        // such as 1.5 of 3.0 for 30 of 60 ticks.
        if (heldTicks % 4 == 0) {
            level.sendParticles(new DustParticleOptions(new Vector3f(1.0f, 0.93f, 0.48f),
                            1.0f + progress * 0.5f),
                    target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(),
                    8 + (int) (progress * 18.0f), target.getBbWidth() * 0.5,
                    target.getBbHeight() * 0.4, target.getBbWidth() * 0.5, 0.01);
            if (caster instanceof ServerPlayer player) {
                player.displayClientMessage(Component.translatable("message.misaria.exorcism.cast",
                                String.format(Locale.ROOT, "%.1f", Math.min(heldTicks, requiredTicks) / 20.0),
                                String.format(Locale.ROOT, "%.1f", requiredTicks / 20.0))
                        .withStyle(ChatFormatting.GOLD), true);
            }
        }
        instance.markDirty();
    }

    private void clearExorcismCast(ManasSkillInstance instance, LivingEntity caster) {
        if (instance.getOrCreateTag().hasUUID(EXORCISM_CIRCLE)) {
            NativeCircleVfx.discardOwned(caster, instance.getOrCreateTag().getUUID(EXORCISM_CIRCLE));
        }
        // The key is removed and the instance marked dirty even when no circle was stored.
        instance.getOrCreateTag().remove(EXORCISM_CIRCLE);
        instance.markDirty();
    }

    private void exorcism(ManasSkillInstance instance, LivingEntity caster, int mode) {
        // The target is looked up again at release, so it can differ from the one the circle
        // tracked, and all the guards are checked again.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                caster, KonosubaConfig.VALUES.priest.exorcismRange.get(), false);
        if (target == null || MisariaAllyHelper.isProtected(caster, target)
                || !(caster.level() instanceof ServerLevel level) || hasHolyCast(caster)) {
            return;
        }
        // Faith is spent only after every guard passes. A failed payment sets no cooldown and
        // gives no mastery.
        if (!FaithService.consume(caster, KonosubaConfig.VALUES.priest.exorcismFaithCost.get())) {
            if (caster instanceof ServerPlayer sp) {
                sp.sendSystemMessage(Component.translatable("message.misaria.faith.insufficient")
                        .withStyle(ChatFormatting.RED));
            }
            return;
        }
        // columnDamage keeps the value after mastery but before the undead multiplier. With base
        // 100, a mastery multiplier of 1.5 and an undead multiplier of 2, bystanders take 150 and
        // a holy main target takes 300.
        boolean undead = KonosubaEntityClassification.isHolyTarget(target);
        float damage = KonosubaConfig.VALUES.priest.exorcismDamage.get().floatValue();
        if (instance.isMastered(caster)) {
            damage *= KonosubaConfig.VALUES.priest.exorcismMasteryMultiplier.get().floatValue();
        }
        float columnDamage = damage;
        if (undead) {
            damage *= KonosubaConfig.VALUES.priest.exorcismUndeadMultiplier.get().floatValue();
        }

        // The column is 8 wide and 12 high, or 11 and 16 once mastered. Half the width is the
        // radius given to the visual and the terrain.
        float width = instance.isMastered(caster) ? 11.0f : 8.0f;
        float radius = width * 0.5f;
        float height = instance.isMastered(caster) ? 16.0f : 12.0f;
        // The entity only shows the effect: its damage is 0 and its life of 275 matches the
        // timeline's second value, while the session below deals the real damage.
        DisintegrationEntity visual = new DisintegrationEntity(level, caster);
        visual.setSkill(instance.copy());
        visual.setMode(mode);
        visual.setSize(radius);
        visual.setHeight(height);
        visual.setLife(275);
        visual.setTickEachHit(0);
        visual.setDamage(0.0f);
        visual.setElement(Element.HOLY);
        visual.setPos(target.position());
        level.addFreshEntity(visual);

        UUID targetId = target.getUUID();
        UUID visualId = visual.getUUID();
        Vec3 locked = target.position();
        ImpactTimeline timeline = new ImpactTimeline(level.getGameTime(), 215, 275);
        // Effectively final copy of damage so the session lambda can capture it.
        float finalDamage = damage;
        // Hold the target in place until impact, then strike everything inside the column.
        EXORCISMS.start(caster, (owner, gameTime) -> {
            // COMPLETE ends the session and TAIL idles. Every other phase first checks that the
            // owner and target are still valid.
            ImpactTimeline.Phase phase = timeline.advance(gameTime);
            if (phase == ImpactTimeline.Phase.COMPLETE) {
                return AbilitySessionRegistry.Result.COMPLETE;
            }
            if (phase == ImpactTimeline.Phase.TAIL) {
                return AbilitySessionRegistry.Result.CONTINUE;
            }
            Level ticked = owner.level();
            if (!(ticked instanceof ServerLevel serverLevel)) {
                return AbilitySessionRegistry.Result.CANCEL;
            }
            // The session cancels if the owner changed level or died, or if the target is gone,
            // dead or now protected.
            Entity currentTarget = serverLevel.getEntity(targetId);
            if (serverLevel != level || !owner.isAlive() || !(currentTarget instanceof LivingEntity living)
                    || !living.isAlive() || MisariaAllyHelper.isProtected(owner, living)) {
                return AbilitySessionRegistry.Result.CANCEL;
            }
            // Pins the target to its position at cast time each tick and zeroes its velocity.
            // hurtMarked flags the motion change so it is sent to the client.
            living.teleportTo(locked.x, locked.y, locked.z);
            living.setDeltaMovement(Vec3.ZERO);
            living.hurtMarked = true;
            // During WAIT it only pins; any other phase falls through to the strike.
            if (phase == ImpactTimeline.Phase.WAIT) {
                return AbilitySessionRegistry.Result.CONTINUE;
            }
            // A holy magic source with full barrier and resistance bypass when the source supports
            // Tensura's extensions.
            DamageSource holySource = createSource(instance, owner, DamageTypes.MAGIC, mode);
            if (holySource instanceof TensuraDamageSource tensura) {
                tensura.tensura$setElement(Element.HOLY);
                tensura.tensura$setBarrierBypassLevel(1.0f);
                tensura.tensura$setResistanceBypassLevel(1.0f);
            }
            // Centring the box half the height above the target's feet makes the column run from
            // its feet upward, width by height by width.
            Vec3 center = living.position().add(0.0, height * 0.5, 0.0);
            AABB box = AABB.ofSize(center, width, height, width);
            for (LivingEntity victim : serverLevel.getEntitiesOfClass(LivingEntity.class, box, candidate ->
                    candidate.isAlive() && !MisariaAllyHelper.isProtected(owner, candidate))) {
                // The main target takes finalDamage. Every other victim takes columnDamage,
                // multiplied separately if it is a holy target. invulnerableTime is reset so that
                // recent damage does not block the hit.
                float localDamage = victim == living ? finalDamage : columnDamage;
                if (victim != living && KonosubaEntityClassification.isHolyTarget(victim)) {
                    localDamage *= KonosubaConfig.VALUES.priest.exorcismUndeadMultiplier.get().floatValue();
                }
                victim.invulnerableTime = 0;
                victim.hurt(holySource, localDamage);
            }
            // Terrain starts at the locked position with the column's radius and height, and the
            // session continues into the later phases.
            HolyDisintegrationTerrain.start(instance, owner, locked, radius, height);
            return AbilitySessionRegistry.Result.CONTINUE;
        }, () -> {
            // Looks the visual up by UUID and discards it if it still exists.
            Entity currentVisual = level.getEntity(visualId);
            if (currentVisual != null) {
                currentVisual.discard();
            }
        });
        level.playSound(null, target.blockPosition(), TensuraSoundEvents.DISINTEGRATION.get(),
                SoundSource.PLAYERS, 1.35f, 0.92f);
        // The cooldown never drops below 15 whatever the config says: a configured 10 becomes 15.
        instance.setCoolDown(Math.max(15, instance.isMastered(caster)
                ? KonosubaConfig.VALUES.priest.exorcismCooldownMastered.get()
                : KonosubaConfig.VALUES.priest.exorcismCooldown.get()), mode);
        instance.addMasteryPoint(caster);
        instance.markDirty();
    }

    /**
     * Grants a fixed list first, then every Magic in the skill registry whose path matches the
     * name filter. Entries such as the water cutters also match the filter, so they are passed to
     * grant twice.
     */
    private void grantDivineKit(LivingEntity entity) {
        for (ManasSkill skill : List.<TensuraSkill>of(
                AspectualMagics.HEALING_RAIN.get(), AspectualMagics.RECOVERY.get(),
                AspectualMagics.FULL_RECOVERY.get(), AspectualMagics.WATER_CUTTER.get(),
                AspectualMagics.WATER_JAIL.get(), SpiritualMagics.WATER_CUTTER.get(),
                SpiritualMagics.MEGIDDO.get(), SpiritualMagics.SOLAR_BEAM.get(),
                ExtraSkills.WATER_MANIPULATION.get(), ExtraSkills.UNIVERSAL_PERCEPTION.get(),
                ResistanceSkills.WATER_ATTACK_NULLIFICATION.get(),
                ResistanceSkills.HOLY_ATTACK_NULLIFICATION.get(),
                ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get(),
                IntrinsicSkills.WATER_BREATHING.get())) {
            SkillGrantService.grant(entity, skill, false, true);
        }
        Registry<ManasSkill> registry = entity.registryAccess().registryOrThrow(SkillRegistry.KEY);
        registry.stream().filter(skill -> skill instanceof Magic).filter(skill -> {
            String path = skill.getRegistryName().getPath();
            // The light check needs the exact path "light" or a "light_" prefix, so a path like
            // "lightning" does not match on this clause.
            return path.contains("water") || path.contains("holy") || path.contains("healing")
                    || path.contains("recovery") || path.contains("disintegration")
                    || path.startsWith("light_") || path.equals("light");
        }).forEach(skill -> SkillGrantService.grant(entity, skill, false, true));
    }
}
