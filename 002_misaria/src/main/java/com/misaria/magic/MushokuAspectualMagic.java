/*
 * Base for aspectual magic that sends cost, cast time, EP requirement and cooldown to subclass
 * hooks. It also supplies a mod icon path and a casting circle of the given variant while
 * charging. Learning is refused below the required EP, with a learning cooldown and, for players,
 * a fail sound and message. Subclasses call finishCast at release: it checks hold time and energy,
 * then grants mastery, sets the cooldown, swings and plays the sound.
 */
package com.misaria.magic;

import com.mojang.datafixers.util.Pair;
import com.misaria.util.EpQueries;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public abstract class MushokuAspectualMagic extends AspectualMagic {
   /**
    * Variant of the casting circle drawn while the spell charges.
    */
   private final MagicCircleVariant circle;

   protected MushokuAspectualMagic(AspectualMagic.AspectualType type, MagicCircleVariant circle, String ignoredNativeIcon) {
      super(type);
      this.circle = circle;
   }

   public ResourceLocation getSkillIcon() {
      ResourceLocation registryName = this.getRegistryName();
      String path = registryName == null ? "missing" : registryName.getPath();
      // A registry path such as "water_ball" maps to misaria:textures/magic/water_ball.png.
      // "missing" is used when there is no registry name.
      return ResourceLocation.fromNamespaceAndPath("misaria", "textures/magic/" + path + ".png");
   }

   protected abstract long requiredEp();

   protected abstract double configuredCost(LivingEntity entity, ManasSkillInstance instance, int mode);

   protected abstract int configuredCastTicks();

   /**
    * Mastered casts take as long as normal casts unless a subclass overrides this.
    */
   protected int configuredMasteredCastTicks() {
      return this.configuredCastTicks();
   }

   /**
    * Returns 2 when mastered and 3 otherwise; a value of 0 or less makes finishCast set no
    * cooldown.
    */
   protected int configuredCooldownSeconds(LivingEntity entity, ManasSkillInstance instance, int mode) {
      return instance.isMastered(entity) ? 2 : 3;
   }

   protected float castingCircleSize(ManasSkillInstance instance, LivingEntity caster, int mode) {
      return 0.75F;
   }

   protected boolean castingCircleAtFeet(ManasSkillInstance instance, LivingEntity caster, int mode) {
      return false;
   }

   protected boolean usesNativeCastingCircle() {
      return true;
   }

   public int getDefaultCastTime() {
      return this.configuredCastTicks();
   }

   public int getMasteryCastTime() {
      return this.configuredMasteredCastTicks();
   }

   public int getMaxMastery() {
      return MAGIC_CONFIG.AspectualMagic.masteryHigh;
   }

   /**
    * Single-mode magic always reports the id "default".
    */
   public String getModeId(ManasSkillInstance instance, int mode) {
      return this.getModes(instance) <= 1 ? "default" : super.getModeId(instance, mode);
   }

   public double getMagiculeCost(LivingEntity caster, ManasSkillInstance instance, int mode) {
      return this.configuredCost(caster, instance, mode);
   }

   /**
    * The parent's rules are checked before EP. An EP failure sets the learning-fail cooldown, and
    * only players also get the fail sound and a red action-bar message.
    */
   public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
      if (!super.canLearnSkill(instance, entity)) {
         return false;
      } else if (EpQueries.meets(entity, this.requiredEp())) {
         return true;
      } else {
         instance.setCoolDowns(TensuraSkill.BASE_CONFIG.Learning.learningFailCooldown);
         if (entity instanceof Player player) {
            player.playNotifySound((SoundEvent)TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
            player.displayClientMessage(Component.translatable("misaria.magic.learning.too_weak").withStyle(ChatFormatting.RED), true);
         }

         return false;
      }
   }

   protected void applyCastingVisual(ManasSkillInstance instance, Player player, int chargeTime, int mode, int castTime) {
      super.applyCastingVisual(instance, player, chargeTime, mode, castTime);
      // Instant casts, with castTime of 1 or less, draw no circle; the circle shows the magicule
      // cost as the pair (0, cost).
      if (this.usesNativeCastingCircle() && castTime > 1) {
         MagicCircle.castMagicCircle(this.castingCircleSize(instance, player, mode), 25, this.circle, this.castingCircleAtFeet(instance, player, mode), player, instance.getOrCreateTag(), 0.75F, Vec3.ZERO, instance, mode, Pair.of(0.0D, this.getMagiculeCost(player, instance, mode)));
      }

   }

   /**
    * Returns false with no side effects when held for less than the casting time or when the
    * energy check fails. On success it adds a mastery point, sets the per-mode cooldown, swings
    * the main hand and plays the sound at the caster, and true tells the caller the cast went
    * through.
    */
   protected final boolean finishCast(ManasSkillInstance instance, LivingEntity player, int heldTicks, int mode, SoundEvent sound) {
      if (heldTicks < this.getCastingTime(instance, player) || EnergyHelper.isOutOfEnergy(player, instance, mode)) {
         return false;
      }

      instance.addMasteryPoint(player);
      int cooldown = this.configuredCooldownSeconds(player, instance, mode);
      if (cooldown > 0) {
         instance.setCoolDown(cooldown, mode);
      }

      player.swing(InteractionHand.MAIN_HAND, true);
      player.level().playSound(null, player.getX(), player.getY(), player.getZ(), sound, TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
      return true;
   }
}
