/*
 * Implements an ultimate skill with five key-press modes: mass or single-target subjugation,
 * spatial camouflage, travel through the void dimension, and receiving or granting skills through
 * a "Food Chain" with owned subordinates. State that must outlive one call is kept in the skill
 * instance's tag, and every change is followed by markDirty. On learning, and once later on a
 * server tick for instances lacking the repair flag, it force-grants fixed nullification and extra
 * skills and reports their names to server players. Each tick reapplies dodge modifiers and, while
 * active, refreshes camouflage. Food Chain saves its target and action in the tag before opening
 * the creation menu, and onCreateAbility reads them back to perform the transfer.
 */
package com.misaria.skill;

import com.misaria.config.MisariaConfig;
import com.misaria.data.MisariaPlayerData;
import com.misaria.magic.TimeMagicRuntime;
import com.misaria.registry.MisariaSkills;
import com.misaria.util.EpQueries;
import com.misaria.util.SkillGrantService;
import com.misaria.util.MisariaAllyHelper;
import com.misaria.world.VoidDimension;
import com.misaria.world.VoidTravelRuntime;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.intrinsic.CharmSkill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Ultimate skill that also acts as an ability creator, so the Food Chain modes can use the
 * skill-creation menu and its cooldown and creation callbacks below.
 */
public final class ManGodSkill extends io.github.manasmods.tensura.ability.skill.Skill implements io.github.manasmods.tensura.ability.subclass.IAbilityCreator {

    /**
     * Mode indices 0 to 4, matching the count returned by getModes; getModeId maps them to ids,
     * and any other value falls back to the subjugation id.
     */
    private static final int SUBJUGATION_MODE = 0;

    private static final int CAMOUFLAGE_MODE = 1;

    private static final int VOID_MODE = 2;

    private static final int RECEIVE_FOOD_CHAIN_MODE = 3;

    private static final int GRANT_FOOD_CHAIN_MODE = 4;

    private static final double VOID_TARGET_RANGE = 8.0D;

    private static final int VOID_SELF_COOLDOWN = 5;

    private static final int VOID_TARGET_COOLDOWN = 60;

    private static final int RECEIVE_FOOD_CHAIN_COOLDOWN = 120;

    private static final int GRANT_FOOD_CHAIN_COOLDOWN = 300;

    /**
     * Block range for charmSingle's target lookup; the Food Chain menu reads its range from config
     * instead.
     */
    private static final double FOOD_CHAIN_RANGE = 20.0D;

    /**
     * Stores the camouflage toggle in the instance tag, so the on/off state is kept between ticks
     * and key presses.
     */
    private static final String CAMOUFLAGE_ACTIVE = "man_god_spatial_camouflage_active";

    /**
     * The three "owns" flags record which effect or state the camouflage applied itself, so
     * clearCamouflage undoes only those and leaves effects from other sources in place.
     */
    private static final String CAMOUFLAGE_OWNS_INVISIBILITY = "man_god_camouflage_owns_invisibility";

    private static final String CAMOUFLAGE_OWNS_CONCEALMENT = "man_god_camouflage_owns_concealment";

    private static final String CAMOUFLAGE_OWNS_SILENCE = "man_god_camouflage_owns_silence";

    /**
     * Set once the inherited grants have run; onTick runs them for any instance whose tag lacks
     * it, then sets it so they do not repeat.
     */
    private static final String INHERITANCE_REPAIRED = "man_god_inheritance_repaired";

    /**
     * Subordinate UUID saved when the Food Chain menu opens and removed in onCreateAbility when
     * the choice arrives.
     */
    private static final String FOOD_CHAIN_TARGET = "man_god_food_chain_target";

    /**
     * Food Chain mode (receive or grant) saved with the target; getCreationCooldown and
     * onCreateAbility read it, and it is never removed, so it keeps the last action used.
     */
    private static final String FOOD_CHAIN_ACTION = "man_god_food_chain_action";

    /**
     * Nullifications force-granted by grantNullifications, each reported by name only when newly
     * granted.
     */
    private static final java.util.List<RegistrySupplier<? extends ManasSkill>> MAN_GOD_NULLIFICATIONS = java.util.List.of(ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION, ResistanceSkills.MAGIC_NULLIFICATION, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION, ResistanceSkills.SPATIAL_ATTACK_NULLIFICATION, ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION);

