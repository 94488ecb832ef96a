/*
 * Implements an ultimate skill with three key-press modes: formula disassembly handed to
 * TechniqueGodSkill, a magic creation menu listing registry magic the entity has not learned, and
 * a timed demon transformation. The transformation is kept entirely in the instance's tag.
 * toggleTransform writes an end game time, the pre-boost max magicule and the mode. onTick for any
 * ticking entity and onPlayerTick for server players reapply the max-magicule multiplier while it
 * lasts, and call endTransform once the end time is reached. endTransform strips the boost, caps
 * magicule at the saved maximum and starts a cooldown. Damage hooks scale damage while
 * transformed, and the learn, toggle and forget hooks add or strip permanent mana-efficiency,
 * capacity and regeneration modifiers, with weaker numbers whenever the skill is a
 * DemonicSoulSkill.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.feature.mushoku.effect.AntiRegenerationEffect;
import com.misaria.platform.compat.TensuraEnergyAccess;
import com.misaria.platform.config.MisariaConfig;
import com.misaria.registry.MisariaSkills;
import com.misaria.shared.progression.DemonicSoulExclusivity;
import com.misaria.shared.progression.SkillGrantService;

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
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Acts as an IAbilityCreator as well as a skill; the creation overrides below answer for the menu
 * that openMagicCreation opens.
 */
public class DemonGodSkill extends Skill implements IAbilityCreator {

    /**
     * Mode indices must stay within 0..2 to match getModes returning 3, the floorMod wrap in
     * nextMode and the switch in getModeId. Magic creation and the transformation also use their
     * own index as their cooldown slot.
     */
    protected static final int FORMULA_MODE = 0;

    protected static final int MAGIC_CREATION_MODE = 1;

    protected static final int DEMON_TRANSFORM_MODE = 2;

    /**
     * Tag key for the game tick at which the transformation ends. A missing key reads as 0, and
     * every check requires it to be strictly greater than the current game time, so absent or 0
     * means no transformation.
     */
    private static final String TRANSFORM_UNTIL = "misaria_demon_god_until";

    /**
     * Tag key for the max magicule measured just before the boost was applied, so that
     * endTransform can cap magicule at the pre-transform limit.
     */
    private static final String TRANSFORM_BASE_MAX_MAGICULE =
            "misaria_demon_transform_base_magicule";

    /**
     * One id is used for both skill kinds. Whichever transformation applies last replaces the
     * other's multiplier, and a removal strips it for both.
     */
    private static final ResourceLocation MAGICULE_BOOST =
            ResourceLocation.fromNamespaceAndPath(
                    "misaria", "demon_unique_magicule");

    /**
     * Removed alongside MAGICULE_BOOST whenever transform attributes are cleared.
     */
    private static final ResourceLocation AURA_BOOST =
            ResourceLocation.fromNamespaceAndPath(
                    "misaria", "demon_unique_aura");

    /**
     * Each skill kind has its own ids here and for the capacity and regeneration modifiers below.
     * A DemonicSoulSkill and this skill can therefore each hold a permanent modifier on the same
     * attribute without replacing one another.
     */
    private static final ResourceLocation DEMONIC_MANA_EFFICIENCY =
            ResourceLocation.fromNamespaceAndPath(
                    "misaria", "demonic_soul_mana_efficiency");

    private static final ResourceLocation DEMON_GOD_MANA_EFFICIENCY =
            ResourceLocation.fromNamespaceAndPath(
                    "misaria", "demon_god_mana_efficiency");

    private static final ResourceLocation DEMONIC_MAX_MAGICULE =
            ResourceLocation.fromNamespaceAndPath(
                    "misaria", "demonic_soul_magicule_capacity");

    private static final ResourceLocation DEMONIC_MAGICULE_REGEN =
            ResourceLocation.fromNamespaceAndPath(
                    "misaria", "demonic_soul_magicule_regeneration");

    private static final ResourceLocation DEMON_GOD_MAX_MAGICULE =
            ResourceLocation.fromNamespaceAndPath(
                    "misaria", "demon_god_magicule_capacity");

    private static final ResourceLocation DEMON_GOD_MAGICULE_REGEN =
            ResourceLocation.fromNamespaceAndPath(
                    "misaria", "demon_god_magicule_regeneration");

    /**
     * Tag key that openMagicCreation writes to record which kind of creation the menu was opened
     * for; MAGIC_CREATION_KIND is the only value set in this class.
     */
    protected static final String CREATION_KIND =
            "misaria_creation_kind";

