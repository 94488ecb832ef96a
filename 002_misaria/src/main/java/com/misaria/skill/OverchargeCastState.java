/*
 * Tracks an overcharged magic cast from start to end and carries its damage multiplier onto the
 * projectiles and damage sources that cast produces. begin stamps the skill instance's tag with an
 * active flag, a nonzero nonce, the mode and the provider, and finish clears them again. The
 * two-argument finish first stores a short-lived snapshot keyed by caster UUID, skill id and mode,
 * so captures that arrive just after the cast ended can still find it. capture copies nonce,
 * multiplier and provider into a projectile's persistent data or into a weak map keyed by
 * DamageSource, inherit passes them from a parent projectile to a child, and syncCurrentCarriers
 * pushes a changed multiplier out to those copies. The carrier and damage readers never return
 * less than 1.
 */
package com.misaria.skill;

import com.misaria.data.MisariaTags;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.entity.TensuraProjectile;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class OverchargeCastState {
    /**
     * Key shared by the skill tag and carrier persistent data; a nonzero value identifies one
     * cast, and 0 (also what a missing key reads as) means no cast.
     */
    public static final String CAST_NONCE = "misaria_overcharge_cast_nonce";
    public static final String CARRIER_MULTIPLIER = "misaria_overcharge_carrier_multiplier";
    public static final int PROVIDER_EDUCATION = 1;
    public static final int PROVIDER_QUAGMIRE = 2;

    private static final String CAST_ACTIVE = "misaria_overcharge_cast_active";
    private static final String CAST_MODE = "misaria_overcharge_cast_mode";
    private static final String CAST_PROVIDER = "misaria_overcharge_cast_provider";
    private static final String CAST_SERIAL = "misaria_overcharge_cast_serial";
    private static final String CARRIER_PROVIDER = "misaria_overcharge_carrier_provider";
    /**
     * Finalized snapshots live 40 game ticks; pruning drops entries only when expiresAt < now, so
     * a cast finished at tick 100 is still found at tick 140 and gone at 141.
     */
    private static final long FINALIZED_CAST_TTL_TICKS = 40L;
    /**
     * Size cap for FINALIZED_CASTS; insertion order of the LinkedHashMap makes the oldest entries
     * the first evicted.
     */
    private static final int MAX_FINALIZED_CASTS = 512;
    /**
     * Weak keys let a snapshot vanish once its DamageSource is unreachable; the synchronized
     * wrapper covers single calls, while iteration locks the map explicitly as syncCurrentCarriers
     * does.
     */
    private static final java.util.Map<DamageSource, DirectDamageSnapshot> DAMAGE_SNAPSHOTS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Compound operations on this map (prune, lookup, scan, evict) are all done inside
     * synchronized blocks on the map itself.
     */
    private static final java.util.Map<FinalizedCastKey, FinalizedCastSnapshot> FINALIZED_CASTS =
            Collections.synchronizedMap(new LinkedHashMap<>());

    private OverchargeCastState() {
    }

    /**
     * Server side only; returns true just when a new cast was stamped. forceNew overwrites a cast
     * that is still active instead of refusing.
     */
    public static boolean begin(ManasSkillInstance casting, LivingEntity caster, int mode, boolean forceNew) {
        if (casting == null || caster == null || caster.level().isClientSide) {
            return false;
        }

        if (!isEligible(casting, caster)) {
            return false;
        }

        CompoundTag data = casting.getOrCreateTag();
        // Without forceNew, a cast that is active and has a nonce is kept and begin reports false.
        if (!forceNew && data.getBoolean(CAST_ACTIVE) && data.getLong(CAST_NONCE) != 0L) {
            return false;
        }

        // Per-caster counter bumped on every begin, so two casts by one caster in the same game
        // tick still get different nonces.
        CompoundTag caterData = caster.getPersistentData();
        long serial = caterData.getLong(CAST_SERIAL) + 1L;
        caterData.putLong(CAST_SERIAL, serial);
        // The nonce XORs both UUID halves, the game time and the serial, rotating the low UUID
        // half and the time so their bits do not line up with the other terms.
        long nonce = caster.getUUID().getMostSignificantBits()
                ^ Long.rotateLeft(caster.getUUID().getLeastSignificantBits(), 23)
                ^ Long.rotateLeft(caster.level().getGameTime(), 41)
                ^ serial;
        // Zero is reserved for no cast in hasActiveCast, capture, inherit and sync, so a zero
        // result is moved to 1.
        if (nonce == 0L) {
            nonce = 1L;
        }

        data.putBoolean(CAST_ACTIVE, true);
        data.putLong(CAST_NONCE, nonce);
        data.putInt(CAST_MODE, mode);
        // Provider is fixed at cast start; when both skills are toggled, Education God wins.
        data.putInt(CAST_PROVIDER, selectedProvider(caster));
        // Multipliers left from an earlier cast are dropped, so multiplier() reads 1 until a
        // provider writes a new value.
        data.remove("education_god_overcharge_multiplier");
        data.remove("quagmire_overcharge_multiplier");
        casting.markDirty();
        return true;
    }

    /**
     * Returns without markDirty when none of the cast keys or multipliers are present, so repeated
     * calls leave the instance untouched.
     */
    public static void finish(ManasSkillInstance casting) {
        if (casting == null) {
            return;
        }

        CompoundTag data = casting.getOrCreateTag();
        if (!data.getBoolean(CAST_ACTIVE)
                && data.getLong(CAST_NONCE) == 0L
                && !data.contains("education_god_overcharge_multiplier")
                && !data.contains("quagmire_overcharge_multiplier")) {
            return;
        }

        data.remove(CAST_ACTIVE);
        data.remove(CAST_NONCE);
        data.remove(CAST_MODE);
        data.remove(CAST_PROVIDER);
        data.remove("education_god_overcharge_multiplier");
        data.remove("quagmire_overcharge_multiplier");
        data.remove("education_god_overcharge_next_pulse");
        data.remove("education_god_overcharge_stalled");
        data.remove("quagmire_overcharge_next_pulse");
        casting.markDirty();
    }

    /**
     * Remembering must precede finish, because finish removes the nonce, mode and provider that
     * rememberFinalizedCast reads. An empty action-bar message is sent to players only when a cast
     * had been active.
     */
    public static void finish(ManasSkillInstance casting, LivingEntity caster) {
        boolean hadActiveCast = hasActiveCast(casting);
        if (hadActiveCast && caster != null && !caster.level().isClientSide) {
            rememberFinalizedCast(casting, caster);
        }

        finish(casting);
        if (hadActiveCast && caster instanceof Player player && !caster.level().isClientSide) {
            player.displayClientMessage(Component.empty(), true);
        }
    }

    /**
     * Ends the cast on every learned Magic skill without storing finalized snapshots, so later
     * captures cannot pick up those casts.
     */
    public static void clearOwnerState(LivingEntity caster) {
        if (caster == null || caster.level().isClientSide) {
            return;
        }

        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(caster).getLearnedSkills()) {
            if (instance.getSkill() instanceof Magic) {
                finish(instance);
            }
        }

        if (caster instanceof Player player) {
            player.displayClientMessage(Component.empty(), true);
        }
    }

    /**
     * True only for an active cast whose stored provider is 1; the caster is only null-checked.
     */
    public static boolean isEducationCast(ManasSkillInstance casting, LivingEntity caster) {
        return casting != null
                && caster != null
                && hasActiveCast(casting)
                && casting.getOrCreateTag().getInt(CAST_PROVIDER) == PROVIDER_EDUCATION;
    }

    public static boolean isQuagmireCast(ManasSkillInstance casting, LivingEntity caster) {
        return casting != null
                && caster != null
                && hasActiveCast(casting)
                && casting.getOrCreateTag().getInt(CAST_PROVIDER) == PROVIDER_QUAGMIRE;
    }

    public static boolean isEligible(ManasSkillInstance casting, LivingEntity caster) {
        return casting != null
                && caster != null
                && casting.getSkill() instanceof Magic
                && !casting.is(MisariaTags.NO_OVERCHARGE)
                && (SkillUtils.isSkillToggled(caster, (ManasSkill) MisariaSkills.EDUCATION_GOD.get())
                || SkillUtils.isSkillToggled(caster, (ManasSkill) MisariaSkills.QUAGMIRE.get()));
    }

    /**
     * The caster argument is unused; the answer is simply whether the instance has an active cast.
     */
    public static boolean shouldReplaceNativeCastText(ManasSkillInstance casting, LivingEntity caster) {
        return hasActiveCast(casting);
    }

    /**
     * Uses the owner as caster only when it is a LivingEntity, and takes the mode from the
     * projectile; a null carrier reaches the guard below with mode 0.
     */
    public static void capture(TensuraProjectile carrier, ManasSkillInstance source) {
        LivingEntity caster = carrier != null && carrier.getOwner() instanceof LivingEntity living ? living : null;
        capture(carrier, source, caster, carrier == null ? 0 : carrier.getMode());
    }

    /**
     * A live nonce on the skill wins and only the projectile's persistent data is written.
     * Otherwise a finalized snapshot is looked up and also mirrored into the projectile's own
     * skill copy.
     */
    public static void capture(TensuraProjectile carrier, ManasSkillInstance source, LivingEntity caster, int mode) {
        if (carrier == null || source == null || carrier.level().isClientSide) {
            return;
        }

        CompoundTag skillData = source.getOrCreateTag();
        long nonce = skillData.getLong(CAST_NONCE);
        if (nonce != 0L) {
            writeCarrierSnapshot(carrier, nonce, multiplier(skillData), provider(skillData), false);
            return;
        }

        FinalizedCastSnapshot finalized = findFinalized(caster, source, mode);
        if (finalized != null) {
            writeCarrierSnapshot(carrier, finalized.nonce, finalized.multiplier, finalized.provider, true);
        }
    }

    /**
     * Reads the parent's persistent data first and falls back to the parent's skill tag when no
     * nonce is stored there. A missing multiplier reads 0 and is raised to 1 before writing;
     * nothing is written when both sources lack a nonce.
     */
    public static void inherit(TensuraProjectile child, TensuraProjectile parent) {
        if (child == null || parent == null || child.level().isClientSide) {
            return;
        }

        CompoundTag parentData = parent.getPersistentData();
        long nonce = parentData.getLong(CAST_NONCE);
        double multiplier = parentData.getDouble(CARRIER_MULTIPLIER);
        int provider = parentData.getInt(CARRIER_PROVIDER);

        if (nonce == 0L && parent.getSkill() != null) {
            CompoundTag skillData = parent.getSkill().getOrCreateTag();
            nonce = skillData.getLong(CAST_NONCE);
            multiplier = multiplier(skillData);
            provider = provider(skillData);
        }

        if (nonce != 0L) {
            writeCarrierSnapshot(child, nonce, Math.max(1.0D, multiplier), provider, true);
        }
    }

    /**
     * Does nothing without a live nonce. Otherwise it updates the damage snapshots of this
     * instance and cast, then projectiles named by int entries in the skill tag, then owned
     * projectiles near the caster.
     */
    public static void syncCurrentCarriers(ManasSkillInstance source, LivingEntity caster) {
        if (source == null || caster == null) {
            return;
        }

        CompoundTag skillData = source.getOrCreateTag();
        long nonce = skillData.getLong(CAST_NONCE);
        if (nonce == 0L) {
            return;
        }

        double multiplier = multiplier(skillData);
        int provider = provider(skillData);
        // Explicit lock needed because iterating a synchronized map's view is not covered by the
        // wrapper. A cleared weak reference gives null, which never equals source.
        synchronized (DAMAGE_SNAPSHOTS) {
            DAMAGE_SNAPSHOTS.values().forEach(snapshot -> {
                if (snapshot.source.get() == source && snapshot.nonce == nonce) {
                    snapshot.multiplier = multiplier;
                }
            });
        }

        // Entity lookups below need a server level; on the client only the damage snapshots are
        // updated.
        if (!(caster.level() instanceof ServerLevel level)) {
            return;
        }

        // Every int-typed entry of the skill tag (tag type 3) is tried as an entity id; ids that
        // are not projectiles are skipped and the rest are filtered by updateMatchingCarrier.
        for (String key : skillData.getAllKeys()) {
            if (!skillData.contains(key, 3)) {
                continue;
            }

            Entity entity = level.getEntity(skillData.getInt(key));
            if (entity instanceof TensuraProjectile carrier) {
                updateMatchingCarrier(carrier, caster, source, nonce, multiplier, provider);
            }
        }

        // Covers carriers within 160 blocks of the caster's box that the tag does not name; one
        // found by both loops is simply written twice with the same values.
        for (TensuraProjectile carrier : level.getEntitiesOfClass(
                TensuraProjectile.class,
                caster.getBoundingBox().inflate(160.0D),
                entity -> entity.getOwner() == caster && entity.getPersistentData().getLong(CAST_NONCE) == nonce
        )) {
            updateMatchingCarrier(carrier, caster, source, nonce, multiplier, provider);
        }
    }

    /**
     * A carrier without a stored multiplier reads 0.0, which the floor turns into 1.0.
     */
    public static double carrierMultiplier(TensuraProjectile carrier) {
        return carrier == null ? 1.0D : Math.max(1.0D, carrier.getPersistentData().getDouble(CARRIER_MULTIPLIER));
    }

    /**
     * Same choice as the projectile capture, live nonce first then finalized snapshot, but the
     * result goes into the weak DamageSource map; there is no client-side check here.
     */
    public static void capture(DamageSource source, ManasSkillInstance casting, LivingEntity caster, int mode) {
        if (source == null || casting == null) {
            return;
        }

        CompoundTag skillData = casting.getOrCreateTag();
        long nonce = skillData.getLong(CAST_NONCE);
        if (nonce != 0L) {
            DAMAGE_SNAPSHOTS.put(source, new DirectDamageSnapshot(casting, nonce, multiplier(skillData), provider(skillData)));
            return;
        }

        FinalizedCastSnapshot finalized = findFinalized(caster, casting, mode);
        if (finalized != null) {
            DAMAGE_SNAPSHOTS.put(source, new DirectDamageSnapshot(casting, finalized.nonce, finalized.multiplier, finalized.provider));
        }
    }

    public static double damageMultiplier(DamageSource source) {
        DirectDamageSnapshot snapshot = DAMAGE_SNAPSHOTS.get(source);
        return snapshot == null ? 1.0D : Math.max(1.0D, snapshot.multiplier);
    }

    /**
     * Provider-filtered read: a snapshot stored with provider 2 returns 1.0 when asked for
     * provider 1.
     */
    public static double damageMultiplier(DamageSource source, int provider) {
        DirectDamageSnapshot snapshot = DAMAGE_SNAPSHOTS.get(source);
        if (snapshot == null || snapshot.provider != provider) {
            return 1.0D;
        }

        return Math.max(1.0D, snapshot.multiplier);
    }

    private static void updateMatchingCarrier(
            TensuraProjectile carrier,
            LivingEntity caster,
            ManasSkillInstance source,
            long nonce,
            double multiplier,
            int provider
    ) {
        // Writes only when the carrier has the same owner, already carries this nonce and holds a
        // skill with the same id as source.
        if (carrier.getOwner() != caster
                || carrier.getPersistentData().getLong(CAST_NONCE) != nonce
                || carrier.getSkill() == null
                || !carrier.getSkill().getSkillId().equals(source.getSkillId())) {
            return;
        }

        writeCarrierSnapshot(carrier, nonce, multiplier, provider, true);
    }

    /**
     * The multiplier is floored at 1 before both writes, so a passed 0.4 is stored as 1.0.
     */
    private static void writeCarrierSnapshot(
            TensuraProjectile carrier,
            long nonce,
            double multiplier,
            int provider,
            boolean synchronizeSerializedSkill
    ) {
        double actualMultiplier = Math.max(1.0D, multiplier);
        carrier.getPersistentData().putLong(CAST_NONCE, nonce);
        carrier.getPersistentData().putDouble(CARRIER_MULTIPLIER, actualMultiplier);
        carrier.getPersistentData().putInt(CARRIER_PROVIDER, provider);

        if (!synchronizeSerializedSkill) {
            return;
        }

        ManasSkillInstance carrierSkill = carrier.getSkill();
        if (carrierSkill == null) {
            return;
        }

        // Mirror the cast state into the carrier's own copy of the skill.
        CompoundTag skillData = carrierSkill.getOrCreateTag();
        skillData.putLong(CAST_NONCE, nonce);
        skillData.putInt(CAST_PROVIDER, provider);
        // Only the provider's own multiplier key is written; with provider 0 none is, so
        // multiplier() on that copy reads 1.
        if (provider == PROVIDER_EDUCATION) {
            skillData.putDouble("education_god_overcharge_multiplier", actualMultiplier);
        } else if (provider == PROVIDER_QUAGMIRE) {
            skillData.putDouble("quagmire_overcharge_multiplier", actualMultiplier);
        }

        carrier.setSkill(carrierSkill);
    }

    /**
     * Both the flag and a nonzero nonce are required; a nonce left without the flag does not count
     * as active.
     */
    private static boolean hasActiveCast(ManasSkillInstance casting) {
        if (casting == null) {
            return false;
        }

        CompoundTag data = casting.getOrCreateTag();
        return data.getBoolean(CAST_ACTIVE) && data.getLong(CAST_NONCE) != 0L;
    }

    /**
     * Takes the larger provider multiplier with a floor of 1: Education 2.5 and Quagmire absent
     * gives 2.5, both absent gives 1.
     */
    private static double multiplier(CompoundTag data) {
        return Math.max(
                1.0D,
                Math.max(
                        data.getDouble("education_god_overcharge_multiplier"),
                        data.getDouble("quagmire_overcharge_multiplier")
                )
        );
    }

    /**
     * Returns 0 when neither skill is toggled, which begin does not reach because isEligible
     * requires one of them.
     */
    private static int selectedProvider(LivingEntity caster) {
        if (SkillUtils.isSkillToggled(caster, (ManasSkill) MisariaSkills.EDUCATION_GOD.get())) {
            return PROVIDER_EDUCATION;
        }
        return SkillUtils.isSkillToggled(caster, (ManasSkill) MisariaSkills.QUAGMIRE.get()) ? PROVIDER_QUAGMIRE : 0;
    }

    /**
     * The stored provider wins; without one it is inferred from which multiplier key exists,
     * Education first, else 0.
     */
    private static int provider(CompoundTag data) {
        int explicitProvider = data.getInt(CAST_PROVIDER);
        if (explicitProvider != 0) {
            return explicitProvider;
        }
        if (data.contains("education_god_overcharge_multiplier")) {
            return PROVIDER_EDUCATION;
        }
        if (data.contains("quagmire_overcharge_multiplier")) {
            return PROVIDER_QUAGMIRE;
        }
        return 0;
    }

    /**
     * Skipped without a nonce or a provider. A second finish with the same owner, skill and mode
     * replaces the value but keeps the key's original position for eviction.
     */
    private static void rememberFinalizedCast(ManasSkillInstance casting, LivingEntity caster) {
        CompoundTag data = casting.getOrCreateTag();
        long nonce = data.getLong(CAST_NONCE);
        int provider = provider(data);
        if (nonce == 0L || provider == 0) {
            return;
        }

        long now = caster.level().getGameTime();
        FinalizedCastKey key = new FinalizedCastKey(
                caster.getUUID(),
                casting.getSkillId(),
                data.getInt(CAST_MODE)
        );
        synchronized (FINALIZED_CASTS) {
            pruneFinalized(now);
            FINALIZED_CASTS.put(key, new FinalizedCastSnapshot(
                    nonce,
                    multiplier(data),
                    provider,
                    now + FINALIZED_CAST_TTL_TICKS
            ));
            while (FINALIZED_CASTS.size() > MAX_FINALIZED_CASTS) {
                Iterator<FinalizedCastKey> iterator = FINALIZED_CASTS.keySet().iterator();
                if (!iterator.hasNext()) {
                    break;
                }
                iterator.next();
                iterator.remove();
            }
        }
    }

    /**
     * Exact owner, skill and mode match first; otherwise an entry with the same owner and skill is
     * accepted only if it is the sole one.
     */
    private static FinalizedCastSnapshot findFinalized(
            LivingEntity caster,
            ManasSkillInstance source,
            int mode
    ) {
        if (caster == null || source == null || caster.level().isClientSide) {
            return null;
        }

        long now = caster.level().getGameTime();
        synchronized (FINALIZED_CASTS) {
            pruneFinalized(now);
            FinalizedCastSnapshot exact = FINALIZED_CASTS.get(new FinalizedCastKey(
                    caster.getUUID(),
                    source.getSkillId(),
                    mode
            ));
            if (exact != null) {
                return exact;
            }

            FinalizedCastSnapshot modeless = null;
            for (java.util.Map.Entry<FinalizedCastKey, FinalizedCastSnapshot> entry : FINALIZED_CASTS.entrySet()) {
                FinalizedCastKey key = entry.getKey();
                if (!key.owner.equals(caster.getUUID()) || !key.skill.equals(source.getSkillId())) {
                    continue;
                }

                if (modeless != null) {
                    // More than one candidate without an exact mode match is ambiguous.
                    return null;
                }
                modeless = entry.getValue();
            }
            return modeless;
        }
    }

    /**
     * Strict comparison keeps an entry alive on its expiry tick itself.
     */
    private static void pruneFinalized(long now) {
        FINALIZED_CASTS.entrySet().removeIf(entry -> entry.getValue().expiresAt < now);
    }

    /**
     * Holds the skill instance weakly so the snapshot does not keep it alive; multiplier is
     * mutable so syncCurrentCarriers can raise it after capture.
     */
    private static final class DirectDamageSnapshot {
        private final WeakReference<ManasSkillInstance> source;
        private final long nonce;
        private final int provider;
        private double multiplier;

        private DirectDamageSnapshot(ManasSkillInstance source, long nonce, double multiplier, int provider) {
            this.source = new WeakReference<>(source);
            this.nonce = nonce;
            this.multiplier = multiplier;
            this.provider = provider;
        }
    }

    /**
     * Record equality on owner, skill id and mode is what makes exact lookups in FINALIZED_CASTS
     * work.
     */
    private record FinalizedCastKey(UUID owner, ResourceLocation skill, int mode) {
    }

    private record FinalizedCastSnapshot(long nonce, double multiplier, int provider, long expiresAt) {
    }
}
