/*
 * Manages an owner's fragment clones, which share one mass budget with the owner. spawn summons a
 * clone, stamps its persistent data with owner, mass, command, roster generation and timed locks,
 * and adds its UUID to the skill tag's roster. tickOwner runs every fifth server tick: it spawns
 * queued reforms, resolves the roster to live clones, drives each one, and in merge mode folds
 * equal-mass fragments into the owner or into each other. The skill tag holds the owner's mass,
 * roster, pending reforms, generation and merge lock. removeOwnedFragments bumps the generation so
 * that validateFragment rejects any fragment stamped earlier.
 */
package com.misaria.skill;

import com.misaria.compat.TensuraEnergyAccess;
import com.misaria.config.MisariaConfig;
import com.misaria.item.BoundFightingArmorItem;
import com.misaria.registry.MisariaSkills;
import com.misaria.util.BodyMassMath;
import com.misaria.util.MisariaAllyHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.extra.BodyDoubleSkill;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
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

/** Tracks the Fighting God's fragments as clone entities sharing the owner's mass budget. */
public final class FightingGodFragments {
    /**
     * Persistent-data keys. MASS, MERGE_LOCK_UNTIL and ROSTER_GENERATION are written both on
     * fragment clones and on the owner's skill tag.
     */
    public static final String FRAGMENT = "misaria_fighting_god_fragment";
    public static final String MASS = "misaria_fighting_god_mass";
    public static final String COMMAND = "misaria_fighting_god_command";
    public static final String INVULNERABLE_UNTIL = "misaria_fighting_god_invulnerable_until";
    public static final String MERGE_LOCK_UNTIL = "misaria_fighting_god_merge_lock_until";
    public static final String OWNER_UUID = "misaria_fighting_god_owner";
    public static final String ROSTER_GENERATION = "misaria_fighting_god_roster_generation";
    /**
     * Command values stored under COMMAND. drive tests only for MERGE, so every other value takes
     * the fight path.
     */
    public static final int FIGHT = 0;
    public static final int FOLLOW = 0;
    public static final int MERGE = 1;
    /**
     * Half-extent added around the owner's bounding box when ownedFragments scans for fragments.
     */
    public static final double COMMAND_RADIUS = 128.0D;

    /**
     * Skill-tag list of fragment UUID strings. PENDING_REFORMS is a list of compound entries with
     * dimension, x, y, z, mass, command and due.
     */
    private static final String TRACKED_FRAGMENTS = "misaria_fighting_god_fragments";
    private static final String PENDING_REFORMS = "misaria_fighting_god_pending_reforms";

    public static int maxMass() {
        // The configured count is clamped to at least 1 before BodyMassMath derives the cap, so a
        // config value of 0 is treated as 1.
        int configured = Math.max(1, MisariaConfig.VALUES.fightingGodMaximumFragments.get());

        return BodyMassMath.maximumPowerOfTwo(configured);
    }

    /**
     * Fixed modifier id, so applyCombatSpeed replaces rather than stacks, and removeCombatSpeed
     * can find the modifier again.
     */
    private static final ResourceLocation COMBAT_SPEED =
            ResourceLocation.fromNamespaceAndPath("misaria", "fragment_combat_speed");