    protected static final String MAGIC_CREATION_KIND = "magic";

    /**
     * Scans every learned skill that is a DemonGodSkill or a subclass, so it returns true if any
     * such instance has an unexpired end time, not only the caller's. onTick checks this before
     * removing the shared MAGICULE_BOOST modifier.
     */
    public static boolean hasActiveDemonTransform(
            LivingEntity entity
    ) {
        return SkillAPI.getSkillsFrom(entity)
                .getLearnedSkills()
                .stream()
                .filter(instance ->
                        instance.getSkill()
                                instanceof DemonGodSkill
                )
                .anyMatch(instance ->
                        instance.getOrCreateTag()
                                .getLong(TRANSFORM_UNTIL)
                                > entity.level()
                                .getGameTime()
                );
    }

    /**
     * The public constructor uses the ultimate tier; the protected one lets subclasses pass
     * another SkillType.
     */
    public DemonGodSkill() {

        this(SkillType.ULTIMATE);
    }

    protected DemonGodSkill(
            SkillType type
    ) {

        super(type);
    }

    @Override
    public int getMaxMastery() {

        return 100;
    }

    @Override
    public int getModes(
            ManasSkillInstance instance
    ) {

        return 3;
    }

    /**
     * Steps one mode forward or back and wraps with floorMod so negative sums stay in range. For
     * example, from mode 0 in reverse, -1 mod 3 gives 2, the transform mode.
     */
    @Override
    public int nextMode(
            LivingEntity entity,
            ManasSkillInstance instance,
            int current,
            boolean reverse
    ) {

        return Math.floorMod(
                current + (reverse ? -1 : 1),
                getModes(instance)
        );
    }

    @Override
    public String getModeId(
            ManasSkillInstance instance,
            int mode
    ) {

        // Any mode other than 1 or 2, including out-of-range values, falls back to the formula
        // disassembly id, which matches the else branch in onPressed.
        return switch (mode) {

            case MAGIC_CREATION_MODE ->
                    "demon_god.magic_creation";

            case DEMON_TRANSFORM_MODE ->
                    "demon_god.demon_transform";

            default ->
                    "demon_god.formula_disassembly";
        };
    }

    @Override
    public ResourceLocation getSkillIcon() {

        return ResourceLocation.fromNamespaceAndPath(
                "misaria",
                "textures/skill/ultimate/magic_god.png"
        );
    }

    @Override
    public boolean canBeToggled(
            ManasSkillInstance instance,
            LivingEntity entity
    ) {

        return true;
    }

    @Override
    public boolean canTick(
            ManasSkillInstance instance,
            LivingEntity entity
    ) {

        return true;
    }

    @Override
    public void onLearnSkill(
            ManasSkillInstance instance,
            LivingEntity entity
    ) {

        super.onLearnSkill(instance, entity);

        // Only server players claim a DemonicSoulExclusivity slot, choosing the demonic-soul or
        // demon-god claim from the instance's skill. The attribute setup after this runs for every
        // entity.
        if (entity instanceof ServerPlayer player) {

            if (instance.getSkill()
                    instanceof DemonicSoulSkill) {

                DemonicSoulExclusivity
                        .claimDemonicSoul(player);
            } else {

                DemonicSoulExclusivity
                        .claimDemonGod(player);
            }
        }

        TechniqueGodSkill
                .applyLaplaceFactor(entity);

        // Both permanent modifier sets are applied as soon as the skill is learned, so the bonuses
        // do not wait for a toggle or the first tick.
        applyOwnManaEfficiency(
                instance,
                entity,
                true
        );

        applyInheritedDemonicAttributes(
                instance,
                entity,
                true
        );
    }

    /**
     * Reapplies the same permanent modifiers as learning. The capacity and regeneration modifiers
     * use addOrReplacePermanentModifier, so a repeated call replaces them rather than stacking
     * them.
     */
    @Override
    public void onToggleOn(
            ManasSkillInstance instance,
            LivingEntity entity
    ) {

        applyOwnManaEfficiency(
                instance,
                entity,
                true
        );

        applyInheritedDemonicAttributes(
                instance,
                entity,
                true
        );
    }

    @Override
    public void onToggleOff(
            ManasSkillInstance instance,
            LivingEntity entity
    ) {

        // Passes true, so mana efficiency stays applied after toggling off, and the inherited
        // capacity and regeneration modifiers are left in place. Only onForgetSkill passes false.
        applyOwnManaEfficiency(
                instance,
                entity,
                true
        );
    }