    /**
     * Fixed modifier ids let addOrReplacePermanentModifier replace the dodge bonus on every tick
     * instead of stacking it, and let onForgetSkill remove it.
     */
    private static final ResourceLocation DODGE_MELEE = ResourceLocation.fromNamespaceAndPath("misaria", "man_god_dodge_melee");

    private static final ResourceLocation DODGE_PROJECTILE = ResourceLocation.fromNamespaceAndPath("misaria", "man_god_dodge_projectile");

    public ManGodSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public int getMaxMastery() {
        return 100;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("misaria", "textures/skill/ultimate/man_god.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return super.shouldShowCoolDown(instance, entity, mode);
    }

    /**
     * Must equal the number of mode constants, because nextMode wraps modulo this value.
     */
    public int getModes(ManasSkillInstance instance) {
        return 5;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // floorMod keeps the result in 0..4 when stepping backwards, e.g. mode 0 reversed gives
        // floorMod(-1, 5) = 4, the grant mode.
        return Math.floorMod(mode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case CAMOUFLAGE_MODE -> "man_god.spatial_camouflage";
            case VOID_MODE -> "man_god.the_void";
            case RECEIVE_FOOD_CHAIN_MODE -> "man_god.food_chain_receive";
            case GRANT_FOOD_CHAIN_MODE -> "man_god.food_chain_grant";
            default -> "man_god.absolute_subjugation";
        };
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // The harmful effects are collected into a list first and then removed, so the
        // active-effect collection is not changed while it is being streamed.
        entity.getActiveEffects().stream().filter(effect -> effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL).map(MobEffectInstance::getEffect).toList().forEach(entity::removeEffect);
        java.util.List<String> granted = grantNullifications(entity);
        // grantNullifications returns a new ArrayList, so the extras can be appended to it.
        granted.addAll(grantInheritedExtras(entity));
        // Only server players are messaged; on the client both grant helpers return empty lists,
        // so nothing is sent.
        if (!granted.isEmpty() && entity instanceof net.minecraft.server.level.ServerPlayer player) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal(String.join(", ", granted) + ".").withStyle(net.minecraft.ChatFormatting.AQUA));
        }
        applyDodge(entity);
        // Marks the grants as done so onTick does not run them again for this instance.
        instance.getOrCreateTag().putBoolean(INHERITANCE_REPAIRED, true);
        instance.markDirty();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Runs on both sides each tick; the modifier is replaced rather than added again, so the
        // bonus stays a single +50 per attribute.
        applyDodge(entity);
        // Refreshing every server tick keeps the 220-tick effects from running out while
        // camouflage is on.
        if (!entity.level().isClientSide && instance.getOrCreateTag().getBoolean(CAMOUFLAGE_ACTIVE)) {
            maintainCamouflage(instance, entity);
        }
        // Gives the same grants and message as onLearnSkill to instances that never got them, then
        // sets the flag so this happens only once.
        if (!entity.level().isClientSide && !instance.getOrCreateTag().getBoolean(INHERITANCE_REPAIRED)) {
            java.util.List<String> granted = grantNullifications(entity);
            granted.addAll(grantInheritedExtras(entity));
            if (!granted.isEmpty() && entity instanceof net.minecraft.server.level.ServerPlayer player) {
                player.sendSystemMessage(net.minecraft.network.chat.Component.literal(String.join(", ", granted) + ".").withStyle(net.minecraft.ChatFormatting.AQUA));
            }
            instance.getOrCreateTag().putBoolean(INHERITANCE_REPAIRED, true);
            instance.markDirty();
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Undoes every lasting change the skill made to the entity (dodge modifiers and any
        // camouflage it owns) before the parent handles the forget.
        remove(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, DODGE_MELEE);
        remove(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DODGE_PROJECTILE);
        clearCamouflage(instance, entity);
        super.onForgetSkill(instance, entity);
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> damage) {
        if (instance.isToggled()) {
            // Only while toggled on: damage is halved, or quartered once mastered, e.g. 20 becomes
            // 10, or 5 when mastered.
            damage.set((float) (damage.get() * (instance.isMastered(entity) ? 0.25F : 0.5F)));
        }
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (mode == SUBJUGATION_MODE) {
            // Sneaking charms the single looked-at entity; otherwise every eligible entity nearby
            // is subjugated. Either way the cooldown from config is set only when the attempt
            // succeeded, so a failed try costs nothing.
            if (entity.isShiftKeyDown()) {
                if (!instance.onCoolDown(SUBJUGATION_MODE) && charmSingle(instance, entity, mode)) {
                    instance.setCoolDown(instance.isMastered(entity) ? MisariaConfig.VALUES.charmCooldownMasteredSeconds.get() : MisariaConfig.VALUES.charmCooldownSeconds.get(), SUBJUGATION_MODE);
                }
            } else if (!instance.onCoolDown(SUBJUGATION_MODE) && absoluteSubjugation(entity)) {
                instance.setCoolDown(instance.isMastered(entity) ? MisariaConfig.VALUES.subjugationCooldownMasteredSeconds.get() : MisariaConfig.VALUES.subjugationCooldownSeconds.get(), SUBJUGATION_MODE);
            }
            return;
        }
        if (mode == VOID_MODE) {
            useVoid(instance, entity);
            return;
        }
        if (mode == RECEIVE_FOOD_CHAIN_MODE || mode == GRANT_FOOD_CHAIN_MODE) {
            openFoodChainSelection(instance, entity, mode);
            return;
        }
        // Of the five modes only the camouflage mode gets this far, and only the server toggles
        // it.
        if (entity.level().isClientSide) {
            return;
        }
        // Flips the stored flag, then applies or clears the effects at once instead of waiting for
        // the next tick.
        boolean active = !instance.getOrCreateTag().getBoolean(CAMOUFLAGE_ACTIVE);
        instance.getOrCreateTag().putBoolean(CAMOUFLAGE_ACTIVE, active);
        instance.markDirty();
        if (active) {
            maintainCamouflage(instance, entity);
        } else {
            clearCamouflage(instance, entity);
        }
    }

    /**
     * Success is judged after the charm by checking whether the looked-at target's permanent owner
     * is now the user, so onPressed sets the cooldown only when the target ended up owned. Returns
     * false when nothing is targeted within range or the target is protected.
     */
    private static boolean charmSingle(ManasSkillInstance instance, LivingEntity user, int mode) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(user, FOOD_CHAIN_RANGE, false);
        if (target == null || MisariaAllyHelper.isProtected(user, target)) {
            return false;
        }
        CharmSkill.charm(instance, user, mode);
        IExistence data = TensuraStorages.getExistenceFrom(target);
        return data != null && user.getUUID().equals(data.getPermanentOwner());
    }

