/*
 * Keeps a player's Faith in the player's persistent NBT and regenerates it each tick from the
 * subordinate census. The maximum and the per-subordinate rate depend on mastery and on whether
 * the player holds Water Goddess, which wins over Arch Priest. A player with neither skill has the
 * keys removed and a zeroed sync sent once. Every read and write clamps the value to 0..maximum,
 * and sync sends only when asked and only when the values changed or on every 20th tick.
 */
package com.misaria.feature.konosuba;

import com.misaria.feature.konosuba.network.FaithNetwork;
import com.misaria.platform.config.KonosubaConfig;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Server-authoritative Faith resource for Arch Priest and Water Goddess. */
public final class FaithService {
    private static final String VALUE = "MisariaFaith";
    private static final String INITIALIZED = "MisariaFaithInitialized";
    /**
     * Holds a fingerprint of the last current and maximum pair sent, used to skip unchanged syncs.
     */
    private static final String LAST_SYNC = "MisariaFaithLastSync";

    public static void initialize(LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        CompoundTag data = player.getPersistentData();
        // On first initialization the player starts full.
        if (!data.getBoolean(INITIALIZED)) {
            data.putDouble(VALUE, maximum(player));
            data.putBoolean(INITIALIZED, true);
            sync(player, true);
        }
    }

    public static void tick(ServerPlayer player) {
        Holder holder = holder(player);
        if (holder == null) {
            // Runs only when the player was previously initialized, so the zeroed sync goes out
            // once rather than every tick.
            if (player.getPersistentData().getBoolean(INITIALIZED)) {
                player.getPersistentData().remove(VALUE);
                player.getPersistentData().remove(INITIALIZED);
                player.getPersistentData().remove(LAST_SYNC);
                FaithNetwork.sync(player, 0.0D, 100.0D, false);
            }
            return;
        }
        // Ensures the value exists; the following write-back stores the clamped value, so a
        // lowered maximum, such as after moving from goddess to priest, takes effect in storage.
        initialize(player);
        set(player, current(player));
        int subordinates = FaithSubordinateCensus.count(player);
        double effectiveSubordinates = FaithSubordinateCensus.effectiveCount(subordinates,
                KonosubaConfig.VALUES.priest.faithFullContributionSubordinates.get(),
                KonosubaConfig.VALUES.priest.faithReducedContributionSubordinates.get(),
                KonosubaConfig.VALUES.priest.faithReducedContributionMultiplier.get());
        // Picks one of four configured rates by skill and by mastery.
        double perSubordinate = holder.goddess()
                ? (holder.instance().isMastered(player)
                ? KonosubaConfig.VALUES.priest.goddessFaithPerSubordinateMastered.get()
                : KonosubaConfig.VALUES.priest.goddessFaithPerSubordinate.get())
                : (holder.instance().isMastered(player)
                ? KonosubaConfig.VALUES.priest.archPriestFaithPerSubordinateMastered.get()
                : KonosubaConfig.VALUES.priest.archPriestFaithPerSubordinate.get());
        // For example, 7 effective subordinates at 0.2 each add 0.07 per tick.
        if (effectiveSubordinates > 0) {
            // Configured gain is per second; spread it over 20 ticks.
            set(player, current(player) + effectiveSubordinates * perSubordinate / 20.0D);
        }
        // Requests a sync on every fifth tick; sync then sends only if the pair changed or the
        // tick is a multiple of 20.
        sync(player, player.tickCount % 5 == 0);
    }

    public static boolean consume(LivingEntity entity, double amount) {
        if (!(entity instanceof ServerPlayer player) || amount < 0.0D) return false;
        double current = current(player);
        // A 1e-7 tolerance lets a cost equal to the balance pass despite rounding drift; set then
        // clamps the result at 0.
        if (current + 0.0000001D < amount) return false;
        set(player, current - amount);
        sync(player, true);
        return true;
    }

    public static double current(ServerPlayer player) {
        if (!player.getPersistentData().getBoolean(INITIALIZED)) {
            initialize(player);
        }
        // The value is also clamped on read, so a stored value above the current maximum is never
        // reported.
        return Math.max(0.0D, Math.min(maximum(player), player.getPersistentData().getDouble(VALUE)));
    }

    public static double maximum(ServerPlayer player) {
        Holder holder = holder(player);
        // Without either skill, the Arch Priest maximum applies.
        return holder != null && holder.goddess()
                ? KonosubaConfig.VALUES.priest.goddessFaithMaximum.get()
                : KonosubaConfig.VALUES.priest.archPriestFaithMaximum.get();
    }

    private static void set(ServerPlayer player, double value) {
        player.getPersistentData().putDouble(VALUE, Math.max(0.0D, Math.min(maximum(player), value)));
    }

    private static Holder holder(ServerPlayer player) {
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        // Water Goddess is checked first, so a player holding both counts as goddess.
        ManasSkillInstance goddess = skills.getSkill((ManasSkill) MisariaSkills.WATER_GODDESS.get()).orElse(null);
        if (goddess != null) return new Holder(goddess, true);
        ManasSkillInstance priest = skills.getSkill((ManasSkill) MisariaSkills.ARCH_PRIEST.get()).orElse(null);
        return priest == null ? null : new Holder(priest, false);
    }

    private static void sync(ServerPlayer player, boolean requested) {
        if (!requested) return;
        // XORs the current value's bits with the maximum's bits rotated 17 places, so a change in
        // either one normally changes the fingerprint.
        long packed = Double.doubleToLongBits(current(player))
                ^ Long.rotateLeft(Double.doubleToLongBits(maximum(player)), 17);
        if (player.getPersistentData().getLong(LAST_SYNC) != packed || player.tickCount % 20 == 0) {
            player.getPersistentData().putLong(LAST_SYNC, packed);
            FaithNetwork.sync(player, current(player), maximum(player), true);
        }
    }

    private FaithService() {
    }

    private record Holder(ManasSkillInstance instance, boolean goddess) {
    }
}