    @Override
    public void onPressed(
            ManasSkillInstance instance,
            LivingEntity entity,
            int keyNumber,
            int modeID
    ) {

        // Everything below changes server-side state, so client calls stop here.
        if (entity.level().isClientSide) {

            return;
        }

        // The routing mirrors getModeId: 1 opens the creation menu, 2 starts or ends the
        // transformation, and anything else runs formula disassembly.
        if (modeID == MAGIC_CREATION_MODE) {

            openMagicCreation(
                    instance,
                    entity,
                    MAGIC_CREATION_MODE
            );
        } else if (modeID == DEMON_TRANSFORM_MODE) {

            toggleTransform(
                    instance,
                    entity,
                    DEMON_TRANSFORM_MODE
            );
        } else {

            TechniqueGodSkill
                    .formulaDisassembly(
                            instance,
                            entity
                    );
        }
    }

    @Override
    public void onTick(
            ManasSkillInstance instance,
            LivingEntity entity
    ) {

        // Runs each tick for any entity with the skill, refreshing mana efficiency and the Laplace
        // factor before the transformation is handled.
        applyOwnManaEfficiency(
                instance,
                entity,
                true
        );

        LaplaceFactorHelper
                .maintain(entity);

        long untilTime =
                instance.getOrCreateTag()
                        .getLong(TRANSFORM_UNTIL);

        // Expiry is handled on the server only. The untilTime > 0 test skips instances that never
        // transformed or whose key was already removed. For example, an end time of 2200 reached
        // at game time 2200 ends the transformation, starts the cooldown and returns before the
        // boost could be reapplied.
        if (!entity.level().isClientSide
                && untilTime > 0L
                && untilTime
                <= entity.level()
                .getGameTime()) {

            endTransform(
                    instance,
                    entity,
                    true
            );

            return;
        }

        if (isTransformActive(
                instance,
                entity
        )) {

            // While the transformation is active the multiplier is rewritten every tick, so a
            // change in mastery takes effect without restarting it.
            applyTransformAttributes(
                    instance,
                    entity
            );

            // The 120-tick effect (6 seconds) is re-added every tick, so it stays on while the
            // transformation is active. endTransform removes it directly rather than waiting for
            // it to lapse.
            entity.addEffect(
                    new MobEffectInstance(
                            TensuraMobEffects.getReference(
                                    TensuraMobEffects
                                            .BEAST_TRANSFORMATION
                            ),
                            120,
                            1,
                            false,
                            false,
                            false
                    )
            );

            // Server players are left out here; tickPlayerTransform draws their particles.
            if (!(entity instanceof ServerPlayer)) {

                addParticles(
                        entity,
                        4
                );
            }
        } else if (!hasActiveDemonTransform(entity)) {

            // Removal is skipped while any DemonGodSkill-type instance is still transformed,
            // because both skill kinds share MAGICULE_BOOST. Otherwise it runs on every such tick,
            // which also clamps magicule and aura to their current maxima.
            removeTransformAttributes(
                    entity
            );
        }
    }

    @Override
    public void onForgetSkill(
            ManasSkillInstance instance,
            LivingEntity entity
    ) {

        // Passes false to strip the permanent modifiers, then clears the transform boost and
        // effect and releases the exclusivity claim that onLearnSkill took, calling super last.
        applyOwnManaEfficiency(
                instance,
                entity,
                false
        );

        applyInheritedDemonicAttributes(
                instance,
                entity,
                false
        );

        removeTransformAttributes(
                entity
        );

        entity.removeEffect(
                TensuraMobEffects.getReference(
                        TensuraMobEffects
                                .BEAST_TRANSFORMATION
                )
        );

        if (entity instanceof ServerPlayer player) {

            if (instance.getSkill()
                    instanceof DemonicSoulSkill) {

                DemonicSoulExclusivity
                        .releaseDemonicSoulClaim(player);
            } else {

                DemonicSoulExclusivity
                        .releaseDemonGodClaim(player);
            }
        }

        super.onForgetSkill(
                instance,
                entity
        );
    }

    /**
     * Picks the modifier id by skill kind and hands TechniqueGodSkill the reduction from
     * magicCostReduction: 0.40 for a DemonicSoulSkill and 0.60 otherwise.
     */
    private static void applyOwnManaEfficiency(
            ManasSkillInstance instance,
            LivingEntity entity,
            boolean active
    ) {

        ResourceLocation id =
                instance.getSkill()
                        instanceof DemonicSoulSkill
                        ? DEMONIC_MANA_EFFICIENCY
                        : DEMON_GOD_MANA_EFFICIENCY;

        TechniqueGodSkill
                .applyManaEfficiency(
                        entity,
                        id,
                        active,
                        magicCostReduction(
                                instance
                        )
                );
    }

