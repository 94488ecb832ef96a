/*
 * Refunds part of the magicules that three Tensura regeneration skills spend per tick, for players
 * holding Fortune God with VITALITY above 0. The HEAD hook stores the magicule amount in a
 * thread-local, and the RETURN hook compares it with the amount after onTick. The two hooks
 * therefore work as a pair on the same thread. The refund is the amount spent times
 * KonosubaData.regenerationEfficiency, and the result is capped at the starting amount.
 */
package com.misaria.platform.mixin;

import com.misaria.feature.konosuba.data.KonosubaData;
import com.misaria.platform.compat.TensuraEnergyAccess;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.world.entity.player.Player;

/**
 * require = 0 on both hooks lets a target class that lacks onTick load without failing.
 */
@org.spongepowered.asm.mixin.Mixin(targets = {
        "io.github.manasmods.tensura.ability.skill.common.SelfRegenerationSkill",
        "io.github.manasmods.tensura.ability.skill.extra.UltraspeedRegenerationSkill",
        "io.github.manasmods.tensura.ability.skill.extra.InfiniteRegenerationSkill"
}, remap = false)
public abstract class RegenerationEfficiencyMixin {
    // NaN means no snapshot. It is the initial value and the value stored for ineligible entities,
    // which the after-hook then skips.
    private static final ThreadLocal<Double> MISARIA$BEFORE =
            ThreadLocal.withInitial(() -> Double.NaN);

    @org.spongepowered.asm.mixin.injection.Inject(method = "onTick", at = @org.spongepowered.asm.mixin.injection.At("HEAD"), require = 0)
    private void misaria$beforeRegeneration(
            io.github.manasmods.manascore.skill.api.ManasSkillInstance instance,
            net.minecraft.world.entity.LivingEntity entity,
            org.spongepowered.asm.mixin.injection.callback.CallbackInfo callback) {
        MISARIA$BEFORE.set(eligible(entity) ? TensuraEnergyAccess.getMagicule(entity) : Double.NaN);
    }

    @org.spongepowered.asm.mixin.injection.Inject(method = "onTick", at = @org.spongepowered.asm.mixin.injection.At("RETURN"), require = 0)
    private void misaria$afterRegeneration(
            io.github.manasmods.manascore.skill.api.ManasSkillInstance instance,
            net.minecraft.world.entity.LivingEntity entity,
            org.spongepowered.asm.mixin.injection.callback.CallbackInfo callback) {
        double before = MISARIA$BEFORE.get();
        // The slot is cleared right after it is read, so no snapshot carries over into a later
        // tick on this thread.
        MISARIA$BEFORE.remove();
        // isFinite rejects NaN and infinite snapshots alike. The Player pattern re-checks
        // eligibility's type test to bind player for the efficiency lookup.
        if (!Double.isFinite(before) || !(entity instanceof Player player)) return;

        double after = TensuraEnergyAccess.getMagicule(entity);
        // Only a net drop counts. If the tick raised or kept the magicule amount, nothing is
        // refunded.
        double spent = Math.max(0.0D, before - after);
        if (spent <= 0.0D) return;

        double refund = spent * KonosubaData.regenerationEfficiency(player);
        // With before 100, after 60 and efficiency 0.5, spent is 40, the refund is 20 and the new
        // value is 80. With efficiency 2.0, the refund of 80 would give 140, so the value is
        // capped at 100.
        TensuraEnergyAccess.setMagicule(entity, Math.min(before, after + refund));
    }

    // Needs both the Fortune God skill and VITALITY above 0. A player at 0 vitality gets NaN and
    // no refund.
    private static boolean eligible(net.minecraft.world.entity.LivingEntity entity) {
        return entity instanceof Player player
                && SkillAPI.getSkillsFrom(player).getSkill(MisariaSkills.FORTUNE_GOD.get()).isPresent()
                && KonosubaData.stat(player, KonosubaData.Stat.VITALITY) > 0L;
    }
}
