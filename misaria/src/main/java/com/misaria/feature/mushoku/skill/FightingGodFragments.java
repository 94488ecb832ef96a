/*
 * Fighting God fragments are clone bodies that split from an owner player and later merge back,
 * with body mass kept as whole numbers. spawn creates each fragment and records its UUID in the
 * owner's skill tag. tickOwner runs every fifth server tick: it spawns queued reforms, steers each
 * tracked fragment by the current command, and under MERGE folds equal-mass bodies together. The
 * skill tag holds the owner's mass, the tracked UUID list, pending reforms, a merge lock and a
 * roster generation, which validateFragment compares with each fragment so that
 * removeOwnedFragments can invalidate fragments it could not reach.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.feature.mushoku.item.BoundFightingArmorItem;
import com.misaria.platform.compat.TensuraEnergyAccess;
import com.misaria.platform.config.MisariaConfig;
import com.misaria.registry.MisariaSkills;
import com.misaria.shared.combat.BodyMassMath;
import com.misaria.shared.relationship.MisariaAllyHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.tslat.smartbrainlib.util.BrainUtils;

/** Discrete owner-controlled CloneEntity projections linked by exact body mass. */
public final class FightingGodFragments {
   /**
    * Persistent-data keys written on each fragment; MASS, MERGE_LOCK_UNTIL and ROSTER_GENERATION
    * are also used as keys in the owner's skill tag.
    */
   public static final String FRAGMENT = "misaria_fighting_god_fragment";
   public static final String MASS = "misaria_fighting_god_mass";
   public static final String COMMAND = "misaria_fighting_god_command";
   public static final String INVULNERABLE_UNTIL = "misaria_fighting_god_invulnerable_until";
   public static final String MERGE_LOCK_UNTIL = "misaria_fighting_god_merge_lock_until";
   public static final String OWNER_UUID = "misaria_fighting_god_owner";
   public static final String ROSTER_GENERATION = "misaria_fighting_god_roster_generation";
   /**
    * Command codes stored under COMMAND; drive and tickOwner test only for MERGE, so any other
    * value takes the fighting path.
    */
   public static final int FIGHT = 0;
   public static final int MERGE = 1;
   public static final int FOLLOW = 0;
   /**
    * Reach in blocks, in every direction around the owner's bounding box, used by ownedFragments
    * when it searches for fragments by area.
    */
   public static final double COMMAND_RADIUS = 128.0D;

   /**
    * Skill-tag list of fragment UUIDs as strings, maintained by track and untrack and read by
    * resolveTracked.
    */
   private static final String TRACKED_FRAGMENTS = "misaria_fighting_god_fragments";
   private static final String PENDING_REFORMS = "misaria_fighting_god_pending_reforms";
   /**
    * Modifier id, so applyCombatSpeed replaces the same modifier instead of stacking a new one,
    * and removeCombatSpeed can remove it by id.
    */
   private static final ResourceLocation COMBAT_SPEED = ResourceLocation.fromNamespaceAndPath("misaria", "fragment_combat_speed");

   private FightingGodFragments() {
   }

   /**
    * Upper bound for any mass: the configured fragment count, raised to at least 1, passed through
    * BodyMassMath.maximumPowerOfTwo; normalizeMass and both merge paths read it.
    */
   public static int maxMass() {
      int configured = Math.max(1, MisariaConfig.VALUES.fightingGodMaximumFragments.get());
      return BodyMassMath.maximumPowerOfTwo(configured);
   }