    /**
     * Adds or removes two permanent modifiers. The first is +1.0 ADD_MULTIPLIED_TOTAL on max
     * magicule, which doubles it (1000 becomes 2000). The second is a flat +3.0 on the magicule
     * regeneration multiplier. The null checks cover entities that lack these Tensura attributes.
     */
    private static void applyInheritedDemonicAttributes(
            ManasSkillInstance instance,
            LivingEntity entity,
            boolean active
    ) {

        boolean demonicSoul =
                instance.getSkill()
                        instanceof DemonicSoulSkill;

        ResourceLocation capacityId =
                demonicSoul ? DEMONIC_MAX_MAGICULE : DEMON_GOD_MAX_MAGICULE;

        ResourceLocation regenId =
                demonicSoul ? DEMONIC_MAGICULE_REGEN : DEMON_GOD_MAGICULE_REGEN;

        AttributeInstance maxMagicule =

                entity.getAttribute(
                        TensuraAttributes.MAX_MAGICULE
                );

        AttributeInstance magiculeRegen =

                entity.getAttribute(
                        TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER
                );

        if (active) {

            if (maxMagicule != null) {

                maxMagicule.addOrReplacePermanentModifier(
                        new AttributeModifier(
                                capacityId,
                                1.0D,
                                AttributeModifier
                                        .Operation
                                        .ADD_MULTIPLIED_TOTAL
                        )
                );
            }

            if (magiculeRegen != null) {

                magiculeRegen.addOrReplacePermanentModifier(
                        new AttributeModifier(
                                regenId,
                                3.0D,
                                AttributeModifier
                                        .Operation
                                        .ADD_VALUE
                        )
                );
            }
        } else {

            if (maxMagicule != null) {

                maxMagicule.removeModifier(capacityId);
            }

            if (magiculeRegen != null) {

                magiculeRegen.removeModifier(regenId);
            }
        }
    }

    @Override
    public boolean onTakenDamage(
            ManasSkillInstance instance,
            LivingEntity entity,
            DamageSource source,
            Changeable<Float> amount
    ) {

        // Damage is scaled only while transformed, and the method returns true in every case. The
        // factors are 0.40 mastered or 0.50 otherwise for a DemonicSoulSkill, and 0.10 or 0.15 for
        // this skill. For example, 20 incoming damage to an unmastered demon god becomes 20 × 0.15
        // = 3.
        if (isTransformActive(
                instance,
                entity
        )) {

            boolean demonic =
                    instance.getSkill()
                            instanceof DemonicSoulSkill;

            amount.set(

                    amount.get()
                            * (
                            demonic
                                    ? instance.isMastered(entity)
                                    ? 0.40F
                                    : 0.50F
                                    : instance.isMastered(entity)
                                    ? 0.10F
                                    : 0.15F
                    )
            );
        }

        return true;
    }

    @Override
    public boolean onDamageEntity(
            ManasSkillInstance instance,
            LivingEntity user,
            LivingEntity target,
            DamageSource source,
            Changeable<Float> amount
    ) {

        // Doubling applies to this skill even outside the transformation, and never to a
        // DemonicSoulSkill. A source counts as magic if Tensura flags it as magic or its ability
        // instance is a Magic skill. The null check covers Tensura sources that carry no ability.
        if (!(instance.getSkill()
                instanceof DemonicSoulSkill)
                && (
                TensuraDamageHelper.isTensuraMagic(source)
                        || (
                        source
                                instanceof TensuraDamageSource tensuraSource
                                && tensuraSource.tensura$getAbilityInstance()
                                != null
                                && tensuraSource.tensura$getAbilityInstance()
                                .getSkill()
                                instanceof Magic
                )
        )) {

            amount.set(amount.get() * 2.0F);
        }

        if (isTransformActive(
                instance,
                user
        )) {

            // While transformed, Tensura damage sources also get barrier and resistance bypass
            // level 10 and a dodge bypass. Other DamageSources only get the amount change below.
            if (source instanceof TensuraDamageSource tensuraSource) {

                tensuraSource
                        .tensura$setBarrierBypassLevel(10.0F);

                tensuraSource
                        .tensura$setResistanceBypassLevel(10.0F);

                tensuraSource
                        .tensura$setDodgeBypass();
            }
            boolean demonic =
                    instance.getSkill()
                            instanceof DemonicSoulSkill;

            // A config flag chooses multiplicative or additive scaling. Multiplicative example: 10
            // magic damage from a mastered demon god is doubled above to 20, then × 7 = 140.
            // Additive example with a configured base of 50: 20 + 50 × 1.5 = 95.
            if (MisariaConfig.VALUES
                    .demonTransformMultiplicativeDamage.get()) {

                amount.set(

                        amount.get()
                                * (
                                demonic
                                        ? instance.isMastered(user)
                                        ? 4.0F
                                        : 3.0F
                                        : instance.isMastered(user)
                                        ? 7.0F
                                        : 6.0F
                        )
                );
            } else {

                double base =
                        MisariaConfig.VALUES
                                .demonTransformAdditiveDamage.get();

                amount.set(

                        (float) (
                                amount.get()
                                        + (
                                        base
                                                * (
                                                instance.isMastered(user)
                                                        ? 1.5D
                                                        : 1.0D
                                        )
                                )
                        )
                );
            }
        }

        return true;
    }

