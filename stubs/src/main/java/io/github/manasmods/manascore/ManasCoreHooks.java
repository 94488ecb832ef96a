// Stand-in for ManasCore's own game-event listeners: they tick skills and races and call the skill instances' callbacks.
package io.github.manasmods.manascore;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.storage.api.Storage;
import io.github.manasmods.manascore.storage.api.StorageKey;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class ManasCoreHooks {
    private static boolean registered;

    private ManasCoreHooks() {}

    /** Registers the listeners on the game bus once. */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, ManasCoreHooks::onEntityTick);
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, ManasCoreHooks::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(LivingDamageEvent.Pre.class, ManasCoreHooks::onDamagePre);
        NeoForge.EVENT_BUS.addListener(LivingDeathEvent.class, ManasCoreHooks::onDeath);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, MobEffectEvent.Applicable.class, ManasCoreHooks::onEffectApplicable);
        NeoForge.EVENT_BUS.addListener(ProjectileImpactEvent.class, ManasCoreHooks::onProjectileImpact);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, PlayerEvent.Clone.class, ManasCoreHooks::onClone);
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerRespawnEvent.class, ManasCoreHooks::onRespawn);
    }

    /** The only place skills and races tick: once per server entity tick. */
    private static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living) || living.level().isClientSide) return;
        SkillAPI.getSkillsFrom(living).tick();
        RaceAPI.getRaceFrom(living).tick();
    }

    /** Target's onBeingDamaged (false cancels), then the attacker's onDamageEntity (amount changeable, false cancels). */
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (!instance.onBeingDamaged(target, event.getSource(), event.getAmount())) {
                event.setCanceled(true);
                return;
            }
        }
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
        Changeable<Float> amount = Changeable.of(event.getAmount());
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(attacker).getLearnedSkills()) {
            if (!instance.onDamageEntity(attacker, target, event.getSource(), amount)) {
                event.setCanceled(true);
                return;
            }
        }
        if (amount.get() != null) event.setAmount(amount.get());
    }

    /** Target's onTakenDamage on the damage about to leave health (amount changeable; false = no damage). */
    private static void onDamagePre(LivingDamageEvent.Pre event) {
        LivingEntity target = event.getEntity();
        Changeable<Float> amount = Changeable.of(event.getNewDamage());
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (!instance.onTakenDamage(target, event.getSource(), amount)) {
                event.setNewDamage(0.0F);
                return;
            }
        }
        if (amount.get() != null) event.setNewDamage(amount.get());
    }

    /** The dying entity's onDeath; a skill returning false keeps it alive. */
    private static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (!instance.onDeath(entity, event.getSource())) {
                event.setCanceled(true);
                return;
            }
        }
    }

    /** onEffectAdded of the affected entity's skills; a skill returning false refuses the effect whatever listeners decided. */
    private static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (!event.getApplicationResult()) return;
        LivingEntity entity = event.getEntity();
        Changeable<net.minecraft.world.effect.MobEffectInstance> effect = Changeable.of(event.getEffectInstance());
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (!instance.onEffectAdded(entity, event.getEffectSource(), effect)) {
                event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
                return;
            }
        }
    }

    /**
     * EntityEvents.PROJECTILE_HIT, then the hit entity's onProjectileHit. A deflection other than NONE turns the projectile
     * aside and stops the hit; PASS lets it fly on (no hit); HIT_NO_DAMAGE stops it without a hit.
     */
    private static void onProjectileImpact(ProjectileImpactEvent event) {
        var projectile = event.getProjectile();
        Changeable<ProjectileDeflection> deflection = Changeable.of(ProjectileDeflection.NONE);
        Changeable<EntityEvents.ProjectileHitResult> result = Changeable.of(EntityEvents.ProjectileHitResult.DEFAULT);
        EntityEvents.PROJECTILE_HIT.invoker().hit(event.getRayTraceResult(), projectile, deflection, result);
        if (event.getRayTraceResult() instanceof EntityHitResult hit && hit.getEntity() instanceof LivingEntity target) {
            for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
                instance.onProjectileHit(target, hit, projectile, deflection, result);
            }
            if (deflection.get() != null && deflection.get() != ProjectileDeflection.NONE) {
                deflection.get().deflect(projectile, target, projectile.getRandom());
                event.setCanceled(true);
                return;
            }
        }
        if (result.get() == EntityEvents.ProjectileHitResult.PASS) {
            event.setCanceled(true);
        } else if (result.get() == EntityEvents.ProjectileHitResult.HIT_NO_DAMAGE) {
            event.setCanceled(true);
            projectile.discard();
        }
    }

    /** Copies every ManasCore storage (skills, race, Tensura's existence...) from the old player object to the new one. */
    private static void onClone(PlayerEvent.Clone event) {
        for (Map.Entry<StorageKey<?>, Storage> entry : List.copyOf(event.getOriginal().manasCore$getStorages().entrySet())) {
            CompoundTag data = new CompoundTag();
            entry.getValue().save(data);
            event.getEntity().manasCore$getStorage(entry.getKey()).load(data);
        }
    }

    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            instance.onRespawn(player, event.isEndConquered());
        }
    }
}
