/*
 * Decides whether a creature counts as a pet that theft must leave alone. isTamedOrNamed
 * classifies the target, and the two block checks combine that result with separate config
 * switches for skill theft and item theft.
 */
package com.misaria.feature.konosuba;

import com.misaria.platform.config.PickpocketConfig;
import com.misaria.platform.config.ServerBalanceConfig;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;

/** Decides whether tamed, owned or named creatures are protected from skill and item theft. */
public final class PetTheftProtection {
    public static boolean isTamedOrNamed(LivingEntity target) {
        // Players are never treated as pets. Any one of four tests is enough: a mob with a custom
        // name, a tame TamableAnimal, a tamed horse, or any ownable entity whose owner UUID is
        // set.
        return !(target instanceof Player) && (
                (target instanceof Mob mob && mob.hasCustomName())
                || target instanceof TamableAnimal animal && animal.isTame()
                || target instanceof AbstractHorse horse && horse.isTamed()
                || target instanceof OwnableEntity ownable && ownable.getOwnerUUID() != null);
    }

    public static boolean blocksSkills(LivingEntity target) {
        // This switch sits in the adventurer ability's balance config; when it is off, skills can
        // be stolen even from pets.
        return ServerBalanceConfig.ABILITIES.get("adventurer").protectPetSkills.get() && isTamedOrNamed(target);
    }

    public static boolean blocksItems(LivingEntity target) {
        return PickpocketConfig.MOBS.protectPetItems.get() && isTamedOrNamed(target);
    }

    private PetTheftProtection() {}
}