    /**
     * Grants a random unknown magic directly, without a menu. Candidates must be Magic, not
     * VOID_STORAGE, not yet learned, and have a default instance without the NO_PLUNDERING tag,
     * the same filter openMagicCreation uses.
     */
    static void createMagic(
            ManasSkillInstance instance,
            LivingEntity entity,
            boolean ultimate
    ) {

        if (instance.onCoolDown(
                MAGIC_CREATION_MODE
        )) {

            return;
        }

        List<ManasSkill> candidates =
                new ArrayList<>();

        SkillStorage storage =
                SkillAPI.getSkillsFrom(
                        entity
                );

        for (ManasSkill skill :
                SkillAPI.getSkillRegistry()) {

            if (skill instanceof Magic
                    && !skill.equals(
                    MisariaSkills
                            .VOID_STORAGE
                            .get()
            )
                    && storage.getSkill(skill)
                    .isEmpty()
                    && !skill.createDefaultInstance()
                    .is(
                            TensuraSkillTags
                                    .NO_PLUNDERING
                    )) {

                candidates.add(skill);
            }
        }

        // When there is no candidate the entity is told and no cooldown or mastery is spent.
        if (candidates.isEmpty()) {

            TechniqueGodSkill.fail(
                    entity,
                    "Magic Creation found no unknown magic."
            );

            return;
        }

        // Picks a uniform index from 0 to size - 1. The empty list returned earlier because
        // nextInt needs a positive bound.
        ManasSkill selected =
                candidates.get(
                        entity.getRandom()
                                .nextInt(
                                        candidates.size()
                                )
                );

        // Mastery, the success message and the cooldown only follow a successful grant, so a
        // failed forceGrantSkill leaves the mode ready for immediate reuse.
        if (DragonKingSkill.forceGrantSkill(
                storage,
                entity,
                selected
        )) {

            instance.addMasteryPoint(
                    entity
            );

            TechniqueGodSkill.success(
                    entity,
                    "Magic Creation permanently created "
                            + selected.getName()
                            .getString()
                            + "."
            );

            // Cooldown is chosen by the ultimate flag and by mastery: 20 or 30 when ultimate,
            // otherwise 45 or 60. It is set on the magic-creation slot.
            int cooldown =
                    ultimate
                            ? (
                            instance.isMastered(entity)
                                    ? 20
                                    : 30
                    )
                            : (
                            instance.isMastered(entity)
                                    ? 45
                                    : 60
                    );

            instance.setCoolDown(
                    cooldown,
                    MAGIC_CREATION_MODE
            );
        }
    }

    protected void openMagicCreation(
            ManasSkillInstance instance,
            LivingEntity entity,
            int cooldownSlot
    ) {

        // Only server players can open the menu, and an active cooldown on cooldownSlot blocks it
        // silently.
        if (!(entity instanceof ServerPlayer player)) {

            return;
        }

        if (instance.onCoolDown(cooldownSlot)) {

            return;
        }

        // Holds registry names rather than skill objects because this list goes to
        // openSkillCreationMenu. The filter matches createMagic's.
        List<ResourceLocation> candidates =
                new ArrayList<>();

        SkillStorage storage =
                SkillAPI.getSkillsFrom(
                        entity
                );

        for (ManasSkill skill :
                SkillAPI.getSkillRegistry()) {

            if (skill instanceof Magic
                    && !skill.equals(
                    MisariaSkills
                            .VOID_STORAGE
                            .get()
            )
                    && storage.getSkill(skill)
                    .isEmpty()
                    && !skill.createDefaultInstance()
                    .is(
                            TensuraSkillTags
                                    .NO_PLUNDERING
                    )) {

                candidates.add(
                        skill.getRegistryName()
                );
            }
        }

        if (candidates.isEmpty()) {

            TechniqueGodSkill.fail(
                    entity,
                    "Magic Creation found no unknown magic."
            );

            return;
        }

        // The creation kind is written and marked dirty before the menu opens, so the instance
        // records that this session creates magic.
        instance.getOrCreateTag()
                .putString(
                        CREATION_KIND,
                        MAGIC_CREATION_KIND
                );

        instance.markDirty();

        openSkillCreationMenu(
                instance,
                player,
                cooldownSlot,
                candidates
        );
    }

