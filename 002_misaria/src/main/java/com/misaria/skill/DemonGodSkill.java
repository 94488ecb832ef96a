/*
 * Implements a three-mode ultimate skill whose modes are formula disassembly, magic creation and a
 * timed demon transformation, which also serves as the base for the Demonic Soul variant by
 * branching on `instanceof DemonicSoulSkill`. Learning, ticking and forgetting keep permanent
 * attribute modifiers in place: a mana-efficiency bonus, doubled magicule capacity and extra
 * regeneration. The transformation lives in the instance tag as an end game-time, a saved mode and
 * a pre-boost magicule capacity. `toggleTransform` writes that state, `onTick` and `onPlayerTick`
 * keep it applied or expire it, and `endTransform` clears it, clamps magicule and starts the
 * cooldown. While transformed, damage taken is cut and damage dealt is raised and bypasses
 * barriers, resistance and dodge.
 */
package com.misaria.skill;

import com.misaria.compat.TensuraEnergyAccess;
import com.misaria.config.MisariaConfig;
import com.misaria.effect.AntiRegenerationEffect;
import com.misaria.registry.MisariaSkills;
import com.misaria.util.DemonicSoulExclusivity;
import com.misaria.util.SkillGrantService;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.IAbilityCreator;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class DemonGodSkill extends Skill implements IAbilityCreator {
    /**
     * Mode indices used by `onPressed`, `getModeId` and as cooldown slots; `getModes` reports 3,
     * so only 0 to 2 occur through `nextMode`.
     */
    protected static final int FORMULA_MODE = 0;
    protected static final int MAGIC_CREATION_MODE = 1;
    protected static final int DEMON_TRANSFORM_MODE = 2;
    /**
     * Tag key holding the game tick at which the transformation ends; a missing key reads as 0,
     * which every check treats as not transformed.
     */
    private static final String TRANSFORM_UNTIL = "misaria_demon_god_until";
    /**
     * Tag key for the max magicule captured just before the transform boost, used by
     * `endTransform` to cap magicule afterwards.
     */
    private static final String TRANSFORM_BASE_MAX_MAGICULE = "misaria_demon_transform_base_magicule";
    /**
     * The transform boost id is shared by both skill variants, so removing it for one would also
     * strip it while the other is active; `onTick` guards against this.
     */
    private static final ResourceLocation MAGICULE_BOOST = ResourceLocation.fromNamespaceAndPath("misaria", "demon_unique_magicule");
    private static final ResourceLocation AURA_BOOST = ResourceLocation.fromNamespaceAndPath("misaria", "demon_unique_aura");
    /**
     * Separate ids per variant let each skill add and remove only its own efficiency, capacity and
     * regeneration modifiers.
     */
    private static final ResourceLocation DEMONIC_MANA_EFFICIENCY = ResourceLocation.fromNamespaceAndPath("misaria", "demonic_soul_mana_efficiency");
    private static final ResourceLocation DEMON_GOD_MANA_EFFICIENCY = ResourceLocation.fromNamespaceAndPath("misaria", "demon_god_mana_efficiency");
    private static final ResourceLocation DEMONIC_MAX_MAGICULE = ResourceLocation.fromNamespaceAndPath("misaria", "demonic_soul_magicule_capacity");
    private static final ResourceLocation DEMONIC_MAGICULE_REGEN = ResourceLocation.fromNamespaceAndPath("misaria", "demonic_soul_magicule_regeneration");
    private static final ResourceLocation DEMON_GOD_MAX_MAGICULE = ResourceLocation.fromNamespaceAndPath("misaria", "demon_god_magicule_capacity");
    private static final ResourceLocation DEMON_GOD_MAGICULE_REGEN = ResourceLocation.fromNamespaceAndPath("misaria", "demon_god_magicule_regeneration");

    /**
     * Scans all learned skills of the entity for any `DemonGodSkill` instance whose stored end
     * tick is still ahead of the current game time.
     */
    public static boolean hasActiveDemonTransform(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .filter(instance -> instance.getSkill() instanceof DemonGodSkill)
                .anyMatch(instance -> instance.getOrCreateTag().getLong(TRANSFORM_UNTIL) > entity.level().getGameTime());
    }

    public DemonGodSkill() {
        this(SkillType.ULTIMATE);
    }

    protected DemonGodSkill(SkillType type) {
        super(type);
    }

    @Override public int getMaxMastery() { return 100; }
    @Override public int getModes(ManasSkillInstance instance) { return 3; }
    /**
     * Cycles through modes with wraparound; for example, mode 0 reversed gives `floorMod(-1, 3) =
     * 2`, and mode 2 forward gives 0.
     */
    @Override public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return Math.floorMod(mode + (reverse ? -1 : 1), getModes(instance));
    }
    @Override public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MAGIC_CREATION_MODE -> "demon_god.magic_creation";
            case DEMON_TRANSFORM_MODE -> "demon_god.demon_transform";
            // Any mode other than 1 or 2 maps to formula disassembly, matching the fallback in
            // `onPressed`.
            default -> "demon_god.formula_disassembly";
        };
    }
    @Override public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("misaria", "textures/skill/ultimate/magic_god.png");
    }
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return false; }
    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // For server players, the variant being learned records its claim through
        // `DemonicSoulExclusivity`, before the attribute modifiers are applied.
        super.onLearnSkill(instance, entity);
        if (entity instanceof ServerPlayer player) {
            if (instance.getSkill() instanceof DemonicSoulSkill) {
                DemonicSoulExclusivity.claimDemonicSoul(player);
            } else {
                DemonicSoulExclusivity.claimDemonGod(player);
            }
        }
        TechniqueGodSkill.applyLaplaceFactor(entity);
        applyOwnManaEfficiency(instance, entity, true);
        applyInheritedDemonicAttributes(instance, entity, true);
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        applyOwnManaEfficiency(instance, entity, true);
        applyInheritedDemonicAttributes(instance, entity, true);
    }
    @Override public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        applyOwnManaEfficiency(instance, entity, true);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Actions run only on the logical server, so the transform tag, cooldowns and granted
        // skills change in one place.
        if (entity.level().isClientSide) return;
        if (mode == MAGIC_CREATION_MODE) {
            openMagicCreation(instance, entity, MAGIC_CREATION_MODE);
        } else if (mode == DEMON_TRANSFORM_MODE) {
            toggleTransform(instance, entity, DEMON_TRANSFORM_MODE);
        } else {
            TechniqueGodSkill.formulaDisassembly(instance, entity);
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Efficiency and the Laplace factor are reapplied on every tick, so they are restored if
        // something removes them.
        applyOwnManaEfficiency(instance, entity, true);
        LaplaceFactorHelper.maintain(entity);
        long until = instance.getOrCreateTag().getLong(TRANSFORM_UNTIL);
        // The `until > 0` test separates a finished transform from one that never started, since
        // both read as inactive; only a real expiry ends it and starts the cooldown.
        if (!entity.level().isClientSide && until > 0L && until <= entity.level().getGameTime()) {
            endTransform(instance, entity, true);
            return;
        }
        if (!isTransformActive(instance, entity)) {
            // The shared boost is removed only when no other `DemonGodSkill` instance is still
            // transformed, so one variant does not cancel the other's boost.
            if (!hasActiveDemonTransform(entity)) removeTransformAttributes(entity);
            return;
        }
        applyTransformAttributes(instance, entity);
        // A 120-tick effect renewed every tick keeps the transformation visual active without
        // gaps, until `endTransform` removes it.
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BEAST_TRANSFORMATION), 120, 1, false, false, false));
        // Players get their particles from `tickPlayerTransform`, so this branch covers only
        // non-player entities and avoids doubling them.
        if (!(entity instanceof ServerPlayer)) addParticles(entity, 4);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Tears down everything the skill may have added (efficiency, inherited modifiers,
        // transform boost and effect) before releasing the exclusivity claim.
        applyOwnManaEfficiency(instance, entity, false);
        applyInheritedDemonicAttributes(instance, entity, false);
        removeTransformAttributes(entity);
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.BEAST_TRANSFORMATION));
        if (entity instanceof ServerPlayer player) {
            if (instance.getSkill() instanceof DemonicSoulSkill) {
                DemonicSoulExclusivity.releaseDemonicSoulClaim(player);
            } else {
                DemonicSoulExclusivity.releaseDemonGodClaim(player);
            }
        }
        super.onForgetSkill(instance, entity);
    }

    private static void applyOwnManaEfficiency(ManasSkillInstance instance, LivingEntity entity, boolean enabled) {
        ResourceLocation id = instance.getSkill() instanceof DemonicSoulSkill ? DEMONIC_MANA_EFFICIENCY : DEMON_GOD_MANA_EFFICIENCY;
        TechniqueGodSkill.applyManaEfficiency(entity, id, enabled, magicCostReduction(instance));
    }

    /**
     * With `enabled`, capacity gets a total multiplier of 1.0, so a final max of 1000 becomes
     * 2000, and regeneration gets +3 flat. Without it, both modifiers are removed by id, and a
     * missing attribute is skipped.
     */
    private static void applyInheritedDemonicAttributes(ManasSkillInstance instance, LivingEntity entity, boolean enabled) {
        boolean soul = instance.getSkill() instanceof DemonicSoulSkill;
        ResourceLocation capacityId = soul ? DEMONIC_MAX_MAGICULE : DEMON_GOD_MAX_MAGICULE;
        ResourceLocation regenerationId = soul ? DEMONIC_MAGICULE_REGEN : DEMON_GOD_MAGICULE_REGEN;
        AttributeInstance capacity = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        AttributeInstance regeneration = entity.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        if (enabled) {
            if (capacity != null) capacity.addOrReplacePermanentModifier(new AttributeModifier(capacityId, 1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            if (regeneration != null) regeneration.addOrReplacePermanentModifier(new AttributeModifier(regenerationId, 3.0D, AttributeModifier.Operation.ADD_VALUE));
        } else {
            if (capacity != null) capacity.removeModifier(capacityId);
            if (regeneration != null) regeneration.removeModifier(regenerationId);
        }
    }

    /**
     * Scales incoming damage only while transformed. A 100-damage hit becomes 15 for an unmastered
     * Demon God, 10 mastered, or 50 and 40 for the soul variant; it always returns true.
     */
    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> damage) {
        if (isTransformActive(instance, entity)) {
            boolean soul = instance.getSkill() instanceof DemonicSoulSkill;
            damage.set(damage.get() * (soul ? (instance.isMastered(entity) ? 0.4F : 0.5F) : (instance.isMastered(entity) ? 0.1F : 0.15F)));
        }
        return true;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> damage) {
        // Outside the soul variant, damage counts as magic and is doubled either when the helper
        // flags it as Tensura magic or when its ability instance is a `Magic` skill.
        if (!(instance.getSkill() instanceof DemonicSoulSkill) && (TensuraDamageHelper.isTensuraMagic(source)
                || (source instanceof TensuraDamageSource sauce && sauce.tensura$getAbilityInstance() != null
                && sauce.tensura$getAbilityInstance().getSkill() instanceof Magic))) {
            damage.set(damage.get() * 2.0F);
        }
        // While transformed, Tensura damage sources also get barrier and resistance bypass level
        // 10 and ignore dodge.
        if (isTransformActive(instance, user)) {
            if (source instanceof TensuraDamageSource tensura) {
                tensura.tensura$setBarrierBypassLevel(10.0F);
                tensura.tensura$setResistanceBypassLevel(10.0F);
                tensura.tensura$setDodgeBypass();
            }
            boolean soul = instance.getSkill() instanceof DemonicSoulSkill;
            // The config selects the formula. Multiplicative: 20 magic damage from a mastered
            // Demon God becomes 40, then 280. Additive: the configured flat value, times 1.5 when
            // mastered, is added.
            if (MisariaConfig.VALUES.demonTransformMultiplicativeDamage.get()) {
                damage.set(damage.get() * (soul ? (instance.isMastered(user) ? 4.0F : 3.0F) : (instance.isMastered(user) ? 7.0F : 6.0F)));
            } else {
                double flat = MisariaConfig.VALUES.demonTransformAdditiveDamage.get() * (instance.isMastered(user) ? 1.5D : 1.0D);
                damage.set((float) (damage.get() + flat));
            }
        }
        return true;
    }

    /**
     * Grants one random unknown magic straight away, without a menu. Mastery and the cooldown
     * apply only if `forceGrantSkill` succeeds, and the `ultimate` flag picks the shorter
     * cooldowns (30 or 20 against 60 or 45).
     */
    static void createMagic(ManasSkillInstance carrier, LivingEntity user, boolean ultimate) {
        if (carrier.onCoolDown(MAGIC_CREATION_MODE)) return;
        List<ManasSkill> choices = new ArrayList<>();
        SkillStorage storage = SkillAPI.getSkillsFrom(user);
        for (ManasSkill candidate : SkillAPI.getSkillRegistry()) {
            // Candidates are registered `Magic` skills the user lacks, other than void storage and
            // any whose default instance is tagged as not plunderable.
            if (candidate instanceof Magic && !candidate.equals(MisariaSkills.VOID_STORAGE.get())
                    && storage.getSkill(candidate).isEmpty() && !candidate.createDefaultInstance().is(TensuraSkillTags.NO_PLUNDERING)) {
                choices.add(candidate);
            }
        }
        if (choices.isEmpty()) {
            TechniqueGodSkill.fail(user, "Magic Creation found no unknown magic.");
            return;
        }
        // A uniform random pick from the candidates, which the empty check above ensures is
        // non-empty.
        ManasSkill selected = choices.get(user.getRandom().nextInt(choices.size()));
        if (DragonKingSkill.forceGrantSkill(storage, user, selected)) {
            carrier.addMasteryPoint(user);
            TechniqueGodSkill.success(user, "Magic Creation permanently created " + selected.getName().getString() + ".");
            int cooldown = ultimate ? (carrier.isMastered(user) ? 20 : 30) : (carrier.isMastered(user) ? 45 : 60);
            carrier.setCoolDown(cooldown, MAGIC_CREATION_MODE);
        }
    }


    /**
     * Tag key and value marking which kind of creation the menu was opened for.
     */
    protected static final String CREATION_KIND = "misaria_creation_kind";
    protected static final String MAGIC_CREATION_KIND = "magic";

    /**
     * The menu path needs a `ServerPlayer`; other entities and an active cooldown on this mode do
     * nothing. It offers the same candidate filter as `createMagic`, as registry names.
     */
    protected void openMagicCreation(ManasSkillInstance carrier, LivingEntity user, int mode) {
        if (!(user instanceof ServerPlayer player) || carrier.onCoolDown(mode)) return;
        List<ResourceLocation> choices = new ArrayList<>();
        SkillStorage storage = SkillAPI.getSkillsFrom(user);
        for (ManasSkill candidate : SkillAPI.getSkillRegistry()) {
            if (candidate instanceof Magic && !candidate.equals(MisariaSkills.VOID_STORAGE.get())
                    && storage.getSkill(candidate).isEmpty() && !candidate.createDefaultInstance().is(TensuraSkillTags.NO_PLUNDERING)) {
                choices.add(candidate.getRegistryName());
            }
        }
        if (choices.isEmpty()) {
            TechniqueGodSkill.fail(user, "Magic Creation found no unknown magic.");
            return;
        }
        // The creation kind is written and the instance flagged as changed before the menu opens,
        // so the tag already holds the value while the menu is in use.
        carrier.getOrCreateTag().putString(CREATION_KIND, MAGIC_CREATION_KIND);
        carrier.markDirty();
        openSkillCreationMenu(carrier, player, mode, choices);
    }

    @Override public int getCreationCooldown(ManasSkillInstance instance, Player player) { return instance.isMastered(player) ? 45 : 60; }
    @Override public int getCreatedSkillTimer(ManasSkillInstance instance, Player player) { return -1; }
    @Override public void onGainingCreatingMastery(ManasSkillInstance instance, Player player) { instance.addMasteryPoint(player); }

    @Override
    public void onCreateAbility(ManasSkillInstance instance, Player player, ManasSkillInstance selected) {
        SkillGrantService.markNativeCreationHandled(selected);
        TechniqueGodSkill.queuePermanentCreation(player, selected, "created_magic", "Magic Creation");
    }

    /**
     * Pressing while transformed ends it early, with cooldown; the cooldown check applies only to
     * starting a new transform.
     */
    protected static void toggleTransform(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (isTransformActive(instance, entity)) {
            endTransform(instance, entity, true);
            return;
        }
        if (instance.onCoolDown(mode)) return;
        boolean soul = instance.getSkill() instanceof DemonicSoulSkill;
        // Duration in seconds is turned into ticks. An unmastered Demon God gets 60 s = 1200
        // ticks, so starting at game time 5000 stores an end tick of 6200.
        int duration = soul ? (instance.isMastered(entity) ? 45 : 30) : (instance.isMastered(entity) ? 75 : 60);
        instance.getOrCreateTag().putInt("misaria_demon_transform_mode", mode);
        // Base capacity is captured before `applyTransformAttributes` adds the boost; reversing
        // the order would store the boosted capacity and weaken the cap in `endTransform`.
        instance.getOrCreateTag().putDouble(TRANSFORM_BASE_MAX_MAGICULE, EnergyHelper.getMaxMagicule(entity));
        instance.getOrCreateTag().putLong(TRANSFORM_UNTIL, entity.level().getGameTime() + (duration * 20L));
        instance.addMasteryPoint(entity);
        instance.markDirty();
        applyTransformAttributes(instance, entity);
        // The full heal and magicule refill come after the boost, so magicule fills to the boosted
        // maximum; both are skipped under anti-regeneration.
        if (!AntiRegenerationEffect.isActive(entity)) {
            entity.setHealth(entity.getMaxHealth());
            TensuraEnergyAccess.setMagicule(entity, EnergyHelper.getMaxMagicule(entity));
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.TRANSFORM_BEAST.get(), SoundSource.PLAYERS, 1.25F, 0.55F);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.EXPLOSION_EMITTER);
    }

    /**
     * A missing end tick reads as 0, which is never ahead of game time, so untransformed instances
     * report false.
     */
    public static boolean isTransformActive(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getOrCreateTag().getLong(TRANSFORM_UNTIL) > entity.level().getGameTime();
    }

    /**
     * Player-side counterpart of `onTick`, checking each variant separately through the skill
     * registry entries.
     */
    public static void onPlayerTick(ServerPlayer player) {
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        skills.getSkill(MisariaSkills.DEMONIC_SOUL.get()).ifPresent(instance -> tickPlayerTransform(instance, player));
        skills.getSkill(MisariaSkills.DEMON_GOD.get()).ifPresent(instance -> tickPlayerTransform(instance, player));
        LaplaceFactorHelper.maintain(player);
    }

    /**
     * Same expiry rule as `onTick`. The effect is renewed for 20 ticks every 10 ticks, so it never
     * lapses, and particles are emitted every second tick.
     */
    private static void tickPlayerTransform(ManasSkillInstance instance, ServerPlayer player) {
        long until = instance.getOrCreateTag().getLong(TRANSFORM_UNTIL);
        if (until > 0L && until <= player.level().getGameTime()) {
            endTransform(instance, player, true);
            return;
        }
        if (!isTransformActive(instance, player)) return;
        applyTransformAttributes(instance, player);
        if (player.tickCount % 10 == 0) {
            player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BEAST_TRANSFORMATION), 20, 1, false, false, false));
        }
        if (player.tickCount % 2 == 0) addParticles(player, 3);
    }

    protected static void endTransform(ManasSkillInstance instance, LivingEntity entity, boolean cooldown) {
        // The end tick is cleared first, so `isTransformActive` is false for all later steps and
        // for other callers.
        instance.getOrCreateTag().remove(TRANSFORM_UNTIL);
        double untransformedLimit = instance.getOrCreateTag().getDouble(TRANSFORM_BASE_MAX_MAGICULE);
        // Magicule is read before the boost is removed, because `removeTransformAttributes`
        // already clamps it to the lower capacity.
        double preRemovalMagicule = TensuraEnergyAccess.getMagicule(entity);
        removeTransformAttributes(entity);
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.BEAST_TRANSFORMATION));
        LaplaceFactorHelper.maintain(entity);
        // Keep magicule within the capacity the entity had before transforming
        double finalLimit = EnergyHelper.getMaxMagicule(entity);
        // The cap is the lower of the current capacity and the saved base. With base 1000 and
        // magicule 1800 before removal, the result is at most 1000. A missing base reads as 0 and
        // is ignored.
        if (untransformedLimit > 0.0D) finalLimit = Math.min(finalLimit, untransformedLimit);
        TensuraEnergyAccess.setMagicule(entity, Math.min(preRemovalMagicule, Math.max(0.0D, finalLimit)));
        // The saved mode picks the cooldown slot and is read before it is removed; if missing, it
        // defaults to slot 0.
        int mode = instance.getOrCreateTag().getInt("misaria_demon_transform_mode");
        if (cooldown) instance.setCoolDown(instance.isMastered(entity) ? 150 : 180, mode);
        instance.getOrCreateTag().remove("misaria_demon_transform_mode");
        instance.getOrCreateTag().remove(TRANSFORM_BASE_MAX_MAGICULE);
        instance.markDirty();
    }

    private static void applyTransformAttributes(ManasSkillInstance instance, LivingEntity entity) {
        boolean soul = instance.getSkill() instanceof DemonicSoulSkill;
        // Total-multiplied modifiers each scale the final value by (1 + amount). An unmastered
        // Demon God's 1.0 therefore doubles capacity again on top of the inherited doubling, for
        // example 1000 to 2000 to 4000.
        double multiplier = soul ? (instance.isMastered(entity) ? 0.75D : 0.50D) : (instance.isMastered(entity) ? 1.50D : 1.00D);
        addMultiplier(entity.getAttribute(TensuraAttributes.MAX_MAGICULE), MAGICULE_BOOST, multiplier);
    }

    /**
     * Replacing by id keeps repeated per-tick calls from stacking the modifier.
     */
    private static void addMultiplier(AttributeInstance attribute, ResourceLocation id, double multiplier) {
        if (attribute != null) {
            attribute.addOrReplacePermanentModifier(new AttributeModifier(id, multiplier, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * After the modifiers are removed by id, current magicule and aura are clamped down to the new
     * maxima, so no energy is left above capacity.
     */
    private static void removeTransformAttributes(LivingEntity entity) {
        AttributeInstance magicule = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        AttributeInstance aura = entity.getAttribute(TensuraAttributes.MAX_AURA);
        if (magicule != null) magicule.removeModifier(MAGICULE_BOOST);
        if (aura != null) aura.removeModifier(AURA_BOOST);
        TensuraEnergyAccess.setMagicule(entity, Math.min(TensuraEnergyAccess.getMagicule(entity), EnergyHelper.getMaxMagicule(entity)));
        TensuraEnergyAccess.setAura(entity, Math.min(TensuraEnergyAccess.getAura(entity), EnergyHelper.getMaxAura(entity)));
    }

    private static void addParticles(LivingEntity entity, int count) {
        // Aura size follows the entity's scale attribute with a floor of 5.5, and at least 3
        // particles are emitted whatever count is passed.
        float scale = (float) entity.getAttributeValue(Attributes.SCALE);
        TensuraParticleHelper.addServerAuraParticles(entity, TensuraParticleUtils.getBlackAura(1.15F, Math.max(5.5F, scale * 6.0F), -0.45F), Math.max(3, count), 0.025D);
    }

    /**
     * The soul variant passes 0.40 and Demon God passes 0.60 as the reduction for
     * `TechniqueGodSkill.applyManaEfficiency`.
     */
    private static double magicCostReduction(ManasSkillInstance instance) {
        return instance.getSkill() instanceof DemonicSoulSkill ? 0.40D : 0.60D;
    }
}