   /**
    * Builds a fragment, or returns null on the client, for mass zero or below, when no
    * collision-free spot is found, or when the level rejects the entity. The mass is normalized,
    * and the fragment copies the owner's stats, skills, maximum magicule and aura, and as much of
    * the owner's current magicule as its maximum allows.
    */
   public static CloneEntity spawn(ManasSkillInstance skill, LivingEntity owner, Vec3 position, int mass, int command) {
      if (owner.level().isClientSide || mass <= 0) {
         return null;
      }

      final int normalizedMass = normalizeMass(mass);
      final Vec3 raised = position.add(0.0D, 0.15D, 0.0D);
      final CloneEntity clone = new CloneEntity(HumanEntityTypes.CLONE.get(), owner.level());
      if (owner instanceof Player player) {
         // Taming is done only for player owners, and isOwnedBy is what resolveTracked and
         // ownedFragments later use to find the fragment.
         clone.tame(player);
      }

      clone.setSkill(skill);
      clone.copyStatsAndSkills(owner, CloneEntity.CopySkill.ALL, true);
      EnergyHelper.setMaxMagicule(clone, EnergyHelper.getMaxMagicule(owner));
      EnergyHelper.setMaxAura(clone, EnergyHelper.getMaxAura(owner));
      TensuraEnergyAccess.setMagicule(clone, Math.min(EnergyHelper.getMaxMagicule(clone), TensuraEnergyAccess.getMagicule(owner)));
      clone.setPos(raised);
      CloneEntity.copyRotation(owner, clone);

      clone.getPersistentData().putBoolean(FRAGMENT, true);
      clone.getPersistentData().putUUID(OWNER_UUID, owner.getUUID());
      clone.getPersistentData().putLong(ROSTER_GENERATION, rosterGeneration(skill));
      clone.getPersistentData().putInt(MASS, normalizedMass);
      clone.getPersistentData().putInt(COMMAND, command);
      // For 60 ticks after spawning, the fragment cannot be hurt (isInvulnerable) and cannot merge
      // (canMerge), so a fresh split is not folded back at once.
      final long lockedUntil = owner.level().getGameTime() + 60L;
      clone.getPersistentData().putLong(INVULNERABLE_UNTIL, lockedUntil);
      clone.getPersistentData().putLong(MERGE_LOCK_UNTIL, lockedUntil);
      // The clone's own copy of the skill gets the same mass, so code reading the clone's skill
      // sees its share and not the owner's.
      SkillAPI.getSkillsFrom(clone).getSkill(skill.getSkill()).ifPresent(copy -> {
         copy.getOrCreateTag().putInt(MASS, normalizedMass);
         copy.markDirty();
      });
      clone.setLife(-1);
      clone.setWandering(command != FIGHT);
      clone.setRemainingFireTicks(0);
      // The copied Golden Shell scale modifier is stripped; updateScale then sizes the clone from
      // its mass alone.
      GoldenShellSkill.removeModifier(clone, Attributes.SCALE, GoldenShellSkill.BODY_SCALE);
      updateScale(clone);

      // Runs after updateScale because the collision search uses the clone's resized bounding box.
      final Vec3 safe = collisionSafeSpawn(clone, raised);
      if (safe == null) {
         clone.remove();
         return null;
      }
      clone.setPos(safe);
      clone.setHealth(clone.getMaxHealth());
      // The harmful effects are collected into a list before removal so the active-effect
      // collection is not changed while it is being streamed.
      clone.getActiveEffects().stream()
         .filter(effect -> effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL)
         .map(MobEffectInstance::getEffect)
         .toList()
         .forEach(clone::removeEffect);
      for (EquipmentSlot slot : EquipmentSlot.values()) {
         ItemStack equipped = owner.getItemBySlot(slot);
         if (!equipped.isEmpty()) {
            // Bound armor is rebound to the clone's UUID, and any other item is copied; these go
            // in as fake items for display.
            ItemStack visual = BoundFightingArmorItem.isBound(equipped)
               ? BoundFightingArmorItem.bind(equipped.getItem(), clone.getUUID())
               : equipped.copy();
            clone.addFakeItem(slot, visual);
         }
      }
      if (!owner.level().addFreshEntity(clone)) {
         clone.discard();
         return null;
      }
      // Tracking happens only after addFreshEntity succeeds, so the roster never lists an entity
      // that was never added.
      track(skill, clone.getUUID());
      // Larger bodies make a bigger mist, with a floor of 20: for example mass 4 gives 40 smoke
      // particles.
      mist(clone.position(), owner.level(), Math.max(20, normalizedMass * 10));
      return clone;
   }