    @Override
    public int getCreationCooldown(
            ManasSkillInstance instance,
            Player player
    ) {

        // Menu cooldown is 45 when mastered and 60 otherwise, the same as createMagic's
        // non-ultimate branch.
        return instance.isMastered(player)
                ? 45
                : 60;
    }

    @Override
    public int getCreatedSkillTimer(
            ManasSkillInstance instance,
            Player player
    ) {

        return -1;
    }

    @Override
    public void onGainingCreatingMastery(
            ManasSkillInstance instance,
            Player player
    ) {

        instance.addMasteryPoint(player);
    }

    @Override
    public void onCreateAbility(
            ManasSkillInstance instance,
            Player player,
            ManasSkillInstance ability
    ) {

        // Marks the created ability with SkillGrantService before queueing it through
        // TechniqueGodSkill as a permanent creation under the created_magic key.
        SkillGrantService
                .markNativeCreationHandled(
                        ability
                );

        TechniqueGodSkill
                .queuePermanentCreation(
                        player,
                        ability,
                        "created_magic",
                        "Magic Creation"
                );
    }

    protected static void toggleTransform(
            ManasSkillInstance instance,
            LivingEntity entity,
            int mode
    ) {

        // A press while active ends the transformation early with a cooldown. The cooldown check
        // below only gates starting, so a running transformation can always be cancelled.
        if (isTransformActive(
                instance,
                entity
        )) {

            endTransform(
                    instance,
                    entity,
                    true
            );

            return;
        }

        if (instance.onCoolDown(
                mode
        )) {

            return;
        }

        boolean demonicSoul =
                instance.getSkill()
                        instanceof DemonicSoulSkill;

        // Duration is in seconds: 45 mastered or 30 for a DemonicSoulSkill, 75 or 60 for this
        // skill. It is converted at 20 ticks per second, so at game time 1000 an unmastered demon
        // god's end time is 1000 + 60 × 20 = 2200.
        int duration =
                demonicSoul
                        ? (
                        instance.isMastered(entity)
                                ? 45
                                : 30
                )
                        : (
                        instance.isMastered(entity)
                                ? 75
                                : 60
                );

        // The mode is saved so that endTransform sets the cooldown on the same slot that started
        // the transformation.
        instance.getOrCreateTag()
                .putInt(
                        "misaria_demon_transform_mode",
                        mode
                );

        // Captured before applyTransformAttributes so that it holds the unboosted maximum
        // endTransform later caps magicule at.
        instance.getOrCreateTag()
                .putDouble(
                        TRANSFORM_BASE_MAX_MAGICULE,
                        EnergyHelper
                                .getMaxMagicule(
                                        entity
                                )
                );

        instance.getOrCreateTag()
                .putLong(
                        TRANSFORM_UNTIL,
                        entity.level()
                                .getGameTime()
                                + duration
                                * 20L
                );

        instance.addMasteryPoint(
                entity
        );

        instance.markDirty();

        applyTransformAttributes(
                instance,
                entity
        );

        // The refill comes after the boost is applied, so magicule fills to the boosted maximum.
        // An active AntiRegenerationEffect skips both the health and the magicule refill.
        if (!AntiRegenerationEffect
                .isActive(entity)) {

            entity.setHealth(
                    entity.getMaxHealth()
            );

            TensuraEnergyAccess.setMagicule(
                    entity,
                    EnergyHelper.getMaxMagicule(
                            entity
                    )
            );
        }

        // The sound is played at the entity's position with a null player argument, so it is not
        // excluded for any nearby player.
        entity.level().playSound(
                null,
                entity.getX(),
                entity.getY(),
                entity.getZ(),
                (SoundEvent) TensuraSoundEvents
                        .TRANSFORM_BEAST
                        .get(),
                SoundSource.PLAYERS,
                1.25F,
                0.55F
        );

        TensuraParticleHelper
                .addServerParticlesAroundSelf(
                        entity,
                        ParticleTypes
                                .EXPLOSION_EMITTER
                );
    }

