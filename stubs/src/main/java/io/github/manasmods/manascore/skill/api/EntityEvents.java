// Stand-in for ManasCore's EntityEvents: listener lists for entity hooks (projectile hits) and their results.
package io.github.manasmods.manascore.skill.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.HitResult;

public interface EntityEvents {
    Event<ProjectileHitEvent> PROJECTILE_HIT = EventFactory.createLoop(ProjectileHitEvent.class);

    @FunctionalInterface
    interface ProjectileHitEvent {
        void hit(HitResult result, Projectile projectile, Changeable<ProjectileDeflection> deflection, Changeable<ProjectileHitResult> hitResult);
    }

    enum ProjectileHitResult {
        DEFAULT,
        HIT,
        HIT_NO_DAMAGE,
        PASS
    }
}