    public static CloneEntity spawn(ManasSkillInstance skill,
            LivingEntity owner, Vec3 position, int mass, int command) {
        // Returns null on the client, for non-positive mass, when the summon fails, or when no
        // collision-free spot exists. processPendingReforms treats null as a reason to retry.
        if (owner.level().isClientSide || mass <= 0) {
            return null;
        }

        int normalizedMass = normalizeMass(mass);
        // Lifted 0.15 blocks. The same point seeds collisionSafeSpawn below.
        Vec3 raised = position.add(0.0D, 0.15D, 0.0D);
        CloneEntity clone = BodyDoubleSkill.summonClone(skill, owner, owner.level(),
                EnergyHelper.getMaxMagicule(owner), TensuraEnergyAccess.getMagicule(owner),
                CloneEntity.CopySkill.ALL, raised);
        if (clone == null) {
            return null;
        }

        clone.getPersistentData().putBoolean(FRAGMENT, true);
        clone.getPersistentData().putUUID(OWNER_UUID, owner.getUUID());
        // The stamped generation must still equal the skill's generation, or validateFragment
        // returns false for this clone.
        clone.getPersistentData().putLong(ROSTER_GENERATION, rosterGeneration(skill));
        clone.getPersistentData().putInt(MASS, normalizedMass);
        clone.getPersistentData().putInt(COMMAND, command);
        // One timestamp ends both invulnerability and the merge lock. Spawned at game time 1000,
        // both expire at 1060.
        long lockedUntil = owner.level().getGameTime() + 60L;
        clone.getPersistentData().putLong(INVULNERABLE_UNTIL, lockedUntil);
        // A fresh fragment cannot merge during its first 60 ticks.
        clone.getPersistentData().putLong(MERGE_LOCK_UNTIL, lockedUntil);
        // The clone's own copy of the skill carries the mass too. mergeTouchingFragments keeps
        // that copy in step.
        SkillAPI.getSkillsFrom(clone).getSkill(skill.getSkill()).ifPresent(copy -> {
            copy.getOrCreateTag().putInt(MASS, normalizedMass);
            copy.markDirty();
        });

        clone.setLife(-1);
        // Only the FIGHT value starts the clone non-wandering.
        clone.setWandering(command != FIGHT);
        clone.setRemainingFireTicks(0);
        // Drops the Golden Shell scale modifier, so the clone's size comes from updateScale alone.
        GoldenShellSkill.removeModifier(clone, Attributes.SCALE, GoldenShellSkill.BODY_SCALE);
        updateScale(clone);

        // On failure the clone is removed before track runs, so a failed spawn leaves neither an
        // entity nor a roster entry.
        Vec3 safe = collisionSafeSpawn(clone, raised);
        if (safe == null) {
            clone.remove();
            return null;
        }
        clone.setPos(safe);
        // Health is restored after updateScale has resized the clone.
        clone.setHealth(clone.getMaxHealth());
        // Harmful effects are collected into a list before removal, so the active-effect
        // collection is not changed while the stream reads it.
        clone.getActiveEffects().stream()
                .filter(effect -> effect.getEffect().value().getCategory()
                        == MobEffectCategory.HARMFUL)
                .map(MobEffectInstance::getEffect).toList()
                .forEach(clone::removeEffect);
        // The owner's gear is mirrored as fake items. Bound armour is re-bound to the clone's
        // UUID, and anything else is copied.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack equipped = owner.getItemBySlot(slot);
            if (!equipped.isEmpty()) {
                ItemStack visual = BoundFightingArmorItem.isBound(equipped)
                        ? BoundFightingArmorItem.bind(equipped.getItem(), clone.getUUID())
                        : equipped.copy();
                clone.addFakeItem(slot, visual);
            }
        }
        track(skill, clone.getUUID());
        // Particle count grows with mass, with a floor of 20. Mass 4 gives 40, and mass 1 gives
        // 20.
        mist(clone.position(), owner.level(), Math.max(20, normalizedMass * 10));
        return clone;
    }

    public static void tickOwner(Player owner, ManasSkillInstance skill,
            int command) {
        // Skips the client side and four ticks in five.
        if (owner.level().isClientSide || owner.tickCount % 5 != 0) {
            return;
        }

        // Reforms run first, so fragments spawned here are already tracked when resolveTracked
        // runs below.
        processPendingReforms(owner, skill);

        int normalized = normalizeMass(skill.getOrCreateTag().getInt(MASS));
        // The tag is rewritten only when normalisation changes it, which avoids marking the skill
        // dirty on every pass.
        if (skill.getOrCreateTag().getInt(MASS) != normalized) {
            skill.getOrCreateTag().putInt(MASS, normalized);
            skill.markDirty();
        }

        List<CloneEntity> fragments = resolveTracked(owner, skill);
        for (CloneEntity fragment : fragments) {
            fragment.getPersistentData().putInt(COMMAND, command);
            updateScale(fragment);
            drive(fragment, owner, command);
            // Merging into the owner needs the MERGE command, expired fragment and owner locks,
            // and bounding boxes close enough to touch.
            if (command == MERGE && canMerge(fragment, owner.level().getGameTime())
                    && canOwnerMerge(skill, owner.level().getGameTime())
                    && fragment.distanceToSqr(owner) <= mergeDistanceSqr(fragment, owner)) {
                mergeIntoOwner(owner, skill, fragment);
            }
        }
        // Fragments absorbed above are removed. mergeTouchingFragments skips them through its
        // isAlive checks.
        if (command == MERGE) {
            mergeTouchingFragments(fragments, skill, owner.level().getGameTime());
        }
    }

    public static List<CloneEntity> ownedFragments(LivingEntity owner) {
        // An area scan in the owner's level only. Unlike resolveTracked, it also finds clones that
        // are not on the roster.
        return owner.level().getEntitiesOfClass(CloneEntity.class, owner.getBoundingBox().inflate(COMMAND_RADIUS),
                clone -> isFragment(clone) && clone.isAlive() && clone.isOwnedBy(owner));
    }

    /** Sends every fragment under the fight command after the given target. */
    public static void retaliate(LivingEntity owner, LivingEntity target) {
        if (owner == null || target == null || !target.isAlive()
                || MisariaAllyHelper.isProtected(owner, target)) {
            return;
        }

        for (CloneEntity fragment : ownedFragments(owner)) {
            // Only fragments under the FIGHT value get the new target. Others keep their current
            // behaviour.
            if (fragment.getPersistentData().getInt(COMMAND) == FIGHT) {
                assignTarget(fragment, target);
            }
        }
    }

    public static CloneEntity largestFragment(LivingEntity owner,
            ManasSkillInstance skill) {
        // Scans the tracked fragments only and returns null when none resolve.
        return resolveTracked(owner, skill).stream().max(Comparator.comparingInt(FightingGodFragments::mass))
                .orElse(null);
    }

    public static boolean isFragment(LivingEntity entity) {
        return entity instanceof CloneEntity && entity.getPersistentData().getBoolean(FRAGMENT);
    }

    public static int mass(LivingEntity entity) {
        // Stored mass is normalised on every read, so an out-of-range raw value never leaks to
        // callers.
        return normalizeMass(entity.getPersistentData().getInt(MASS));
    }

    public static void removeOwnedFragments(LivingEntity owner,
            ManasSkillInstance skill) {
        // Bumping the generation invalidates any fragment still carrying the old value.
        skill.getOrCreateTag().putLong(ROSTER_GENERATION, rosterGeneration(skill) + 1L);
        // Because the generation was bumped first, fragments that are not loaded now fail
        // validateFragment when they appear later. For example, a bump from 3 to 4 rejects clones
        // stamped 3.
        for (CloneEntity fragment : resolveTracked(owner, skill)) {
            fragment.remove();
        }

        // Also remove nearby fragments owned by this entity that are not tracked.
        for (CloneEntity fragment : ownedFragments(owner)) {
            fragment.remove();
        }

        // Clearing the pending list as well stops queued reforms from respawning fragments after
        // removal.
        skill.getOrCreateTag().remove(TRACKED_FRAGMENTS);
        skill.getOrCreateTag().remove(PENDING_REFORMS);
        skill.markDirty();
    }

    /** Returns false for server-side fragments without an owner or from an outdated roster generation. */
    public static boolean validateFragment(CloneEntity fragment) {
        // Returns true for non-fragments and on the client, so callers act only on server-side
        // fragments.
        if (!isFragment(fragment) || fragment.level().isClientSide) {
            return true;
        }

        var data = fragment.getPersistentData();
        if (!data.hasUUID(OWNER_UUID) || fragment.getServer() == null) {
            return false;
        }

        Player owner = fragment.getServer().getPlayerList().getPlayer(data.getUUID(OWNER_UUID));

        // An offline owner cannot be checked, so the fragment is kept.
        if (owner == null) {
            return true;
        }

        // A missing skill counts as invalid, just like a generation mismatch.
        var skill = SkillAPI.getSkillsFrom(owner).getSkill(MisariaSkills.FIGHTING_GOD.get()).orElse(null);

        return skill != null
                && data.getLong(ROSTER_GENERATION) == rosterGeneration(skill);
    }

    /** Returns the roster generation, initialising it to 1 when absent. */
    private static long rosterGeneration(
            ManasSkillInstance skill) {
        var tag = skill.getOrCreateTag();
        // Tag type 4 is the NBT long id. The default is written into the tag without marking the
        // skill dirty.
        if (!tag.contains(ROSTER_GENERATION, 4)) {
            tag.putLong(ROSTER_GENERATION, 1L);
        }

        return tag.getLong(ROSTER_GENERATION);
    }

    public static void queueReform(ManasSkillInstance skill,
            LivingEntity owner, Vec3 position, int mass, int command, int delayTicks) {
        CompoundTag pending = new CompoundTag();
        pending.putString("dimension", owner.level().dimension().location().toString());
        pending.putDouble("x", position.x);
        pending.putDouble("y", position.y);
        pending.putDouble("z", position.z);
        pending.putInt("mass", normalizeMass(mass));
        pending.putInt("command", command);
        // The delay is floored at 1. A delay of 0 queued at game time 500 becomes due at 501.
        pending.putLong("due", owner.level().getGameTime() + Math.max(1, delayTicks));

        // Tag type 10 selects compound entries.
        ListTag list = skill.getOrCreateTag().getList(PENDING_REFORMS, 10);
        list.add(pending);
        skill.getOrCreateTag().put(PENDING_REFORMS, list);
        skill.markDirty();
    }

    private static void processPendingReforms(Player owner,
            ManasSkillInstance skill) {
        // The list is rebuilt on each call. Entries that are not yet due, or that were recorded
        // for another dimension, carry over unchanged.
        ListTag pending = skill.getOrCreateTag().getList(PENDING_REFORMS, 10);
        if (pending.isEmpty()) {
            return;
        }

        ListTag remaining = new ListTag();
        long now = owner.level().getGameTime();
        String dimension = owner.level().dimension().location().toString();
        for (int index = 0; index < pending.size(); index++) {
            CompoundTag entry = pending.getCompound(index);
            // An entry waits until the owner is in the dimension where it was queued.
            if (now < entry.getLong("due") || !dimension.equals(entry.getString("dimension"))) {
                remaining.add(entry.copy());
                continue;
            }

            Vec3 position = new Vec3(entry.getDouble("x"), entry.getDouble("y"), entry.getDouble("z"));
            // A failed spawn pushes the entry 20 ticks past now and keeps it, so retries continue
            // until a spawn succeeds.
            if (spawn(skill, owner, position, entry.getInt("mass"), entry.getInt("command")) == null) {
                entry.putLong("due", now + 20L);
                remaining.add(entry.copy());
            }
        }

        skill.getOrCreateTag().put(PENDING_REFORMS, remaining);
        skill.markDirty();
    }

    public static void untrack(ManasSkillInstance skill, UUID id) {
        // Rebuilds the list without every copy of the id. An absent id leaves the contents
        // unchanged but still marks the skill dirty.
        ListTag stored = skill.getOrCreateTag().getList(TRACKED_FRAGMENTS, 8);
        ListTag updated = new ListTag();
        for (int i = 0; i < stored.size(); i++) {
            if (!stored.getString(i).equals(id.toString())) {
                updated.add(StringTag.valueOf(stored.getString(i)));
            }
        }
        skill.getOrCreateTag().put(TRACKED_FRAGMENTS, updated);
        skill.markDirty();
    }

    public static void mist(Vec3 position, Level level, int count) {
        // The sound is played on either side. The particles below are sent only from a
        // ServerLevel.
        level.playSound(null, position.x, position.y, position.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS,
                1.15F, 0.45F);
        if (!(level instanceof ServerLevel server)) {
            return;
        }

        server.sendParticles(ParticleTypes.LARGE_SMOKE, position.x, position.y + 0.8D, position.z, count,
                0.65D, 0.80D, 0.65D, 0.025D);
        // The secondary bursts scale down with floors. A count of 24 gives 24 smoke, 12 wax and 8
        // poof particles.
        server.sendParticles(ParticleTypes.WAX_ON, position.x, position.y + 0.8D, position.z, Math.max(12, count / 2),
                0.55D, 0.75D, 0.55D, 0.04D);
        server.sendParticles(ParticleTypes.POOF, position.x, position.y + 0.8D, position.z, Math.max(8, count / 3),
                0.45D, 0.65D, 0.45D, 0.08D);
    }

    private static void drive(CloneEntity fragment, Player owner, int command) {
        // Merge mode clears any target and brings the fragment back to the owner.
        if (command == MERGE) {
            assignTarget(fragment, null);
            // Beyond 32 blocks, or in another dimension, the fragment teleports 1.5 blocks behind
            // the owner's look direction. If no free spot exists, it stays put until the next check.
            if (fragment.level() != owner.level() || fragment.distanceToSqr(owner) > 32.0D * 32.0D) {
                // The free-spot search uses the owner's bounding box, not the fragment's.
                Vec3 arrival = collisionSafeSpawn(owner,
                        owner.position().add(owner.getLookAngle().reverse().scale(1.5D)));
                if (arrival != null) {
                    if (fragment.level() != owner.level() && owner.level() instanceof ServerLevel destination) {
                        fragment.teleportTo(destination, arrival.x, arrival.y, arrival.z, Set.of(),
                                fragment.getYRot(), fragment.getXRot());
                    } else {
                        fragment.teleportTo(arrival.x, arrival.y, arrival.z);
                    }
                }
            } else {
                fragment.getNavigation().moveTo(owner, 1.05D);
            }
            return;
        }

        // Keeps the current target unless it is missing, dead or protected. In that case it picks
        // the nearest living, unprotected Enemy within 24 blocks, and assigns null when there is
        // none, which clears the target.
        LivingEntity target = BrainUtils.getTargetOfEntity(fragment, fragment.getTarget());
        if (target == null || !target.isAlive() || MisariaAllyHelper.isProtected(owner, target)) {
            target = fragment.level().getEntitiesOfClass(LivingEntity.class, fragment.getBoundingBox().inflate(24.0D),
                    candidate -> candidate instanceof Enemy && candidate.isAlive()
                            && !MisariaAllyHelper.isProtected(owner, candidate)).stream()
                    .min(Comparator.comparingDouble(fragment::distanceToSqr)).orElse(null);
            assignTarget(fragment, target);
        }

        // With no target the fragment wanders and loses its combat speed bonus.
        if (target == null) {
            fragment.setWandering(true);
            removeCombatSpeed(fragment);
            return;
        }

        // Chasing uses navigation speed 1.45 on top of the combat speed modifier.
        fragment.setWandering(false);
        applyCombatSpeed(fragment);
        fragment.getLookControl().setLookAt(target, 60.0F, 60.0F);
        fragment.getNavigation().moveTo(target, 1.45D);
        fragment.setAggressive(true);
    }

    /**
     * A null target clears targeting and aggression. Otherwise the target is written to the
     * vanilla target, the brain memory and both last-hurt fields.
     */
    private static void assignTarget(CloneEntity fragment, LivingEntity target) {
        if (target == null) {
            SubordinateHelper.removeTarget(fragment);
            fragment.setAggressive(false);
            return;
        }

        SubordinateHelper.setAggressive(fragment);
        fragment.setTarget(target);
        BrainUtils.setTargetOfEntity(fragment, target);
        fragment.setLastHurtMob(target);
        fragment.setLastHurtByMob(target);
    }

    private static void mergeIntoOwner(Player owner,
            ManasSkillInstance skill, CloneEntity fragment) {
        int current = normalizeMass(skill.getOrCreateTag().getInt(MASS));
        // Only a fragment whose mass matches the owner's can merge back.
        if (current != mass(fragment)) {
            return;
        }

        // The sum is capped at maxMass. Owner mass 2 plus a fragment of mass 2 stores 4 when the
        // cap allows it.
        skill.getOrCreateTag().putInt(MASS, Math.min(maxMass(), current + mass(fragment)));
        skill.markDirty();
        // Healing is half the owner's max health times the fragment's health fraction, with a
        // floor of 0.2. A fragment at 10 of 40 health heals a 20-health owner by 2.5. A fragment
        // at 2 of 40 is raised to 0.2 and heals 2.0.
        float condition = Math.max(0.20F, fragment.getHealth() / Math.max(1.0F, fragment.getMaxHealth()));
        owner.heal(owner.getMaxHealth() * 0.5F * condition);
        mist(fragment.position(), owner.level(), 50);
        untrack(skill, fragment.getUUID());
        fragment.remove();
        // The uncapped sum is passed here, but bodyScale normalises it.
        GoldenShellSkill.applyBaseBody(owner, bodyScale(current + mass(fragment)));
    }

    private static double mergeDistanceSqr(LivingEntity first, LivingEntity second) {
        // Contact radius is half of each width plus 0.30. Two bodies 0.6 wide give 0.9, squared to
        // 0.81.
        double radius = first.getBbWidth() * 0.5D + second.getBbWidth() * 0.5D + 0.30D;

        return radius * radius;
    }

    private static void updateScale(CloneEntity clone) {
        // Height and width are both set to the mass-derived scale factor.
        double factor = bodyScale(mass(clone));

        clone.setHeight((float) factor);
        clone.setWidth((float) factor);
    }

    private static void applyCombatSpeed(CloneEntity clone) {
        AttributeInstance speed = clone.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            // Adds 65% through ADD_MULTIPLIED_TOTAL. Replacing by id keeps repeated ticks from
            // stacking it.
            speed.addOrReplacePermanentModifier(new AttributeModifier(COMBAT_SPEED, 0.65D,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static void removeCombatSpeed(CloneEntity clone) {
        AttributeInstance speed = clone.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.removeModifier(COMBAT_SPEED);
        }
    }

    public static double bodyScale(int mass) {
        double full = MisariaConfig.VALUES.goldenShellBodyScale.get();
        // Passes the configured full-body scale and 0.45 to BodyMassMath, together with the
        // normalised mass and the cap.
        return BodyMassMath.scaleForMass(normalizeMass(mass), maxMass(), full, 0.45D);
    }

    public static int normalizeMass(int value) {
        return BodyMassMath.normalize(value, maxMass());
    }

    public static boolean isInvulnerable(LivingEntity entity) {
        // A missing key reads as 0, so entities that were never stamped are never invulnerable.
        return entity.level().getGameTime() < entity.getPersistentData().getLong(INVULNERABLE_UNTIL);
    }

    public static void lockOwner(ManasSkillInstance skill, long until) {
        // until is an absolute game time, which canOwnerMerge compares against.
        skill.getOrCreateTag().putLong(MERGE_LOCK_UNTIL, until);
        skill.markDirty();
    }

    private static boolean canMerge(CloneEntity clone, long now) {
        // A missing lock reads as 0 and never blocks.
        return now >= clone.getPersistentData().getLong(MERGE_LOCK_UNTIL);
    }

    private static boolean canOwnerMerge(ManasSkillInstance skill, long now) {
        return now >= skill.getOrCreateTag().getLong(MERGE_LOCK_UNTIL);
    }

    private static void mergeTouchingFragments(List<CloneEntity> fragments,
            ManasSkillInstance skill, long now) {
        // Pairwise pass in which the earlier index receives. After one merge the receiver's mass
        // changes, so later donors of the old mass no longer match. Three touching mass-1
        // fragments leave one of mass 2 and one of mass 1. Merged receivers get no fresh merge
        // lock.
        for (int first = 0; first < fragments.size(); first++) {
            CloneEntity receiver = fragments.get(first);
            if (!receiver.isAlive() || !canMerge(receiver, now)) {
                continue;
            }
            for (int second = first + 1; second < fragments.size(); second++) {
                CloneEntity donor = fragments.get(second);
                if (!donor.isAlive() || !canMerge(donor, now)) {
                    continue;
                }
                if (receiver.distanceToSqr(donor) > mergeDistanceSqr(receiver, donor)) {
                    continue;
                }
                // Only fragments of equal mass merge with each other.
                if (mass(donor) != mass(receiver)) {
                    continue;
                }

                // Capped at maxMass, so merging two fragments already at the cap leaves the
                // receiver at the cap.
                int mergedMass = Math.min(maxMass(), mass(receiver) + mass(donor));
                receiver.getPersistentData().putInt(MASS, mergedMass);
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

    private static Vec3 collisionSafeSpawn(LivingEntity body, Vec3 requested) {
        // Searches rings 0 to 4 at 0.65-block spacing with 1, 8, 16, 24 and 32 samples. Each
        // sample is raised 0 to 3.6 blocks in 0.4 steps, for 810 checks in total before returning
        // null.
        for (int ring = 0; ring < 5; ring++) {
            int samples = ring == 0 ? 1 : ring * 8;
            for (int sample = 0; sample < samples; sample++) {
                double angle = samples == 1 ? 0.0D : Math.PI * 2.0D * sample / samples;
                Vec3 horizontal = new Vec3(Math.cos(angle) * ring * 0.65D, 0.0D, Math.sin(angle) * ring * 0.65D);
                for (int step = 0; step < 10; step++) {
                    Vec3 candidate = requested.add(horizontal).add(0.0D, step * 0.4D, 0.0D);
                    // The body's box is moved to the candidate and padded 0.08 on each side, so
                    // the chosen spot keeps a small clearance.
                    AABB box = body.getBoundingBox().move(candidate.subtract(body.position())).inflate(0.08D);
                    if (body.level().noCollision(body, box)) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    private static void track(ManasSkillInstance skill, UUID id) {
        // Tag type 8 selects strings. An id already present returns early, so the roster holds no
        // duplicates.
        ListTag stored = skill.getOrCreateTag().getList(TRACKED_FRAGMENTS, 8);
        for (int i = 0; i < stored.size(); i++) {
            if (stored.getString(i).equals(id.toString())) {
                return;
            }
        }
        stored.add(StringTag.valueOf(id.toString()));
        skill.getOrCreateTag().put(TRACKED_FRAGMENTS, stored);
        skill.markDirty();
    }

    private static List<CloneEntity> resolveTracked(LivingEntity owner,
            ManasSkillInstance skill) {
        List<CloneEntity> resolved = new ArrayList<>();
        // Returns an empty list without a server. Entries that don't resolve to a live owned
        // fragment in any level are skipped but stay in the stored list.
        if (owner.getServer() == null) {
            return resolved;
        }
        ListTag stored = skill.getOrCreateTag().getList(TRACKED_FRAGMENTS, 8);
        for (int i = 0; i < stored.size(); i++) {
            try {
                UUID id = UUID.fromString(stored.getString(i));
                CloneEntity found = null;
                for (ServerLevel level : owner.getServer().getAllLevels()) {
                    if (level.getEntity(id) instanceof CloneEntity clone && clone.isAlive()
                            && isFragment(clone) && clone.isOwnedBy(owner)) {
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

    private FightingGodFragments() {
    }
}
