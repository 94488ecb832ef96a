/*
 * An ultimate wizard skill with three explosion modes. On learning and on every server tick it
 * grants a fixed set of explosion and fire magics once, then keeps a magicule regeneration
 * modifier matched to mastery. A boolean in the instance tag guards the one-time grant, so later
 * ticks skip it. The regeneration modifier is reconciled each tick with the mastered or unmastered
 * config value, and it is removed again when the skill is forgotten.
 */
package com.misaria.feature.konosuba.skill;

import com.misaria.feature.konosuba.ExplosionMode;
import com.misaria.platform.config.KonosubaConfig;
import com.misaria.shared.combat.OwnedAttributeModifiers;
import com.misaria.shared.progression.SkillGrantService;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.magic.AspectualMagics;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public final class ExplosionGoddessSkill extends WizardSkill {

    /**
     * Identifier of the regeneration modifier, shared by reconcile and onForgetSkill so that the
     * modifier removed is the one that was added.
     */
    private static final ResourceLocation REGEN = id("explosion_goddess_regeneration");
    /**
     * Tag key that, once true, stops reconcileInheritance from granting the magics again for this
     * instance.
     */
    private static final String INHERITANCE_V2 = "explosion_goddess_inheritance_v2";

    public ExplosionGoddessSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    /**
     * floorMod keeps the result in 0..2 even when stepping back from 0: current 0 with reverse
     * gives -1, which wraps to 2, and current 2 forward gives 3, which wraps to 0.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int current, boolean reverse) {
        return Math.floorMod(current + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return ExplosionMode.from(mode, true).modeId();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return id("textures/skill/ultimate/explosion_goddess_megumin.png");
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Both steps also run on each server tick, so calling them here applies them at once
        // rather than on the next tick.
        reconcileInheritance(instance, entity);
        reconcile(instance, entity);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // The skill ticks unconditionally, so the modifier follows mastery changes as soon as they
        // happen.
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Client ticks do nothing, so grants and attribute changes happen only on the server.
        if (!entity.level().isClientSide) {
            super.onTick(instance, entity);
            reconcileInheritance(instance, entity);
            reconcile(instance, entity);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance regeneration = entity.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        // Entities without this attribute are skipped rather than failing.
        if (regeneration != null) {
            regeneration.removeModifier(REGEN);
        }
        super.onForgetSkill(instance, entity);
    }

    /**
     * Uses the mastered or unmastered config amount as an ADD_VALUE modifier under REGEN, skipping
     * entities that lack the attribute.
     */
    private static void reconcile(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance regeneration = entity.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        if (regeneration != null) {
            OwnedAttributeModifiers.reconcile(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, REGEN, true,
                    instance.isMastered(entity)
                            ? KonosubaConfig.VALUES.wizard.ultimateRegenerationMastered.get()
                            : KonosubaConfig.VALUES.wizard.ultimateRegeneration.get(),
                    AttributeModifier.Operation.ADD_VALUE);
        }
    }

    private static void reconcileInheritance(ManasSkillInstance instance, LivingEntity entity) {
        // Returns on the client or once the flag is set, so the four grants below run at most once
        // per instance.
        if (entity.level().isClientSide || instance.getOrCreateTag().getBoolean(INHERITANCE_V2)) {
            return;
        }
        SkillGrantService.grant(entity, AspectualMagics.EXPLOSION.get(), true, true);
        SkillGrantService.grant(entity, AspectualMagics.CHAIN_EXPLOSION.get(), true, true);
        SkillGrantService.grant(entity, AspectualMagics.FIRE.get(), true, true);
        SkillGrantService.grant(entity, ExtraSkills.FLAME_MANIPULATION.get(), true, true);
        // The flag is written only after all four grants, and the instance is marked dirty so the
        // changed tag is picked up.
        instance.getOrCreateTag().putBoolean(INHERITANCE_V2, true);
        instance.markDirty();
    }
}
