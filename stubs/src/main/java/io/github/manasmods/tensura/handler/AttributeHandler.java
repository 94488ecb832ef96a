// Stand-in for Tensura's AttributeHandler: the listeners that make its dodge attributes work.
package io.github.manasmods.tensura.handler;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import java.util.function.Predicate;
import java.util.function.ToDoubleBiFunction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.phys.EntityHitResult;

public final class AttributeHandler {
    private AttributeHandler() {}

    private static ToDoubleBiFunction<LivingEntity, Holder<Attribute>> value;
    private static Predicate<Entity> negatesDodge;
    private static Predicate<DamageSource> bypassesDodge;

    /** Registers the dodge listeners: a melee hit or a projectile may be dodged by the attribute's chance, and the attacker's negation chance may undo that (both percentages). */
    public static void init() {
        // Three helper lambdas come first, so the two listeners compile to lambda$init$3 (melee
        // dodge) and lambda$init$4 (projectile dodge), the names add-ons hook.
        value = (entity, attribute) -> entity.getAttribute(attribute) == null ? 0.0D : entity.getAttributeValue(attribute);
        negatesDodge = attacker -> attacker instanceof LivingEntity living
                && living.getRandom().nextDouble() * 100.0D < value.applyAsDouble(living, TensuraAttributes.DODGE_NEGATE_CHANCE);
        bypassesDodge = source -> source instanceof TensuraDamageSource tensura && tensura.tensura$isDodgeBypass();
        EntityEvent.LIVING_HURT.register((victim, source, amount) -> {
            if (victim.level().isClientSide || bypassesDodge.test(source) || source.getDirectEntity() == null
                    || source.getDirectEntity() != source.getEntity()) return EventResult.pass();
            double chance = value.applyAsDouble(victim, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE) / 100.0D;
            if (chance <= 0.0D || victim.getRandom().nextDouble() >= chance || negatesDodge.test(source.getEntity())) {
                return EventResult.pass();
            }
            TensuraParticleHelper.addServerParticlesAroundSelf(victim, ParticleTypes.CLOUD, 1.0D);
            return EventResult.interruptFalse();
        });
        EntityEvents.PROJECTILE_HIT.register((result, projectile, deflection, hitResult) -> {
            if (!(result instanceof EntityHitResult hit) || !(hit.getEntity() instanceof LivingEntity victim)
                    || victim.level().isClientSide) return;
            double chance = value.applyAsDouble(victim, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE) / 100.0D;
            if (chance <= 0.0D || victim.getRandom().nextDouble() >= chance || negatesDodge.test(projectile.getOwner())) return;
            TensuraParticleHelper.addServerParticlesAroundSelf(victim, ParticleTypes.CLOUD, 1.0D);
            hitResult.set(EntityEvents.ProjectileHitResult.PASS);
        });
    }
}
