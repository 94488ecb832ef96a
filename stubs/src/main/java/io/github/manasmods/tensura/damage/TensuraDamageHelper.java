// Stand-in for Tensura's TensuraDamageHelper: what kind of damage a source is, and damage to the spirit.
package io.github.manasmods.tensura.damage;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;

public final class TensuraDamageHelper {
    private TensuraDamageHelper() {}

    private static ManasSkillInstance abilityOf(DamageSource source) {
        return source instanceof TensuraDamageSource tensura ? tensura.tensura$getAbilityInstance() : null;
    }

    /** A melee hit or a plain projectile, not dealt by a magic. */
    public static boolean isPhysicalAttack(DamageSource source) {
        if (isTensuraMagic(source)) return false;
        return source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK)
                || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO) || source.is(DamageTypes.ARROW)
                || source.is(DamageTypes.TRIDENT) || source.is(DamageTypes.MOB_PROJECTILE);
    }

    /** A physical hit, or one dealt by a battlewill art. */
    public static boolean isPhysicalOrBattlewill(DamageSource source, LivingEntity target) {
        ManasSkillInstance ability = abilityOf(source);
        return isPhysicalAttack(source) || ability != null && ability.getSkill() instanceof Battlewill;
    }

    /** Damage dealt by a magic: its ability is a magic, its type is Tensura's magic damage, or it came from a magic projectile. */
    public static boolean isTensuraMagic(DamageSource source) {
        ManasSkillInstance ability = abilityOf(source);
        if (ability != null && ability.getSkill() instanceof Magic) return true;
        if (source.is(TensuraDamageTypes.MAGIC_GENERIC)) return true;
        return source.getDirectEntity() instanceof TensuraProjectile projectile
                && projectile.getSkill() != null && projectile.getSkill().getSkill() instanceof Magic;
    }

    /** Damage of the severance type. */
    public static boolean isSeveranceDamage(DamageSource source, LivingEntity target, boolean includeAbilities) {
        return source.is(TensuraDamageTypes.SEVERANCE);
    }

    /** Takes the amount from the target's spiritual health directly. */
    public static boolean directSpiritualHurt(LivingEntity target, LivingEntity attacker, float amount) {
        if (amount <= 0.0F || target.level().isClientSide) return false;
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        if (existence == null) return false;
        existence.setSpiritualHealth(Math.max(0.0D, existence.getSpiritualHealth() - amount));
        return true;
    }
}
