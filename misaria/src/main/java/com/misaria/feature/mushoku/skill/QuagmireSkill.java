/*
 * Adds a unique skill with permanent, toggle and casting effects. Learning it adds a
 * magicule-regeneration bonus, and toggling it on adds learning and mastery gain multipliers plus
 * melee and projectile dodge chances. Each tick re-applies these from the toggled state and runs
 * the Laplace-factor upkeep. Pressing the key copies a magic the user is looking at, taken from a
 * projectile or a caster's held skills, into the user's skills. While a magic is held past its
 * casting time, a multiplier rises in the cast instance's tag pulse by pulse up to a configured
 * cap, and the damage hook scales spell damage by it.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.platform.config.CopyRulesConfig;
import com.misaria.platform.config.MisariaConfig;
import com.misaria.shared.progression.SkillGrantService;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.skill.impl.TickingSkill;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

public final class QuagmireSkill extends Skill {
  /**
   * Fixed modifier ids let addOrReplacePermanentModifier overwrite the previous copy instead of
   * stacking, and let removeModifier find exactly this skill's modifiers.
   */
  private static final ResourceLocation MANA_FONT = ResourceLocation.fromNamespaceAndPath("misaria", "quagmire_mana_font");
  private static final ResourceLocation PRODIGY_LEARNING = ResourceLocation.fromNamespaceAndPath("misaria", "quagmire_prodigy_learning");
  private static final ResourceLocation PRODIGY_MASTERY = ResourceLocation.fromNamespaceAndPath("misaria", "quagmire_prodigy_mastery");
  private static final ResourceLocation DODGE_MELEE = ResourceLocation.fromNamespaceAndPath("misaria", "quagmire_dodge_melee");
  private static final ResourceLocation DODGE_PROJECTILE = ResourceLocation.fromNamespaceAndPath("misaria", "quagmire_dodge_projectile");
  /**
   * Key in the casting instance's tag holding the current overcharge level; beginMagicCast resets
   * it to 1 and onMagicHeld raises it.
   */
  public static final String OVERCHARGE_MULTIPLIER = "quagmire_overcharge_multiplier";
  /**
   * Key in the same tag holding the held-tick count at which the next overcharge step is allowed.
   */
  static final String OVERCHARGE_NEXT_PULSE = "quagmire_overcharge_next_pulse";

  public QuagmireSkill() { super(SkillType.UNIQUE); }

  @Override public int getMaxMastery() { return 100; }
  @Override public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("misaria", "textures/skill/unique/quagmire.png"); }
  @Override public String getModeId(ManasSkillInstance instance, int mode) { return "quagmire.arcane_appraisal"; }
  @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }

  @Override
  public void onTick(ManasSkillInstance instance, LivingEntity entity) {
    // Re-applying every tick keeps the modifiers in line with isToggled() however the toggle
    // changed, and moves the dodge chance from 20 to 30 once the skill is mastered.
    reconcileTogglePassives(instance, entity);
    QuagmireLaplaceFactorHelper.maintain(entity);
  }

  /** Learning Quagmire adds the mana-font magicule regeneration bonus and syncs the toggle passives. */
  @Override
  public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
    super.onLearnSkill(instance, entity);
    QuagmireLaplaceFactorHelper.initialize(entity);
    // The entity may lack this attribute, so the bonus of +1.0 is only added when the instance
    // exists.
    AttributeInstance regeneration = entity.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
    if (regeneration != null) {
      regeneration.addOrReplacePermanentModifier(new AttributeModifier(
          MANA_FONT, 1.0D, AttributeModifier.Operation.ADD_VALUE));
    }
    // Syncs the toggle passives at once instead of waiting for the next tick.
    reconcileTogglePassives(instance, entity);
  }

  @Override
  public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
    return true;
  }

  @Override
  public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int activeMode) {
    performArcaneAppraisal(entity);
  }

  @Override
  public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> damage) {
    // Only Tensura damage sources are examined; a hit whose direct entity is a Tensura projectile
    // returns with damage unchanged.
    if (source instanceof TensuraDamageSource tensura) {
      if (source.getDirectEntity() instanceof TensuraProjectile) {
        return true;
      }
      ManasSkillInstance casting = tensura.tensura$getAbilityInstance();
      if (casting != null && casting.getSkill() instanceof Magic) {
        // Damage is only scaled above 1 and is clamped to the configured cap. With damage 10 and a
        // cap of 5, a multiplier of 3 gives 30 and a multiplier of 7 gives 50.
        double multiplier = OverchargeCastState.damageMultiplier(source, 2);
        if (multiplier > 1.0D) {
          damage.set((float) (damage.get() * Math.min(
              MisariaConfig.VALUES.quagmireOverchargeCap.get(), multiplier)));
        }
      }
    }
    return true;
  }

  /**
   * Acts only for Magic skills that pass isQuagmireCast. The first step is scheduled at the
   * casting time (at least 1) plus the interval: casting time 20 and interval 10 put it at held
   * tick 30.
   */
  public static void beginMagicCast(ManasSkillInstance casting, LivingEntity entity, int mode) {
    if (!(casting.getSkill() instanceof Magic magic)
        || !OverchargeCastState.isQuagmireCast(casting, entity)) {
      return;
    }
    casting.getOrCreateTag().putDouble(OVERCHARGE_MULTIPLIER, 1.0D);
    casting.getOrCreateTag().putInt(OVERCHARGE_NEXT_PULSE, Math.max(1,
        magic.getCastingTime(casting, entity))
        + MisariaConfig.VALUES.quagmireOverchargeIntervalTicks.get());
    casting.markDirty();
  }

  public static void onMagicHeld(ManasSkillInstance casting, LivingEntity entity, int heldTicks, int mode) {
    if (!(casting.getSkill() instanceof Magic magic)
        || !OverchargeCastState.isQuagmireCast(casting, entity)) {
      return;
    }
    // The floor of 1 avoids a zero casting time; nothing happens until the hold lasts longer than
    // the casting time.
    int castingTime = Math.max(1, magic.getCastingTime(casting, entity));
    if (heldTicks <= castingTime) {
      return;
    }
    // Only the server changes the tag, plays effects and sends the message.
    if (entity.level().isClientSide) {
      return;
    }
    // A missing key reads as 0.0, so the floor makes the starting level 1.
    double displayed = Math.max(1.0D,
        casting.getOrCreateTag().getDouble(OVERCHARGE_MULTIPLIER));
    // Each step adds 1 up to the cap and schedules the next one interval ticks later. With cap 3
    // and interval 10, held ticks 30 and 40 give 2 and 3, and at 50 nothing changes. A fractional
    // cap such as 2.5 is reached exactly through Math.min.
    if (heldTicks >= casting.getOrCreateTag().getInt(OVERCHARGE_NEXT_PULSE)) {
      double cap = MisariaConfig.VALUES.quagmireOverchargeCap.get();
      if (displayed < cap) {
        displayed = Math.min(cap, displayed + 1.0D);
        casting.getOrCreateTag().putDouble(OVERCHARGE_MULTIPLIER, displayed);
        casting.getOrCreateTag().putInt(OVERCHARGE_NEXT_PULSE, heldTicks
            + MisariaConfig.VALUES.quagmireOverchargeIntervalTicks.get());
        casting.markDirty();
        OverchargeCastState.syncCurrentCarriers(casting, entity);
        // Pitch rises 0.05 per level, so level 2 plays at 0.85.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
            SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.25F,
            0.75F + (float) displayed * 0.05F);
        if (entity.level() instanceof ServerLevel level) {
          // Particle count is 8 plus twice the truncated level, so level 2 emits 12.
          level.sendParticles(ParticleTypes.ENCHANT, entity.getX(), entity.getY()
                  + entity.getBbHeight() * 0.55D, entity.getZ(), 8 + (int) displayed * 2,
              0.25D, 0.35D, 0.25D, 0.03D);
        }
      }
    }
    // Sent on every held tick past the casting time, not only on steps; the level is truncated to
    // an int and shown as an overlay message.
    if (entity instanceof Player player) {
      player.displayClientMessage(Component.translatable(
              "message.misaria.overcharge", (int) displayed)
          .withStyle(ChatFormatting.RED), true);
    }
  }

  /**
   * Delegates to OverchargeCastState.capture with the projectile and the cast it came from.
   */
  public static void captureProjectileCharge(TensuraProjectile projectile, ManasSkillInstance casting) {
    OverchargeCastState.capture(projectile, casting);
  }

  public static void performArcaneAppraisal(LivingEntity entity) {
    // Server-side players only; other entities and client calls do nothing.
    if (entity.level().isClientSide || !(entity instanceof Player player)) {
      return;
    }
    ObservedMagic observed = findObservedMagic(entity);
    ManasSkill observedMagic = observed == null ? null : observed.magic();
    if (observedMagic == null) {
      player.displayClientMessage(Component.translatable(
              "message.misaria.arcane_appraisal.target_required")
          .withStyle(ChatFormatting.RED), true);
      return;
    }
    // A player that is not a StorageHolder gets no grant and no message. The changed() result
    // picks between the learned and already-known messages.
    if (entity instanceof StorageHolder holder) {
      Skills skills = holder.manasCore$getStorage(SkillStorage.getKey());
      if (SkillGrantService.grantCopied(skills, entity, observedMagic, false,
          true, "quagmire", observed.source()).changed()) {
        player.displayClientMessage(Component.translatable(
                "message.misaria.arcane_appraisal.learned", observedMagic.getName())
            .withStyle(ChatFormatting.AQUA), true);
      } else {
        player.displayClientMessage(Component.translatable(
                "message.misaria.arcane_appraisal.known")
            .withStyle(ChatFormatting.GRAY), true);
      }
    }
  }

  /**
   * Toggle changes apply or remove prodigy and dodge directly; onTick repeats the same through
   * reconcileTogglePassives.
   */
  @Override public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) { applyProdigy(entity, true); applyDodge(instance, entity); }
  @Override public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) { applyProdigy(entity, false); removeDodge(entity); }
  @Override public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
    // Removes the regeneration bonus added in onLearnSkill.
    removeModifier(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, MANA_FONT);
    // Forgetting removes mana font, prodigy and both dodge modifiers, clears overcharge state and
    // reruns the Laplace-factor upkeep, which no tick of this skill will do again, before the
    // parent handler runs.
    applyProdigy(entity, false); removeModifier(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, DODGE_MELEE); removeModifier(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DODGE_PROJECTILE); OverchargeCastState.clearOwnerState(entity); QuagmireLaplaceFactorHelper.maintain(entity); super.onForgetSkill(instance, entity);
  }
  /**
   * Mastery changes the dodge value from 20 to 30 if the skill is toggled on.
   */
  @Override public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) { reconcileTogglePassives(instance, entity); }

  /**
   * Adds or removes the learning-gain and mastery-gain modifiers together.
   */
  private static void applyProdigy(LivingEntity entity, boolean enabled) {
    if (enabled) { addMultiplier(entity, TensuraAttributes.ABILITY_LEARNING_GAIN, PRODIGY_LEARNING); addMultiplier(entity, TensuraAttributes.ABILITY_MASTERY_GAIN, PRODIGY_MASTERY); }
    else { removeModifier(entity, TensuraAttributes.ABILITY_LEARNING_GAIN, PRODIGY_LEARNING); removeModifier(entity, TensuraAttributes.ABILITY_MASTERY_GAIN, PRODIGY_MASTERY); }
  }
  private static void addMultiplier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
    AttributeInstance instance = entity.getAttribute(attribute);
    // ADD_MULTIPLIED_TOTAL with 3.0 multiplies the final value by 4, so a gain of 1.0 becomes 4.0.
    if (instance != null) instance.addOrReplacePermanentModifier(new AttributeModifier(id, 3.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
  }
  private static void applyDodge(ManasSkillInstance skill, LivingEntity entity) {
    // Both dodge attributes get the same flat amount: 30 once mastered, otherwise 20.
    double chance = skill.isMastered(entity) ? 30.0D : 20.0D;
    addValue(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, DODGE_MELEE, chance);
    addValue(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DODGE_PROJECTILE, chance);
  }

  /**
   * Brings prodigy and dodge into line with isToggled(); repeated calls only replace modifiers
   * with the same id.
   */
  private static void reconcileTogglePassives(ManasSkillInstance skill, LivingEntity entity) {
    applyProdigy(entity, skill.isToggled());
    if (skill.isToggled()) {
      applyDodge(skill, entity);
    } else {
      removeDodge(entity);
    }
  }

  private static void removeDodge(LivingEntity entity) {
    removeModifier(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, DODGE_MELEE);
    removeModifier(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DODGE_PROJECTILE);
  }
  private static void addValue(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id, double value) {
    AttributeInstance instance = entity.getAttribute(attribute);
    if (instance != null) instance.addOrReplacePermanentModifier(new AttributeModifier(id, value, AttributeModifier.Operation.ADD_VALUE));
  }
  /**
   * Does nothing when the entity lacks the attribute.
   */
  private static void removeModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
    AttributeInstance instance = entity.getAttribute(attribute);
    if (instance != null) {
      instance.removeModifier(id);
    }
  }

  /**
   * Pairs a copyable magic with the entity it came from; source is null when a projectile's owner
   * is not a living entity.
   */
  private record ObservedMagic(ManasSkill magic, LivingEntity source) {}

  private static ObservedMagic findObservedMagic(LivingEntity user) {
    // Projectiles within 20 blocks are checked first. A projectile with a null, temporary or
    // non-Magic skill falls through to the caster search, but one whose magic fails canCopy
    // returns null without trying the caster.
    if (ObjectSelectionHelper.getTargetingEntity(user, 20.0D, 1.0D, false, false) instanceof TensuraProjectile circle
        && circle.getSkill() != null
        && !circle.getSkill().isTemporarySkill()
        && circle.getSkill().getSkill() instanceof Magic) {
      ManasSkill magicSkill = circle.getSkill().getSkill();
      LivingEntity source = circle.getOwner() instanceof LivingEntity living ? living : null;
      return CopyRulesConfig.canCopy(magicSkill, "quagmire", source)
          ? new ObservedMagic(magicSkill, source) : null;
    }
    // With no projectile match, the entity targeted within 20 blocks is checked as a caster.
    LivingEntity caster = ObjectSelectionHelper.getTargetingEntity(user, 20.0D, false);
    if (caster == null) {
      return null;
    }

    // The first held Magic that copy rules allow is chosen, following getHeldSkills order. A held
    // skill with no stored instance on the caster is kept by orElse(true); only stored temporary
    // instances are filtered out.
    return SkillAPI.getSkillsFrom(caster).getHeldSkills().stream()
        .filter(ticking -> SkillAPI.getSkillsFrom(caster).getSkill(ticking.getSkill())
            .map(known -> !known.isTemporarySkill()).orElse(true))
        .map(TickingSkill::getSkill)
        .filter(Magic.class::isInstance)
        .filter(magic -> CopyRulesConfig.canCopy(magic, "quagmire", caster))
        .map(magic -> new ObservedMagic(magic, caster))
        .findFirst()
        .orElse(null);
  }
}