    public static boolean isTransformActive(
            ManasSkillInstance instance,
            LivingEntity entity
    ) {

        // Because the comparison is strict, the transformation counts as over on its end tick
        // itself. A missing key reads as 0 and is never active.
        return instance.getOrCreateTag()
                .getLong(TRANSFORM_UNTIL)
                > entity.level()
                .getGameTime();
    }

    public static void onPlayerTick(
            ServerPlayer player
    ) {

        // Drives the transformation for server players, checking the demonic-soul and demon-god
        // instances separately because each keeps its own end time in its own tag.
        SkillStorage storage =
                SkillAPI.getSkillsFrom(
                        player
                );

        storage.getSkill(
                MisariaSkills
                        .DEMONIC_SOUL
                        .get()
        ).ifPresent(
                instance ->
                        tickPlayerTransform(
                                instance,
                                player
                        )
        );

        storage.getSkill(
                MisariaSkills
                        .DEMON_GOD
                        .get()
        ).ifPresent(
                instance ->
                        tickPlayerTransform(
                                instance,
                                player
                        )
        );

        LaplaceFactorHelper
                .maintain(player);
    }

    private static void tickPlayerTransform(
            ManasSkillInstance instance,
            ServerPlayer player
    ) {

        long untilTime =
                instance.getOrCreateTag()
                        .getLong(TRANSFORM_UNTIL);

        // Uses the same expiry test as onTick but without a client check, since a ServerPlayer is
        // always server-side.
        if (untilTime > 0L
                && untilTime
                <= player.level()
                .getGameTime()) {

            endTransform(
                    instance,
                    player,
                    true
            );

            return;
        }

        if (isTransformActive(
                instance,
                player
        )) {

            applyTransformAttributes(
                    instance,
                    player
            );

            // A 20-tick effect refreshed every 10 ticks overlaps by 10 ticks, so it never lapses
            // while the transformation is active.
            if (player.tickCount % 10 == 0) {

                player.addEffect(
                        new MobEffectInstance(
                                TensuraMobEffects.getReference(
                                        TensuraMobEffects
                                                .BEAST_TRANSFORMATION
                                ),
                                20,
                                1,
                                false,
                                false,
                                false
                        )
                );
            }

            // Draws particles on every second tick; a count of 3 is already the minimum
            // addParticles allows.
            if (player.tickCount % 2 == 0) {

                addParticles(
                        player,
                        3
                );
            }
        }
    }

    protected static void endTransform(
            ManasSkillInstance instance,
            LivingEntity entity,
            boolean cooldown
    ) {

        // The end time is removed first, so isTransformActive reads false from here on, and the
        // tick methods will not reapply the boost.
        instance.getOrCreateTag()
                .remove(TRANSFORM_UNTIL);

        double baseLimit =
                instance.getOrCreateTag()
                        .getDouble(
                                TRANSFORM_BASE_MAX_MAGICULE
                        );

        // Current magicule is read before removeTransformAttributes, which itself clamps magicule
        // to the reduced maximum. The value saved here is what the final clamp compares against.
        double oldCurrentMagicule =
                TensuraEnergyAccess.getMagicule(
                        entity
                );

        removeTransformAttributes(
                entity
        );

        entity.removeEffect(
                TensuraMobEffects.getReference(
                        TensuraMobEffects
                                .BEAST_TRANSFORMATION
                )
        );

        LaplaceFactorHelper.maintain(
                entity
        );

        // Example: saved base 1000, boosted max 2000, magicule 1800. After removal the max is back
        // to 1000, restoredMax = min(1000, 1000), and magicule becomes min(1800, max(0, 1000)) =
        // 1000. A base of 0, when the key is missing, skips the cap.
        double restoredMax =
                EnergyHelper.getMaxMagicule(
                        entity
                );

        // Never leave more magicule than the pre-transform maximum
        if (baseLimit > 0.0D) {

            restoredMax =
                    Math.min(
                            restoredMax,
                            baseLimit
                    );
        }

        TensuraEnergyAccess.setMagicule(
                entity,
                Math.min(
                        oldCurrentMagicule,
                        Math.max(
                                0.0D,
                                restoredMax
                        )
                )
        );

        // Read before the key is removed below; it names the cooldown slot. The cooldown is 150
        // when mastered and 180 otherwise, and passing cooldown = false skips it.
        int mode =
                instance.getOrCreateTag()
                        .getInt(
                                "misaria_demon_transform_mode"
                        );

        if (cooldown) {

            instance.setCoolDown(
                    instance.isMastered(
                            entity
                    )
                            ? 150
                            : 180,
                    mode
            );
        }

        // Clearing the mode and base keys returns the tag to its pre-transformation state, so the
        // next toggle records fresh values.
        instance.getOrCreateTag()
                .remove(
                        "misaria_demon_transform_mode"
                );

        instance.getOrCreateTag()
                .remove(
                        TRANSFORM_BASE_MAX_MAGICULE
                );

        instance.markDirty();
    }