   /**
    * Owner driver. The 5-tick gate makes every step here run at a quarter of tick rate. Reforms
    * are spawned first, so fragments they create are already in the list that resolveTracked
    * returns.
    */
   public static void tickOwner(Player owner, ManasSkillInstance skill, int command) {
      if (owner.level().isClientSide || owner.tickCount % 5 != 0) {
         return;
      }

      processPendingReforms(owner, skill);
      // A stored mass that normalizes differently, such as one left from a lower configured
      // maximum, is rewritten so later equality checks compare normalized values.
      int normalized = normalizeMass(skill.getOrCreateTag().getInt(MASS));
      if (skill.getOrCreateTag().getInt(MASS) != normalized) {
         skill.getOrCreateTag().putInt(MASS, normalized);
         skill.markDirty();
      }

      List<CloneEntity> fragments = resolveTracked(owner, skill);
      for (CloneEntity fragment : fragments) {
         // Fragments in another dimension are skipped here; for MERGE, drive only brings back a
         // fragment in the owner's level, by pathing or teleporting it.
         if (fragment.level() != owner.level() || fragment.isRemoved()) {
            continue;
         }
         fragment.getPersistentData().putInt(COMMAND, command);
         updateScale(fragment);
         drive(fragment, owner, command);

         // A spatial command cannot merge parts still separated by empty space.
         if (command == MERGE
            && canMerge(fragment, owner.level().getGameTime())
            && canOwnerMerge(skill, owner.level().getGameTime())
            && fragment.distanceToSqr(owner) <= mergeDistanceSqr(fragment, owner)) {
            // After a merge the owner's mass has grown, so a second fragment of the old mass in
            // this same pass fails the equal-mass check in mergeIntoOwner.
            mergeIntoOwner(owner, skill, fragment);
         }
      }

      if (command == MERGE) {
         // Fragment pairs are merged after the owner merges, and merged fragments stay in the
         // list, so mergeTouchingFragments has to skip removed entries.
         mergeTouchingFragments(fragments, skill, owner.level().getGameTime());
      }
   }

   /**
    * Area search in the owner's current level only, unlike resolveTracked, which looks up tracked
    * UUIDs across every server level.
    */
   public static List<CloneEntity> ownedFragments(LivingEntity owner) {
      return owner.level().getEntitiesOfClass(
         CloneEntity.class,
         owner.getBoundingBox().inflate(COMMAND_RADIUS),
         clone -> isFragment(clone) && clone.isAlive() && clone.isOwnedBy(owner)
      );
   }

   /**
    * Only fragments currently set to FIGHT join in; protected targets, dead targets and null
    * arguments are ignored.
    */
   public static void retaliate(LivingEntity owner, LivingEntity target) {
      if (owner == null || target == null || !target.isAlive() || MisariaAllyHelper.isProtected(owner, target)) {
         return;
      }
      for (CloneEntity fragment : ownedFragments(owner)) {
         if (fragment.getPersistentData().getInt(COMMAND) == FIGHT) {
            assignTarget(fragment, target);
         }
      }
   }

   /**
    * Returns null when no tracked fragment resolves.
    */
   public static CloneEntity largestFragment(LivingEntity owner, ManasSkillInstance skill) {
      return resolveTracked(owner, skill).stream()
         .max(Comparator.comparingInt(FightingGodFragments::mass))
         .orElse(null);
   }

   public static boolean isFragment(LivingEntity entity) {
      return entity instanceof CloneEntity && entity.getPersistentData().getBoolean(FRAGMENT);
   }

   /**
    * Reads the fragment's mass through normalizeMass; a missing tag reads as 0 and is passed
    * through normalizeMass unchanged in form.
    */
   public static int mass(LivingEntity entity) {
      return normalizeMass(entity.getPersistentData().getInt(MASS));
   }

   /**
    * Bumping the generation first means any fragment both sweeps miss (another dimension, unloaded
    * chunk) fails validateFragment later. Both tag lists are then dropped, which also cancels
    * queued reforms.
    */
   public static void removeOwnedFragments(LivingEntity owner, ManasSkillInstance skill) {
      skill.getOrCreateTag().putLong(ROSTER_GENERATION, rosterGeneration(skill) + 1L);
      for (CloneEntity fragment : resolveTracked(owner, skill)) {
         fragment.remove();
      }
      // Also sweep nearby owned fragments that the tracked UUID list may have missed.
      for (CloneEntity fragment : ownedFragments(owner)) {
         fragment.remove();
      }
      skill.getOrCreateTag().remove(TRACKED_FRAGMENTS);
      skill.getOrCreateTag().remove(PENDING_REFORMS);
      skill.markDirty();
   }

