/*
 * Decides whether a living entity counts as a boss: null never does, otherwise membership in the
 * BOSSES entity type tag or being an arena boss, Ender Dragon or Wither qualifies.
 */
package com.misaria.shared.progression;

import com.misaria.registry.MisariaTags;

import io.github.manasmods.tensura.entity.template.subclass.IArenaBoss;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;

public final class EntityClassification {
    public static boolean isBoss(LivingEntity entity) {
        return entity != null && (entity.getType().is(MisariaTags.BOSSES)
                || entity instanceof IArenaBoss
                || entity instanceof EnderDragon
                || entity instanceof WitherBoss);
    }

    private EntityClassification() {
    }
}