    private static void applyTransformAttributes(
            ManasSkillInstance instance,
            LivingEntity entity
    ) {

        boolean demonicSoul =
                instance.getSkill()
                        instanceof DemonicSoulSkill;

        // The multiplier depends on kind and mastery: 0.75 or 0.50 for a DemonicSoulSkill, 1.50 or
        // 1.00 for this skill. ADD_MULTIPLIED_TOTAL scales by 1 plus the amount and stacks
        // multiplicatively with the inherited +1.0 capacity modifier. For example, an unmastered
        // demon god with 500 base magicule reaches 500 × 2 × 2 = 2000.
        double multiplier =
                demonicSoul
                        ? (
                        instance.isMastered(entity)
                                ? 0.75D
                                : 0.50D
                )
                        : (
                        instance.isMastered(entity)
                                ? 1.50D
                                : 1.00D
                );

        addMultiplier(
                entity.getAttribute(
                        TensuraAttributes.MAX_MAGICULE
                ),
                MAGICULE_BOOST,
                multiplier
        );
    }

    /**
     * addOrReplacePermanentModifier is keyed by id, so per-tick calls keep one modifier carrying
     * the newest multiplier instead of stacking copies.
     */
    private static void addMultiplier(
            AttributeInstance attribute,
            ResourceLocation id,
            double multiplier
    ) {

        if (attribute != null) {

            attribute.addOrReplacePermanentModifier(
                    new AttributeModifier(
                            id,
                            multiplier,
                            AttributeModifier
                                    .Operation
                                    .ADD_MULTIPLIED_TOTAL
                    )
            );
        }
    }

    private static void removeTransformAttributes(
            LivingEntity entity
    ) {

        AttributeInstance magicule =
                entity.getAttribute(
                        TensuraAttributes.MAX_MAGICULE
                );

        AttributeInstance aura =
                entity.getAttribute(
                        TensuraAttributes.MAX_AURA
                );

        if (magicule != null) {

            magicule.removeModifier(
                    MAGICULE_BOOST
            );
        }

        if (aura != null) {

            aura.removeModifier(
                    AURA_BOOST
            );
        }

        // After the boosts are removed, both pools are clamped to their new maxima, so no magicule
        // or aura above the reduced caps remains.
        TensuraEnergyAccess.setMagicule(
                entity,
                Math.min(
                        TensuraEnergyAccess.getMagicule(
                                entity
                        ),
                        EnergyHelper.getMaxMagicule(
                                entity
                        )
                )
        );

        TensuraEnergyAccess.setAura(
                entity,
                Math.min(
                        TensuraEnergyAccess.getAura(
                                entity
                        ),
                        EnergyHelper.getMaxAura(
                                entity
                        )
                )
        );
    }

    private static void addParticles(
            LivingEntity entity,
            int count
    ) {

        // The second getBlackAura argument grows with the entity's scale attribute but never drops
        // below 5.5: scale 1 gives 6.0 and scale 2 gives 12.0. The particle count is raised to at
        // least 3.
        float scale =
                (float) entity.getAttributeValue(
                        Attributes.SCALE
                );

        TensuraParticleHelper
                .addServerAuraParticles(
                        entity,
                        TensuraParticleUtils
                                .getBlackAura(
                                        1.15F,
                                        Math.max(
                                                5.5F,
                                                scale * 6.0F
                                        ),
                                        -0.45F
                                ),
                        Math.max(
                                3,
                                count
                        ),
                        0.025D
                );
    }

    /**
     * The value passed to TechniqueGodSkill.applyManaEfficiency as the reduction, chosen only by
     * skill kind and not by mastery.
     */
    private static double magicCostReduction(
            ManasSkillInstance instance
    ) {

        return instance.getSkill()
                instanceof DemonicSoulSkill
                ? 0.40D
                : 0.60D;
    }
}