   /**
    * A fragment is stale when it lacks an owner UUID or when its stored roster
    * generation no longer matches the owner's skill.
    */
   public static boolean validateFragment(CloneEntity fragment) {
      // Entities that are not fragments, and all client-side calls, count as valid so that callers
      // leave them alone.
      if (!isFragment(fragment) || fragment.level().isClientSide) {
         return true;
      }
      CompoundTag data = fragment.getPersistentData();
      if (!data.hasUUID(OWNER_UUID) || fragment.getServer() == null) {
         return false;
      }
      Player owner = fragment.getServer().getPlayerList().getPlayer(data.getUUID(OWNER_UUID));
      if (owner == null) {
         // The owner is offline; keep the fragment.
         return true;
      }
      ManasSkillInstance skill = SkillAPI.getSkillsFrom(owner)
         .getSkill(MisariaSkills.FIGHTING_GOD.get())
         .orElse(null);
      // If the owner is online but no longer has the skill, the fragment is stale too.
      return skill != null && data.getLong(ROSTER_GENERATION) == rosterGeneration(skill);
   }

   /**
    * The generation is created on first use as a random long, so a new skill instance does not
    * share a value with fragments from an earlier roster.
    */
   private static long rosterGeneration(ManasSkillInstance skill) {
      CompoundTag tag = skill.getOrCreateTag();
      if (!tag.contains(ROSTER_GENERATION, Tag.TAG_LONG)) {
         tag.putLong(ROSTER_GENERATION, ThreadLocalRandom.current().nextLong());
         skill.markDirty();
      }
      return tag.getLong(ROSTER_GENERATION);
   }

   /**
    * Queues a fragment to be spawned later at a recorded dimension and position. The delay is at
    * least one tick, and mass is normalized when queued.
    */
   public static void queueReform(ManasSkillInstance skill, Level originLevel, Vec3 position, int mass, int command, int delayTicks) {
      CompoundTag pending = new CompoundTag();
      pending.putString("dimension", originLevel.dimension().location().toString());
      pending.putDouble("x", position.x);
      pending.putDouble("y", position.y);
      pending.putDouble("z", position.z);
      pending.putInt("mass", normalizeMass(mass));
      pending.putInt("command", command);
      pending.putLong("due", originLevel.getGameTime() + Math.max(1, delayTicks));
      ListTag list = skill.getOrCreateTag().getList(PENDING_REFORMS, Tag.TAG_COMPOUND);
      list.add(pending);
      skill.getOrCreateTag().put(PENDING_REFORMS, list);
      skill.markDirty();
   }

   /**
    * Spawns only entries that are due and whose dimension matches the owner's current level,
    * because spawn always uses the owner's level. Entries from other dimensions wait until the
    * owner returns. The list is rebuilt and written back on each run that finds entries.
    */
   private static void processPendingReforms(Player owner, ManasSkillInstance skill) {
      ListTag pending = skill.getOrCreateTag().getList(PENDING_REFORMS, Tag.TAG_COMPOUND);
      if (pending.isEmpty()) {
         return;
      }
      ListTag remaining = new ListTag();
      long now = owner.level().getGameTime();
      String dimension = owner.level().dimension().location().toString();
      for (int index = 0; index < pending.size(); index++) {
         CompoundTag entry = pending.getCompound(index);
         if (now >= entry.getLong("due") && dimension.equals(entry.getString("dimension"))) {
            Vec3 position = new Vec3(entry.getDouble("x"), entry.getDouble("y"), entry.getDouble("z"));
            CloneEntity reformed = spawn(skill, owner, position, entry.getInt("mass"), entry.getInt("command"));
            // A failed reform stays pending and is retried 20 ticks later.
            if (reformed == null) {
               entry.putLong("due", now + 20L);
               remaining.add(entry.copy());
            }
         } else {
            remaining.add(entry.copy());
         }
      }
      skill.getOrCreateTag().put(PENDING_REFORMS, remaining);
      skill.markDirty();
   }

   /**
    * Rebuilds the list without every copy of the id; an id that is absent leaves the list
    * unchanged but still marks the skill dirty.
    */
   public static void untrack(ManasSkillInstance skill, UUID id) {
      ListTag stored = skill.getOrCreateTag().getList(TRACKED_FRAGMENTS, Tag.TAG_STRING);
      ListTag updated = new ListTag();
      for (int i = 0; i < stored.size(); i++) {
         if (!stored.getString(i).equals(id.toString())) {
            updated.add(StringTag.valueOf(stored.getString(i)));
         }
      }
      skill.getOrCreateTag().put(TRACKED_FRAGMENTS, updated);
      skill.markDirty();
   }