    /**
     * Each effect is handled in one of three ways: absent, so it is applied and marked owned;
     * present and owned, so it is refreshed; or present from another source, so it is left alone.
     * For example, a player already invisible from a potion keeps CAMOUFLAGE_OWNS_INVISIBILITY
     * false, and ending the camouflage keeps the potion's invisibility. Silence is only ever set,
     * never refreshed.
     */
    private static void maintainCamouflage(ManasSkillInstance instance, LivingEntity entity) {
        net.minecraft.nbt.CompoundTag tag = instance.getOrCreateTag();
        net.minecraft.core.Holder<MobEffect> concealment = TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT);
        boolean ownershipChanged = false;
        // Only effects applied by the camouflage itself are refreshed here and removed when it ends.
        if (!entity.hasEffect(concealment)) {
            tag.putBoolean(CAMOUFLAGE_OWNS_CONCEALMENT, true);
            ownershipChanged = true;
            // 220 ticks of concealment at amplifier 4, with ambient, particles and icon all off.
            entity.addEffect(new net.minecraft.world.effect.MobEffectInstance(concealment, 220, 4, false, false, false));
        } else if (tag.getBoolean(CAMOUFLAGE_OWNS_CONCEALMENT)) {
            entity.addEffect(new net.minecraft.world.effect.MobEffectInstance(concealment, 220, 4, false, false, false));
        }
        if (!entity.hasEffect(MobEffects.INVISIBILITY)) {
            tag.putBoolean(CAMOUFLAGE_OWNS_INVISIBILITY, true);
            ownershipChanged = true;
            entity.addEffect(new net.minecraft.world.effect.MobEffectInstance(MobEffects.INVISIBILITY, 220, 0, false, false, false));
        } else if (tag.getBoolean(CAMOUFLAGE_OWNS_INVISIBILITY)) {
            entity.addEffect(new net.minecraft.world.effect.MobEffectInstance(MobEffects.INVISIBILITY, 220, 0, false, false, false));
        }
        if (!entity.isSilent()) {
            tag.putBoolean(CAMOUFLAGE_OWNS_SILENCE, true);
            ownershipChanged = true;
            entity.setSilent(true);
        }
        // The tag is saved only when a new ownership flag was written, not on every refresh.
        if (ownershipChanged) {
            instance.markDirty();
        }
    }

    /**
     * Removes only owned effects, then drops all four keys, including the active flag, so the
     * toggle reads as off and the next activation starts with no ownership.
     */
    private static void clearCamouflage(ManasSkillInstance instance, LivingEntity entity) {
        net.minecraft.nbt.CompoundTag tag = instance.getOrCreateTag();
        if (tag.getBoolean(CAMOUFLAGE_OWNS_CONCEALMENT)) {
            entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT));
        }
        if (tag.getBoolean(CAMOUFLAGE_OWNS_INVISIBILITY)) {
            entity.removeEffect(MobEffects.INVISIBILITY);
        }
        if (tag.getBoolean(CAMOUFLAGE_OWNS_SILENCE)) {
            entity.setSilent(false);
        }
        tag.remove(CAMOUFLAGE_ACTIVE);
        tag.remove(CAMOUFLAGE_OWNS_CONCEALMENT);
        tag.remove(CAMOUFLAGE_OWNS_INVISIBILITY);
        tag.remove(CAMOUFLAGE_OWNS_SILENCE);
        instance.markDirty();
    }

    /**
     * Branch order matters: server players only, and nothing happens while time-frozen. Sneaking
     * with a target sends the target through the void; sneaking without one opens the void storage
     * skill; otherwise the player returns from the void if already there, or else enters it. Void
     * cooldowns are set only after a move succeeds.
     */
    private static void useVoid(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof net.minecraft.server.level.ServerPlayer player)) {
            return;
        }
        if (TimeMagicRuntime.isFrozen(player)) {
            return;
        }
        // The target range comes from config, adjusted per skill id by MisariaConfig.range.
        double targetRange = MisariaConfig.range(MisariaConfig.VALUES.voidTargetRange.get(), instance.getSkillId());
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, targetRange, false);
        if (player.isShiftKeyDown() && target != null) {
            if (instance.onCoolDown(VOID_MODE) || !moveTargetThroughVoid(player, target)) {
                return;
            }
            instance.setCoolDown(MisariaConfig.VALUES.voidTargetCooldownSeconds.get(), VOID_MODE);
            instance.markDirty();
            player.level().playSound(null, player.blockPosition(), net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT, net.minecraft.sounds.SoundSource.PLAYERS, 0.85F, 0.62F);
            return;
        }
        if (player.isShiftKeyDown() && target == null && player instanceof StorageHolder holder) {
            Skills skills = holder.manasCore$getStorage(SkillStorage.getKey());
            // Opens storage only if the player has learned the void storage skill, which
            // grantInheritedExtras grants; if not, the press does nothing.
            skills.getSkill(MisariaSkills.VOID_STORAGE.get()).ifPresent(storage -> ((ISpatialStorage) storage.getSkill()).openSpatialStorage(player, player, storage));
            return;
        }
        if (VoidDimension.isVoid(player.level())) {
            // Already inside the void, the same press leads back out through VoidTravelRuntime,
            // with the self cooldown set only when the return succeeds.
            if (instance.onCoolDown(VOID_MODE) || !VoidTravelRuntime.returnFromVoid(player)) {
                return;
            }
            instance.setCoolDown(MisariaConfig.VALUES.voidSelfCooldownSeconds.get(), VOID_MODE);
            instance.markDirty();
            return;
        }
        if (instance.onCoolDown(VOID_MODE)) {
            return;
        }
        // getLevel returns null when the void dimension is not present on the server, and entry is
        // then skipped.
        net.minecraft.server.level.ServerLevel voidLevel = player.server.getLevel(VoidDimension.LEVEL_KEY);
        if (voidLevel == null) {
            return;
        }
        // recordEntry receives the starting dimension and position and returns the arrival point,
        // or null to refuse the trip.
        net.minecraft.world.phys.Vec3 voidPosition = VoidTravelRuntime.recordEntry(player, player, player.level().dimension(), player.position(), voidLevel);
        if (voidPosition == null) {
            return;
        }
        // After teleporting, the traveler is looked up by UUID in the void level, so the arrival
        // guard goes on the entity actually there; if it is not found, no cooldown is set.
        java.util.UUID travelerId = player.getUUID();
        player.teleportTo(voidLevel, voidPosition.x, voidPosition.y, voidPosition.z, player.getYRot(), player.getXRot());
        net.minecraft.world.entity.Entity arrived = voidLevel.getEntity(travelerId);
        if (arrived == null) {
            return;
        }
        VoidTravelRuntime.markArrivalGuard(arrived);
        instance.setCoolDown(MisariaConfig.VALUES.voidSelfCooldownSeconds.get(), VOID_MODE);
        instance.markDirty();
        // Played after the teleport, so the sound is heard where the player arrived; its pitch
        // (0.72) differs from the target-send sound (0.62).
        player.level().playSound(null, player.blockPosition(), net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT, net.minecraft.sounds.SoundSource.PLAYERS, 0.85F, 0.72F);
    }

    /**
     * Fails if either the user or the target is time-frozen. A target already in the void is sent
     * back out; otherwise its entry is recorded with the user as initiator and it is teleported to
     * absolute coordinates (an empty relative set). Returns true only when the target is found in
     * the void level afterwards.
     */
    private static boolean moveTargetThroughVoid(net.minecraft.server.level.ServerPlayer user, LivingEntity target) {
        if (TimeMagicRuntime.isFrozen(user) || TimeMagicRuntime.isFrozen(target)) {
            return false;
        }
        if (VoidDimension.isVoid(target.level())) {
            return VoidTravelRuntime.returnFromVoid(target);
        }
        net.minecraft.server.level.ServerLevel voidLevel = user.server.getLevel(VoidDimension.LEVEL_KEY);
        if (voidLevel == null) {
            return false;
        }
        net.minecraft.world.phys.Vec3 voidPosition = VoidTravelRuntime.recordEntry(user, target, target.level().dimension(), target.position(), voidLevel);
        if (voidPosition == null) {
            return false;
        }
        java.util.UUID travelerId = target.getUUID();
        target.teleportTo(voidLevel, voidPosition.x, voidPosition.y, voidPosition.z, java.util.Set.of(), target.getYRot(), target.getXRot());
        net.minecraft.world.entity.Entity arrived = voidLevel.getEntity(travelerId);
        if (arrived == null) {
            return false;
        }
        VoidTravelRuntime.markArrivalGuard(arrived);
        return true;
    }

    /**
     * Server only. The cutoff is the user's maximum EP times the configured ratio, e.g. 100000 EP
     * at 0.5 gives 50000, and candidates at or above it are skipped. Each candidate must also have
     * existence data, not already belong to the user, be mind-controllable, and not be refused by
     * the force-tame event; because of short-circuiting, the event fires only after the cheaper
     * checks pass.
     */
    private static boolean absoluteSubjugation(LivingEntity user) {
        if (user.level().isClientSide) {
            return false;
        }
        double threshold = EpQueries.maximum(user) * MisariaConfig.VALUES.subjugationEpRatio.get();
        boolean tamedAny = false;
        // Searches the user's bounding box grown by the configured radius, leaving out entities
        // the ally helper protects.
        for (LivingEntity target : user.level().getEntitiesOfClass(LivingEntity.class, user.getBoundingBox().inflate(MisariaConfig.VALUES.subjugationRadius.get()), candidate -> !MisariaAllyHelper.isProtected(user, candidate))) {
            IExistence targetData = TensuraStorages.getExistenceFrom(target);
            if (targetData == null || user.getUUID().equals(targetData.getPermanentOwner()) || EpQueries.maximum(target) >= threshold || !CharmSkill.canMindControl(target, user.level(), true, true) || TensuraEntityEvents.FORCE_TAME_EVENT.invoker().tame(target, user, true).isFalse()) {
                continue;
            }
            // Ownership becomes permanent and any temporary owner is cleared.
            targetData.setPermanentOwner(user.getUUID());
            targetData.setTemporaryOwner(null);
            targetData.markDirty();
            // Boss-class targets, or those with at least half the user's maximum EP (50000 against
            // 100000), are recorded in the player's data as powerful subjugations.
            boolean powerful = isBossClass(target) || EpQueries.maximum(target) >= EpQueries.maximum(user) * 0.50D;
            if (powerful && user instanceof net.minecraft.world.entity.player.Player player) {
                MisariaPlayerData.addPowerfulSubjugatedTarget(player, target.getUUID());
            }
            if (target instanceof net.minecraft.world.entity.Mob mob) {
                // Clearing a mob's target stops it attacking right after it changes owner.
                mob.setTarget(null);
            }
            TensuraParticleHelper.addServerParticlesAroundSelf(target, net.minecraft.core.particles.ParticleTypes.RAID_OMEN);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, net.minecraft.core.particles.ParticleTypes.RAID_OMEN, 2.0D);
            tamedAny = true;
        }
        // The sound plays once for the whole sweep, only if something was tamed; the result
        // decides whether onPressed sets the cooldown.
        if (tamedAny) {
            user.level().playSound(null, user.getX(), user.getY(), user.getZ(), TensuraSoundEvents.DEBUFF_ACTIVATE.get(), net.minecraft.sounds.SoundSource.PLAYERS, 1.2F, 0.5F);
        }
        return tamedAny;
    }

    /**
     * Counts the vanilla dragon and wither, arena bosses, and any entity type tagged as a raider.
     */
    private static boolean isBossClass(LivingEntity target) {
        return target instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon
                || target instanceof net.minecraft.world.entity.boss.wither.WitherBoss
                || target instanceof io.github.manasmods.tensura.entity.template.subclass.IArenaBoss
                || target.getType().is(net.minecraft.tags.EntityTypeTags.RAIDERS);
    }

    /**
     * Needs a server player, the chosen mode off cooldown, and a looked-at entity within the
     * configured range that the user permanently owns. When receiving, choices come from the
     * subordinate's learned skills and go to the user; when granting, the reverse. A skill is
     * offered only if it is eligible and the destination lacks it or has it with negative mastery.
     */
    private void openFoodChainSelection(ManasSkillInstance instance, LivingEntity user, int mode) {
        if (!(user instanceof net.minecraft.server.level.ServerPlayer player) || instance.onCoolDown(mode)) {
            return;
        }
        LivingEntity subordinate = ObjectSelectionHelper.getTargetingEntity(user, MisariaConfig.VALUES.foodChainRange.get(), false);
        if (!isSubordinate(user, subordinate) || !(user instanceof StorageHolder userHolder)) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("Food Chain requires a targeted subordinate.").withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }
        // Casting the subordinate to StorageHolder cannot fail, because isSubordinate has already
        // checked it.
        Skills destination = mode == RECEIVE_FOOD_CHAIN_MODE ? userHolder.manasCore$getStorage(SkillStorage.getKey()) : ((StorageHolder) subordinate).manasCore$getStorage(SkillStorage.getKey());
        java.util.List<ResourceLocation> choices = (mode == RECEIVE_FOOD_CHAIN_MODE ? ((StorageHolder) subordinate).manasCore$getStorage(SkillStorage.getKey()).getLearnedSkills() : userHolder.manasCore$getStorage(SkillStorage.getKey()).getLearnedSkills()).stream().filter(ManGodSkill::eligibleFoodChainSkill).filter(learned -> destination.getSkill(learned.getSkill()).map(known -> known.getMastery() < 0.0D).orElse(true)).map(learned -> learned.getSkill().getRegistryName()).toList();
        if (choices.isEmpty()) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("Food Chain found no transferable skills.").withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }
        // Target and action are saved before the menu opens, because the choice arrives later in
        // onCreateAbility.
        instance.getOrCreateTag().putUUID(FOOD_CHAIN_TARGET, subordinate.getUUID());
        instance.getOrCreateTag().putInt(FOOD_CHAIN_ACTION, mode);
        instance.markDirty();
        openSkillCreationMenu(instance, player, mode, choices);
    }

    @Override
    public int getCreationCooldown(ManasSkillInstance instance, Player player) {
        // Uses the grant cooldown when the stored action is 4; any other value, including a
        // missing key (read as 0), uses the receive cooldown.
        return instance.getOrCreateTag().getInt(FOOD_CHAIN_ACTION) == GRANT_FOOD_CHAIN_MODE ? MisariaConfig.VALUES.foodChainGrantCooldownSeconds.get() : MisariaConfig.VALUES.foodChainReceiveCooldownSeconds.get();
    }

    @Override
    public int getCreatedSkillTimer(ManasSkillInstance instance, Player player) {
        return 0;
    }

    @Override
    public void onGainingCreatingMastery(ManasSkillInstance instance, Player player) {
    }

    @Override
    public void onCreateAbility(ManasSkillInstance instance, Player player, ManasSkillInstance selected) {
        // The selection is marked as handled whatever the outcome below.
        SkillGrantService.markNativeCreationHandled(selected);
        if (!(player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) || !instance.getOrCreateTag().hasUUID(FOOD_CHAIN_TARGET)) {
            return;
        }
        java.util.UUID id = instance.getOrCreateTag().getUUID(FOOD_CHAIN_TARGET);
        LivingEntity subordinate = findEntity(serverPlayer, id);
        int mode = instance.getOrCreateTag().getInt(FOOD_CHAIN_ACTION);
        // The target UUID is removed before validation, so a later callback without a fresh menu
        // opening returns early.
        instance.getOrCreateTag().remove(FOOD_CHAIN_TARGET);
        // Ownership and eligibility are checked again, because the subordinate may have moved,
        // died or changed owner while the menu was open.
        if (!isSubordinate(player, subordinate) || !(subordinate instanceof StorageHolder targetHolder) || !eligibleFoodChainSkill(selected)) {
            return;
        }
        Skills ownerSkills = ((StorageHolder) player).manasCore$getStorage(SkillStorage.getKey());
        Skills subordinateSkills = targetHolder.manasCore$getStorage(SkillStorage.getKey());
        Skills source = mode == RECEIVE_FOOD_CHAIN_MODE ? subordinateSkills : ownerSkills;
        // Looks up the skill in the real source storage and checks eligibility on that instance
        // rather than on the selected instance passed in; if the source no longer has it, nothing
        // is granted.
        ManasSkillInstance authoritative = source.getSkill(selected.getSkill()).orElse(null);
        if (authoritative == null || !eligibleFoodChainSkill(authoritative)) {
            return;
        }
        boolean changed;
        if (mode == RECEIVE_FOOD_CHAIN_MODE) {
            changed = SkillGrantService.grant(ownerSkills, player, selected.getSkill(), false, true).changed();
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal(changed ? "Food Chain received " + selected.getSkill().getName().getString() + "." : "You already know " + selected.getSkill().getName().getString() + ".").withStyle(net.minecraft.ChatFormatting.AQUA));
        } else {
            changed = SkillGrantService.grant(subordinateSkills, subordinate, selected.getSkill(), false, true).changed();
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal(changed ? "Food Chain granted " + selected.getSkill().getName().getString() + " to your subordinate." : "That subordinate already knows " + selected.getSkill().getName().getString() + ".").withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
        }
        // The cooldown for the stored mode is set only when the grant changed something, so
        // choosing an already known skill costs nothing.
        if (changed) {
            instance.setCoolDown(mode == GRANT_FOOD_CHAIN_MODE ? MisariaConfig.VALUES.foodChainGrantCooldownSeconds.get() : MisariaConfig.VALUES.foodChainReceiveCooldownSeconds.get(), mode);
            instance.markDirty();
        }
    }

    /**
     * A null target fails the instanceof check, and the owner is never its own subordinate.
     */
    private static boolean isSubordinate(LivingEntity owner, LivingEntity target) {
        if (!(target instanceof StorageHolder) || target == owner) {
            return false;
        }
        IExistence data = TensuraStorages.getExistenceFrom(target);
        return data != null && owner.getUUID().equals(data.getPermanentOwner());
    }

    /**
     * Excluded from Food Chain: temporary skills, skills tagged against plundering, void storage,
     * created uniques, resistances with negative mastery, and every ultimate skill, this one
     * included.
     */
    private static boolean eligibleFoodChainSkill(ManasSkillInstance learned) {
        if (learned.isTemporarySkill() || learned.is(TensuraSkillTags.NO_PLUNDERING) || learned.getSkill().equals(MisariaSkills.VOID_STORAGE.get()) || SkillGrantService.isCreatedUnique(learned)) {
            return false;
        }
        if (learned.getSkill() instanceof io.github.manasmods.tensura.ability.skill.resist.ResistSkill && learned.getMastery() < 0.0) {
            return false;
        }
        return !(learned.getSkill() instanceof Skill skill && skill.getType() == Skill.SkillType.ULTIMATE);
    }

    /**
     * Searches every server level and returns the first living match, or null if the entity is
     * loaded nowhere.
     */
    private static LivingEntity findEntity(net.minecraft.server.level.ServerPlayer player, java.util.UUID id) {
        for (net.minecraft.server.level.ServerLevel level : player.server.getAllLevels()) {
            if (level.getEntity(id) instanceof LivingEntity entity) {
                return entity;
            }
        }
        return null;
    }

    private static void applyDodge(LivingEntity entity) {
        add(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, DODGE_MELEE);
        add(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DODGE_PROJECTILE);
    }

    private static void add(LivingEntity entity, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, ResourceLocation id) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance a = entity.getAttribute(attribute);
        if (a != null) {
            // A flat +50 added to the attribute, stored as a permanent modifier under the fixed
            // id, so repeat calls replace it rather than stack.
            a.addOrReplacePermanentModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(id, 50.0D, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static void remove(LivingEntity entity, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, ResourceLocation id) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance instance = entity.getAttribute(attribute);
        // Entities without the attribute have nothing to remove.
        if (instance != null) {
            instance.removeModifier(id);
        }
    }

    /**
     * Server only, and only for entities with skill storage. Returns the display names of the
     * skills that forceGrantSkill reports as granted, so already known skills are left out of the
     * message.
     */
    private static java.util.List<String> grantNullifications(LivingEntity entity) {
        java.util.List<String> granted = new java.util.ArrayList<>();
        if (entity.level().isClientSide || !(entity instanceof StorageHolder holder)) {
            return granted;
        }
        Skills skills = holder.manasCore$getStorage(SkillStorage.getKey());
        net.minecraft.core.Registry<ManasSkill> registry = entity.registryAccess().registryOrThrow(SkillRegistry.KEY);
        for (RegistrySupplier<? extends ManasSkill> promised : MAN_GOD_NULLIFICATIONS) {
            ManasSkill skill = promised.get();
            if (DragonKingSkill.forceGrantSkill(skills, entity, skill)) {
                granted.add(skill.getName().getString());
            }
        }
        // Optional skill from another namespace; registry.get returns null when it is not
        // registered, and the grant is then skipped.
        ManasSkill voidResistance = registry.get(ResourceLocation.fromNamespaceAndPath("trnightmare", "void_resistance"));
        if (voidResistance != null && DragonKingSkill.forceGrantSkill(skills, entity, voidResistance)) {
            granted.add(voidResistance.getName().getString());
        }
        return granted;
    }

    /**
     * Same guards and return rule as grantNullifications; void storage granted here is what the
     * sneak-without-target branch of useVoid opens.
     */
    private static java.util.List<String> grantInheritedExtras(LivingEntity entity) {
        java.util.List<String> granted = new java.util.ArrayList<>();
        if (entity.level().isClientSide || !(entity instanceof StorageHolder holder)) {
            return granted;
        }
        Skills skills = holder.manasCore$getStorage(SkillStorage.getKey());
        if (DragonKingSkill.forceGrantSkill(skills, entity, ExtraSkills.LAW_MANIPULATION.get())) {
            granted.add(ExtraSkills.LAW_MANIPULATION.get().getName().getString());
        }
        if (DragonKingSkill.forceGrantSkill(skills, entity, ExtraSkills.GRAVITY_MANIPULATION.get())) {
            granted.add(ExtraSkills.GRAVITY_MANIPULATION.get().getName().getString());
        }
        if (DragonKingSkill.forceGrantSkill(skills, entity, MisariaSkills.VOID_STORAGE.get())) {
            granted.add(MisariaSkills.VOID_STORAGE.get().getName().getString());
        }
        return granted;
    }
}
