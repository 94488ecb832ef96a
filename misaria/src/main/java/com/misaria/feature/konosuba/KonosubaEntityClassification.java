/*
 * Classifies entities for Konosuba skills: the undead and daemon checks combine into the
 * holy-target test, while separate checks pick out arch daemons and bosses. Each returns false for
 * null.
 */
package com.misaria.feature.konosuba;

import com.misaria.registry.MisariaTags;

import io.github.manasmods.tensura.entity.template.subclass.IArenaBoss;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;

/** Neutral entity classifiers for Konosuba skills. */
public final class KonosubaEntityClassification {
    /**
     * The tensura daemons entity tag, checked first by isDaemon.
     */
    public static final TagKey<EntityType<?>> DAEMONS = TagKey.create(Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("tensura", "daemons"));

    public static boolean isUndead(LivingEntity entity) {
        return entity != null && entity.getType().is(EntityTypeTags.UNDEAD);
    }

    public static boolean isDaemon(LivingEntity entity) {
        if (entity == null) return false;
        if (entity.getType().is(DAEMONS)) return true;
        ResourceLocation id = EntityType.getKey(entity.getType());
        String path = id.getPath();
        // Types outside the tag still match when their registry path contains daemon or demon, in
        // any namespace.
        return path.contains("daemon") || path.contains("demon");
    }

    public static boolean isArchDaemon(LivingEntity entity) {
        // Only the exact id tensura:arch_daemon matches, not other daemon-tagged types.
        return entity != null && EntityType.getKey(entity.getType()).equals(
                ResourceLocation.fromNamespaceAndPath("tensura", "arch_daemon"));
    }

    public static boolean isHolyTarget(LivingEntity entity) {
        return isUndead(entity) || isDaemon(entity);
    }

    public static boolean isBoss(LivingEntity entity) {
        // Any one of the bosses tag, the IArenaBoss interface, the ender dragon or the wither is
        // enough.
        return entity != null && (entity.getType().is(MisariaTags.BOSSES)
                || entity instanceof IArenaBoss || entity instanceof EnderDragon
                || entity instanceof WitherBoss);
    }

    private KonosubaEntityClassification() {
    }
}