   /**
    * Sound plus three particle bursts around the given point. The wax and poof counts scale down
    * from count with floors: count 24 gives 24 smoke, 12 wax and 8 poof. Particles are sent only
    * from a server level.
    */
   public static void mist(Vec3 position, Level level, int count) {
      level.playSound(
         null,
         position.x,
         position.y,
         position.z,
         SoundEvents.FIRE_EXTINGUISH,
         SoundSource.PLAYERS,
         1.15F,
         0.45F
      );
      if (level instanceof ServerLevel server) {
         server.sendParticles(
            ParticleTypes.LARGE_SMOKE,
            position.x,
            position.y + 0.8D,
            position.z,
            count,
            0.65D,
            0.8D,
            0.65D,
            0.025D
         );
         server.sendParticles(
            ParticleTypes.WAX_ON,
            position.x,
            position.y + 0.8D,
            position.z,
            Math.max(12, count / 2),
            0.55D,
            0.75D,
            0.55D,
            0.04D
         );
         server.sendParticles(
            ParticleTypes.POOF,
            position.x,
            position.y + 0.8D,
            position.z,
            Math.max(8, count / 3),
            0.45D,
            0.65D,
            0.45D,
            0.08D
         );
      }
   }

   /**
    * MERGE clears the target and brings the fragment to the owner: pathing when within 32 blocks,
    * otherwise teleporting to a collision-free spot 1.5 blocks opposite the owner's look
    * direction. The teleport is skipped if no spot is found. Any other command keeps a valid
    * target or picks the nearest unprotected Enemy within 24 blocks.
    */
   private static void drive(CloneEntity fragment, Player owner, int command) {
      if (command == MERGE) {
         assignTarget(fragment, null);
         if (fragment.distanceToSqr(owner) > 32.0D * 32.0D) {
            Vec3 arrival = collisionSafeSpawn(fragment, owner.position().add(owner.getLookAngle().reverse().scale(1.5D)));
            if (arrival != null) {
               fragment.teleportTo(arrival.x, arrival.y, arrival.z);
            }
         } else {
            fragment.getNavigation().moveTo(owner, 1.05D);
         }
         return;
      }

      LivingEntity target = BrainUtils.getTargetOfEntity(fragment, fragment.getTarget());
      // A target that is dead, missing or now under the owner's protection is replaced.
      if (target == null || !target.isAlive() || MisariaAllyHelper.isProtected(owner, target)) {
         target = fragment.level().getEntitiesOfClass(
            LivingEntity.class,
            fragment.getBoundingBox().inflate(24.0D),
            candidate -> candidate instanceof Enemy && candidate.isAlive() && !MisariaAllyHelper.isProtected(owner, candidate)
         ).stream().min(Comparator.comparingDouble(fragment::distanceToSqr)).orElse(null);
         assignTarget(fragment, target);
      }

      // With nothing to fight the fragment wanders at normal speed; with a target it stops
      // wandering, gains the combat speed bonus and chases at 1.45.
      if (target == null) {
         fragment.setWandering(true);
         removeCombatSpeed(fragment);
      } else {
         fragment.setWandering(false);
         applyCombatSpeed(fragment);
         fragment.getLookControl().setLookAt(target, 60.0F, 60.0F);
         fragment.getNavigation().moveTo(target, 1.45D);
         fragment.setAggressive(true);
      }
   }

   /**
    * A target is written into the vanilla target, the brain memory and both last-hurt links, so
    * both targeting systems agree.
    */
   private static void assignTarget(CloneEntity fragment, LivingEntity target) {
      if (target == null) {
         SubordinateHelper.removeTarget(fragment);
         fragment.setAggressive(false);
      } else {
         SubordinateHelper.setAggressive(fragment);
         fragment.setTarget(target);
         BrainUtils.setTargetOfEntity(fragment, target);
         fragment.setLastHurtMob(target);
         fragment.setLastHurtByMob(target);
      }
   }

   /**
    * Merges only when masses are equal and the owner is below the maximum. The owner heals half
    * its max health scaled by the fragment's health fraction, with a floor of 0.2. For example, a
    * fragment at 10/40 on a 20-health owner heals 20*0.5*0.25 = 2.5, and one at 4/40 still heals
    * 2.0.
    */
   private static void mergeIntoOwner(Player owner, ManasSkillInstance skill, CloneEntity fragment) {
      int current = normalizeMass(skill.getOrCreateTag().getInt(MASS));
      if (fragment.isRemoved() || fragment.level() != owner.level() || current != mass(fragment) || current >= maxMass()) {
         return;
      }
      int mergedMass = BodyMassMath.mergeEqual(current, mass(fragment), maxMass());
      skill.getOrCreateTag().putInt(MASS, mergedMass);
      skill.markDirty();
      float condition = Math.max(0.2F, fragment.getHealth() / Math.max(1.0F, fragment.getMaxHealth()));
      owner.heal(owner.getMaxHealth() * 0.5F * condition);
      mist(fragment.position(), owner.level(), 50);
      untrack(skill, fragment.getUUID());
      fragment.remove();
      // Runs after removal, so the owner's body is resized to the merged mass.
      GoldenShellSkill.applyBaseBody(owner, bodyScale(mergedMass));
   }

   /**
    * Two bodies count as touching when their centers are within half-width plus half-width plus
    * 0.30. For example, two bodies 0.6 wide give radius 0.9 and a squared limit of 0.81.
    */
   private static double mergeDistanceSqr(LivingEntity first, LivingEntity second) {
      double radius = first.getBbWidth() * 0.5D + second.getBbWidth() * 0.5D + 0.30D;
      return radius * radius;
   }

   /**
    * Width and height are both set to the scale factor for the current mass.
    */
   private static void updateScale(CloneEntity clone) {
      double factor = bodyScale(mass(clone));
      clone.setHeight((float)factor);
      clone.setWidth((float)factor);
   }

   private static void applyCombatSpeed(CloneEntity clone) {
      AttributeInstance speed = clone.getAttribute(Attributes.MOVEMENT_SPEED);
      if (speed != null) {
         // Adds 65% of total movement speed; addOrReplace keeps repeated calls each tick from
         // stacking.
         speed.addOrReplacePermanentModifier(new AttributeModifier(COMBAT_SPEED, 0.65D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
      }
   }

   private static void removeCombatSpeed(CloneEntity clone) {
      AttributeInstance speed = clone.getAttribute(Attributes.MOVEMENT_SPEED);
      if (speed != null) {
         speed.removeModifier(COMBAT_SPEED);
      }
   }

   /**
    * Passes the normalized mass, the maximum, the configured full body scale and 0.45 to
    * BodyMassMath.scaleForMass.
    */
   public static double bodyScale(int mass) {
      double full = MisariaConfig.VALUES.goldenShellBodyScale.get();
      return BodyMassMath.scaleForMass(normalizeMass(mass), maxMass(), full, 0.45D);
   }

   public static int normalizeMass(int value) {
      return BodyMassMath.normalize(value, maxMass());
   }

   /**
    * Entities with no stored time read 0, so they are never invulnerable here.
    */
   public static boolean isInvulnerable(LivingEntity entity) {
      return entity.level().getGameTime() < entity.getPersistentData().getLong(INVULNERABLE_UNTIL);
   }

   /**
    * Sets the owner's merge lock, which canOwnerMerge checks before any fragment can merge into
    * the owner.
    */
   public static void lockOwner(ManasSkillInstance skill, long until) {
      skill.getOrCreateTag().putLong(MERGE_LOCK_UNTIL, until);
      skill.markDirty();
   }

   private static boolean canMerge(CloneEntity clone, long now) {
      return now >= clone.getPersistentData().getLong(MERGE_LOCK_UNTIL);
   }

   private static boolean canOwnerMerge(ManasSkillInstance skill, long now) {
      return now >= skill.getOrCreateTag().getLong(MERGE_LOCK_UNTIL);
   }

   /**
    * Pairwise pass in list order: each live, unlocked receiver absorbs every later touching donor
    * of equal mass in the same level. Its mass is reread for each donor, so after growing, a
    * receiver only matches donors of the new mass. Donors are removed here, so when the loop
    * reaches them as receivers they fail the isRemoved check.
    */
   private static void mergeTouchingFragments(List<CloneEntity> fragments, ManasSkillInstance skill, long now) {
      for (int i = 0; i < fragments.size(); i++) {
         CloneEntity receiver = fragments.get(i);
         if (!receiver.isAlive() || receiver.isRemoved() || !canMerge(receiver, now)) {
            continue;
         }
         for (int j = i + 1; j < fragments.size(); j++) {
            CloneEntity donor = fragments.get(j);
            if (!donor.isAlive()
               || donor.isRemoved()
               || receiver.level() != donor.level()
               || mass(receiver) >= maxMass()
               || !canMerge(donor, now)
               || receiver.distanceToSqr(donor) > mergeDistanceSqr(receiver, donor)
               || mass(donor) != mass(receiver)) {
               continue;
            }
            int mergedMass = BodyMassMath.mergeEqual(mass(receiver), mass(donor), maxMass());
            receiver.getPersistentData().putInt(MASS, mergedMass);
            // The receiver's skill copy is kept equal to its persistent mass, as in spawn.
            SkillAPI.getSkillsFrom(receiver).getSkill(skill.getSkill()).ifPresent(copy -> {
               copy.getOrCreateTag().putInt(MASS, mergedMass);
               copy.markDirty();
            });
            updateScale(receiver);
            mist(donor.position(), donor.level(), 24);
            untrack(skill, donor.getUUID());
            donor.remove();
         }
      }
   }

   /**
    * Looks for a free spot near the requested point. Ring 0 tests the point itself; rings 1 to 4
    * test ring*8 evenly spaced angles at radius ring*0.65, for example 16 points 1.3 blocks out on
    * ring 2. Each point is raised in ten steps of 0.4, up to 3.6 blocks. That makes 810 boxes at
    * most, each inflated by 0.08; the first free one is returned, or null.
    */
   private static Vec3 collisionSafeSpawn(LivingEntity body, Vec3 requested) {
      for (int ring = 0; ring < 5; ring++) {
         int samples = ring == 0 ? 1 : ring * 8;
         for (int sample = 0; sample < samples; sample++) {
            double angle = samples == 1 ? 0.0D : 2.0D * Math.PI * sample / samples;
            Vec3 horizontal = new Vec3(Math.cos(angle) * ring * 0.65D, 0.0D, Math.sin(angle) * ring * 0.65D);
            for (int step = 0; step < 10; step++) {
               Vec3 candidate = requested.add(horizontal).add(0.0D, step * 0.4D, 0.0D);
               AABB box = body.getBoundingBox().move(candidate.subtract(body.position())).inflate(0.08D);
               if (body.level().noCollision(body, box)) {
                  return candidate;
               }
            }
         }
      }
      return null;
   }

   /**
    * Adds the UUID only if it is not already listed, so the roster holds no duplicates.
    */
   private static void track(ManasSkillInstance skill, UUID id) {
      ListTag stored = skill.getOrCreateTag().getList(TRACKED_FRAGMENTS, Tag.TAG_STRING);
      for (int i = 0; i < stored.size(); i++) {
         if (stored.getString(i).equals(id.toString())) {
            return;
         }
      }
      stored.add(StringTag.valueOf(id.toString()));
      skill.getOrCreateTag().put(TRACKED_FRAGMENTS, stored);
      skill.markDirty();
   }

   /**
    * Resolves each tracked UUID by searching every server level, keeping only live,
    * fragment-flagged clones owned by this owner. Malformed strings and missing entities are
    * skipped, but the stored list is not pruned. Returns an empty list when the owner has no
    * server.
    */
   private static List<CloneEntity> resolveTracked(LivingEntity owner, ManasSkillInstance skill) {
      List<CloneEntity> resolved = new ArrayList<>();
      if (owner.getServer() == null) {
         return resolved;
      }
      ListTag stored = skill.getOrCreateTag().getList(TRACKED_FRAGMENTS, Tag.TAG_STRING);
      for (int i = 0; i < stored.size(); i++) {
         try {
            UUID id = UUID.fromString(stored.getString(i));
            CloneEntity found = null;
            for (ServerLevel level : owner.getServer().getAllLevels()) {
               if (level.getEntity(id) instanceof CloneEntity clone
                  && clone.isAlive()
                  && isFragment(clone)
                  && clone.isOwnedBy(owner)) {
                  found = clone;
                  break;
               }
            }
            if (found != null) {
               resolved.add(found);
            }
         } catch (IllegalArgumentException ignored) {
         }
      }
      return resolved;
   }

   private static final class EntityId {
      private static int id(CloneEntity entity) {
         return entity.getId();
      }
   }
}
