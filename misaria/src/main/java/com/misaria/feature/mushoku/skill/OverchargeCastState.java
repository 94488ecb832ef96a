/*
 * Tracks one overcharge cast of a Magic skill instance in that skill's tag and copies a snapshot
 * of it (nonce, multiplier, provider) onto the projectiles and direct damage sources the cast
 * produces, so later hits can apply the multiplier. begin stamps the tag, syncCurrentCarriers
 * pushes multiplier changes to snapshots that share the nonce during the cast, and finish clears
 * the tag. The two-argument finish first stores a short-lived finalized snapshot keyed by owner,
 * skill id and mode, so projectiles created just after the cast ends can still be captured. A
 * nonce of zero means no cast, and every multiplier read is floored at 1.0.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.registry.MisariaSkills;
import com.misaria.registry.MisariaTags;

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
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Carries one activation snapshot across a Magic instance and its resident or deferred projectiles.
 * <p>
 * Records which provider's snapshot a particular hit should use and which projectile belongs to
 * which cast.
 */
public final class OverchargeCastState {
    /**
     * Key used both in the skill tag and in projectile persistent data; the nonce links a
     * projectile or damage source to the cast that made it.
     */
    public static final String CAST_NONCE = "misaria_overcharge_cast_nonce";
    public static final String CARRIER_MULTIPLIER = "misaria_overcharge_carrier_multiplier";
    /**
     * Provider ids stored with each snapshot; 0 means no provider is known.
     */
    public static final int PROVIDER_EDUCATION = 1;
    public static final int PROVIDER_QUAGMIRE = 2;

    private static final String CAST_ACTIVE = "misaria_overcharge_cast_active";
    private static final String CAST_MODE = "misaria_overcharge_cast_mode";
    private static final String CAST_PROVIDER = "misaria_overcharge_cast_provider";
    private static final String CAST_SERIAL = "misaria_overcharge_cast_serial";
    private static final String CARRIER_PROVIDER = "misaria_overcharge_carrier_provider";
    /**
     * A finalized snapshot expires at the finish tick plus 40. Pruning removes only entries whose
     * expiry is strictly before now, so a cast finished at tick 100 can still be matched at tick
     * 140.
     */
    private static final long FINALIZED_CAST_TTL_TICKS = 40;
    /**
     * Upper bound on stored finalized casts; once it is exceeded, entries are evicted in
     * LinkedHashMap iteration order, oldest insertion first.
     */
    private static final int MAX_FINALIZED_CASTS = 512;
    /**
     * Weak keys let a snapshot go away once its DamageSource is no longer referenced. Iterating
     * this synchronized wrapper needs an explicit lock on the map, as syncCurrentCarriers takes.
     */
    private static final Map<DamageSource, DirectDamageSnapshot> DAMAGE_SNAPSHOTS =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<FinalizedCastKey, FinalizedCastSnapshot> FINALIZED_CASTS =
            Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Returns false on the client, for null or ineligible input, and when a cast is already active
     * unless forceNew is set. Otherwise it writes a fresh nonce, mode and provider to the tag and
     * returns true.
     */
    @SuppressWarnings("deprecation")
    public static boolean begin(ManasSkillInstance casting, LivingEntity caster,
                                int mode, boolean forceNew) {
        if (casting == null || caster == null || caster.level().isClientSide
                || !isEligible(casting, caster)) return false;
        CompoundTag tag = casting.getOrCreateTag();
        // Without forceNew, an active cast keeps its nonce, so repeated calls during one cast do
        // not split its projectiles across nonces.
        if (!forceNew && tag.getBoolean(CAST_ACTIVE) && tag.getLong(CAST_NONCE) != 0L) return false;

        // The serial prevents two same-tick casts from deriving the same nonce. It is kept in the
        // caster's persistent data.
        CompoundTag ownerData = caster.getPersistentData();
        // Missing data reads as 0, so a caster's first cast uses serial 1.
        long serial = ownerData.getLong(CAST_SERIAL) + 1L;
        ownerData.putLong(CAST_SERIAL, serial);
        // Mixes both UUID halves, the game time and the serial with rotations and XOR, so two
        // casts differ even when the other inputs are equal.
        long nonce = caster.getUUID().getMostSignificantBits()
                ^ Long.rotateLeft(caster.getUUID().getLeastSignificantBits(), 23)
                ^ Long.rotateLeft(caster.level().getGameTime(), 41)
                ^ serial;
        // Zero is reserved to mean "no cast" throughout this class, so a zero result is moved to
        // 1.
        if (nonce == 0L) nonce = 1L;
        tag.putBoolean(CAST_ACTIVE, true);
        tag.putLong(CAST_NONCE, nonce);
        tag.putInt(CAST_MODE, mode);
        // Education God is chosen when both skills are toggled, so the provider is 1 in that case.
        tag.putInt(CAST_PROVIDER, selectedProvider(caster));
        // Multipliers left over from an earlier cast must not carry into this one.
        tag.remove("education_god_overcharge_multiplier");
        tag.remove("quagmire_overcharge_multiplier");
        casting.markDirty();
        return true;
    }

    /**
     * Clears all cast and pulse keys from the tag. It returns early when none of the cast keys are
     * present, which avoids marking the instance dirty for nothing.
     */
    @SuppressWarnings("deprecation")
    public static void finish(ManasSkillInstance casting) {
        if (casting == null) return;
        CompoundTag tag = casting.getOrCreateTag();
        if (!tag.getBoolean(CAST_ACTIVE) && tag.getLong(CAST_NONCE) == 0L
                && !tag.contains("education_god_overcharge_multiplier")
                && !tag.contains("quagmire_overcharge_multiplier")) return;
        tag.remove(CAST_ACTIVE);
        tag.remove(CAST_NONCE);
        tag.remove(CAST_MODE);
        tag.remove(CAST_PROVIDER);
        tag.remove("education_god_overcharge_multiplier");
        tag.remove("quagmire_overcharge_multiplier");
        tag.remove("education_god_overcharge_next_pulse");
        tag.remove("education_god_overcharge_stalled");
        tag.remove("quagmire_overcharge_next_pulse");
        casting.markDirty();
    }

    /** Remembers the cast for deferred projectiles, clears it, and blanks the player's action bar. */
    public static void finish(ManasSkillInstance casting, LivingEntity caster) {
        // Must be read before finish(casting) runs, because finish removes the active flag and
        // nonce that rememberFinalizedCast also reads.
        boolean wasActive = hasActiveCast(casting);
        if (wasActive && caster != null && !caster.level().isClientSide) {
            rememberFinalizedCast(casting, caster);
        }
        finish(casting);
        if (wasActive && caster instanceof Player player && !caster.level().isClientSide) {
            // Sending an empty overlay message blanks the action bar text shown during the cast.
            player.displayClientMessage(Component.empty(), true);
        }
    }

    /** Clears the cast state of every learned Magic skill of the owner. */
    public static void clearOwnerState(LivingEntity owner) {
        if (owner == null || owner.level().isClientSide) return;
        // Only Magic instances are cleared; other learned skills keep their tags untouched.
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(owner).getLearnedSkills()) {
            if (learned.getSkill() instanceof Magic) finish(learned);
        }
        if (owner instanceof Player player) player.displayClientMessage(Component.empty(), true);
    }

    /**
     * The caster is only null-checked; the answer comes from the skill tag's active state and
     * stored provider.
     */
    public static boolean isEducationCast(ManasSkillInstance casting, LivingEntity caster) {
        return casting != null && caster != null && hasActiveCast(casting)
                && casting.getOrCreateTag().getInt(CAST_PROVIDER) == PROVIDER_EDUCATION;
    }

    public static boolean isQuagmireCast(ManasSkillInstance casting, LivingEntity caster) {
        return casting != null && caster != null && hasActiveCast(casting)
                && casting.getOrCreateTag().getInt(CAST_PROVIDER) == PROVIDER_QUAGMIRE;
    }

    /** Magic not tagged as excluded, with Education God or Quagmire toggled on. */
    public static boolean isEligible(ManasSkillInstance casting, LivingEntity caster) {
        return casting != null && caster != null && casting.getSkill() instanceof Magic
                && !casting.is(MisariaTags.NO_OVERCHARGE)
                && (SkillUtils.isSkillToggled(caster, MisariaSkills.EDUCATION_GOD.get())
                || SkillUtils.isSkillToggled(caster, MisariaSkills.QUAGMIRE.get()));
    }

    /** True while a cast is active. */
    public static boolean shouldReplaceNativeCastText(ManasSkillInstance casting,
                                                      LivingEntity caster) {
        // Depends only on the skill tag; the caster argument does not affect the result.
        return hasActiveCast(casting);
    }

    /**
     * Takes the owner from the projectile when it is a LivingEntity, and the mode from the
     * projectile itself; a non-living owner leaves only the active-nonce path usable.
     */
    public static void capture(TensuraProjectile carrier, ManasSkillInstance casting) {
        LivingEntity owner = carrier != null && carrier.getOwner() instanceof LivingEntity living
                ? living : null;
        capture(carrier, casting, owner, carrier == null ? 0 : carrier.getMode());
    }

    /**
     * Attaches a snapshot to the projectile. An active nonce wins; otherwise a recently finalized
     * cast of the owner is used as a fallback.
     */
    public static void capture(TensuraProjectile carrier, ManasSkillInstance casting,
                               LivingEntity owner, int mode) {
        if (carrier == null || casting == null || carrier.level().isClientSide) return;
        CompoundTag cast = casting.getOrCreateTag();
        long nonce = cast.getLong(CAST_NONCE);
        if (nonce != 0L) {
            // During an active cast only the projectile's persistent data is written. The
            // projectile's own skill copy is left alone, because the live skill tag still holds
            // the cast.
            writeCarrierSnapshot(carrier, nonce, multiplier(cast), provider(cast), false);
            return;
        }
        // After finish the skill tag no longer has a nonce, so the finalized record is used and
        // the projectile's skill copy also receives the snapshot.
        FinalizedCastSnapshot finalized = findFinalized(owner, casting, mode);
        if (finalized != null) {
            writeCarrierSnapshot(carrier, finalized.nonce, finalized.multiplier,
                    finalized.provider, true);
        }
    }

    /**
     * Copies the parent projectile's snapshot to the child, falling back to the parent's skill tag.
     */
    public static void inherit(TensuraProjectile child, TensuraProjectile parent) {
        if (child == null || parent == null || child.level().isClientSide) return;
        CompoundTag parentData = parent.getPersistentData();
        long nonce = parentData.getLong(CAST_NONCE);
        double multiplier = parentData.getDouble(CARRIER_MULTIPLIER);
        int provider = parentData.getInt(CARRIER_PROVIDER);
        // A parent with no carrier data falls back to its skill copy, which writeCarrierSnapshot
        // may have filled for deferred casts.
        if (nonce == 0L && parent.getSkill() != null) {
            CompoundTag parentSkill = parent.getSkill().getOrCreateTag();
            nonce = parentSkill.getLong(CAST_NONCE);
            multiplier = multiplier(parentSkill);
            provider = provider(parentSkill);
        }
        if (nonce != 0L) {
            // Nothing is written when neither source has a nonce, so the child then reads a
            // multiplier of 1.0.
            writeCarrierSnapshot(child, nonce, Math.max(1.0, multiplier), provider, true);
        }
    }

    /**
     * Pushes the cast's current multiplier to its direct-damage snapshots and to the tracked or
     * nearby projectiles of the same cast.
     */
    public static void syncCurrentCarriers(ManasSkillInstance casting, LivingEntity caster) {
        if (casting == null || caster == null) return;
        CompoundTag cast = casting.getOrCreateTag();
        long nonce = cast.getLong(CAST_NONCE);
        if (nonce == 0L) return;
        double multiplier = multiplier(cast);
        int provider = provider(cast);
        // The lock is needed to iterate the synchronized map. Matching uses identity of the skill
        // instance plus the nonce, and a cleared weak reference returns null, so it never matches.
        synchronized (DAMAGE_SNAPSHOTS) {
            DAMAGE_SNAPSHOTS.values().forEach(snapshot -> {
                if (snapshot.casting.get() == casting && snapshot.nonce == nonce) {
                    snapshot.multiplier = multiplier;
                }
            });
        }

        if (caster.level() instanceof ServerLevel level) {
            // Treats every int-typed value in the cast tag as a possible entity id; ids that
            // resolve to something other than a TensuraProjectile are skipped.
            for (String key : cast.getAllKeys()) {
                if (!cast.contains(key, Tag.TAG_INT)) continue;
                if (level.getEntity(cast.getInt(key)) instanceof TensuraProjectile carrier) {
                    updateMatchingCarrier(carrier, caster, casting, nonce, multiplier, provider);
                }
            }
            // Also scans a box 160 blocks out from the caster for projectiles the caster owns with
            // this nonce, catching carriers not listed in the tag.
            for (TensuraProjectile carrier : level.getEntitiesOfClass(TensuraProjectile.class,
                    caster.getBoundingBox().inflate(160.0),
                    candidate -> candidate.getOwner() == caster
                            && candidate.getPersistentData().getLong(CAST_NONCE) == nonce)) {
                updateMatchingCarrier(carrier, caster, casting, nonce, multiplier, provider);
            }
        }
    }

    public static double carrierMultiplier(TensuraProjectile carrier) {
        // A projectile with no snapshot reads 0.0 here, which the floor turns into 1.0.
        return carrier == null ? 1.0 : Math.max(1.0,
                carrier.getPersistentData().getDouble(CARRIER_MULTIPLIER));
    }

    /**
     * Remembers the active or recently finalized cast snapshot for a direct damage source.
     */
    public static void capture(DamageSource source, ManasSkillInstance casting,
                               LivingEntity owner, int mode) {
        // Same precedence as the projectile capture: an active nonce first, then a finalized
        // record of the owner.
        if (source == null || casting == null) return;
        CompoundTag data = casting.getOrCreateTag();
        long nonce = data.getLong(CAST_NONCE);
        if (nonce != 0L) {
            DAMAGE_SNAPSHOTS.put(source, new DirectDamageSnapshot(casting, nonce,
                    multiplier(data), provider(data)));
            return;
        }
        FinalizedCastSnapshot finalized = findFinalized(owner, casting, mode);
        if (finalized != null) {
            DAMAGE_SNAPSHOTS.put(source, new DirectDamageSnapshot(casting, finalized.nonce,
                    finalized.multiplier, finalized.provider));
        }
    }

    public static double damageMultiplier(DamageSource source) {
        DirectDamageSnapshot snapshot = DAMAGE_SNAPSHOTS.get(source);
        // A source with no snapshot uses 1.0, as does a stored multiplier below 1.
        return snapshot == null ? 1.0 : Math.max(1.0, snapshot.multiplier);
    }

    /** Applies the snapshot only when it came from the expected provider. */
    public static double damageMultiplier(DamageSource source, int expectedProvider) {
        DirectDamageSnapshot snapshot = DAMAGE_SNAPSHOTS.get(source);
        // For example, a snapshot from Quagmire (2) queried with PROVIDER_EDUCATION (1) yields
        // 1.0, even if its multiplier is 3.0.
        return snapshot == null || snapshot.provider != expectedProvider
                ? 1.0 : Math.max(1.0, snapshot.multiplier);
    }

    private static void updateMatchingCarrier(TensuraProjectile carrier, LivingEntity caster,
                                              ManasSkillInstance casting, long nonce,
                                              double multiplier, int provider) {
        // Owner, nonce and skill id must all match, so a different spell cast under the same nonce
        // is not changed.
        if (carrier.getOwner() == caster
                && carrier.getPersistentData().getLong(CAST_NONCE) == nonce
                && carrier.getSkill() != null
                && carrier.getSkill().getSkillId().equals(casting.getSkillId())) {
            writeCarrierSnapshot(carrier, nonce, multiplier, provider, true);
        }
    }

    @SuppressWarnings("deprecation")
    private static void writeCarrierSnapshot(TensuraProjectile carrier, long nonce,
                                             double multiplier, int provider,
                                             boolean updateSerializedSkill) {
        // The floor means a missing multiplier (0.0) is stored as 1.0.
        double actual = Math.max(1.0, multiplier);
        carrier.getPersistentData().putLong(CAST_NONCE, nonce);
        carrier.getPersistentData().putDouble(CARRIER_MULTIPLIER, actual);
        carrier.getPersistentData().putInt(CARRIER_PROVIDER, provider);
        if (!updateSerializedSkill) return;
        ManasSkillInstance snapshot = carrier.getSkill();
        if (snapshot == null) return;

        CompoundTag tag = snapshot.getOrCreateTag();
        tag.putLong(CAST_NONCE, nonce);
        tag.putInt(CAST_PROVIDER, provider);
        // Only the chosen provider's multiplier key is written; provider 0 stores nonce and
        // provider but no multiplier.
        if (provider == PROVIDER_EDUCATION) {
            tag.putDouble("education_god_overcharge_multiplier", actual);
        } else if (provider == PROVIDER_QUAGMIRE) {
            tag.putDouble("quagmire_overcharge_multiplier", actual);
        }
        // The changed skill instance is handed back through setSkill so the projectile holds the
        // updated tag.
        carrier.setSkill(snapshot);
    }

    private static boolean hasActiveCast(ManasSkillInstance casting) {
        if (casting == null) return false;
        CompoundTag tag = casting.getOrCreateTag();
        // Both parts are required, so a leftover nonce without the active flag does not count as
        // an active cast.
        return tag.getBoolean(CAST_ACTIVE) && tag.getLong(CAST_NONCE) != 0L;
    }

    private static double multiplier(CompoundTag tag) {
        // Takes the larger of the two provider keys, floored at 1; for example, 1.5 for Education
        // and nothing for Quagmire gives 1.5, and neither key present gives 1.0.
        return Math.max(1.0, Math.max(tag.getDouble("education_god_overcharge_multiplier"),
                tag.getDouble("quagmire_overcharge_multiplier")));
    }

    private static int selectedProvider(LivingEntity caster) {
        if (SkillUtils.isSkillToggled(caster, MisariaSkills.EDUCATION_GOD.get())) {
            return PROVIDER_EDUCATION;
        }
        return SkillUtils.isSkillToggled(caster, MisariaSkills.QUAGMIRE.get())
                ? PROVIDER_QUAGMIRE : 0;
    }

    private static int provider(CompoundTag tag) {
        int provider = tag.getInt(CAST_PROVIDER);
        if (provider != 0) return provider;
        // Without a stored provider, infer it from whichever multiplier key is present.
        if (tag.contains("education_god_overcharge_multiplier")) return PROVIDER_EDUCATION;
        // With neither key present the provider stays 0, and rememberFinalizedCast then records
        // nothing.
        return tag.contains("quagmire_overcharge_multiplier") ? PROVIDER_QUAGMIRE : 0;
    }

    private static void rememberFinalizedCast(ManasSkillInstance casting, LivingEntity caster) {
        CompoundTag tag = casting.getOrCreateTag();
        long nonce = tag.getLong(CAST_NONCE);
        int provider = provider(tag);
        // Casts with no nonce or no provider cannot be matched later, so they are not stored.
        if (nonce == 0L || provider == 0) return;
        long now = caster.level().getGameTime();
        FinalizedCastKey key = new FinalizedCastKey(caster.getUUID(), casting.getSkillId(),
                tag.getInt(CAST_MODE));
        synchronized (FINALIZED_CASTS) {
            // Stale entries are dropped before the put, so they do not count toward the size
            // limit.
            pruneFinalized(now);
            FINALIZED_CASTS.put(key, new FinalizedCastSnapshot(nonce, multiplier(tag),
                    provider, now + FINALIZED_CAST_TTL_TICKS));
            // For example, reaching 513 entries removes the first entry in iteration order,
            // leaving 512.
            while (FINALIZED_CASTS.size() > MAX_FINALIZED_CASTS) {
                Iterator<FinalizedCastKey> iterator = FINALIZED_CASTS.keySet().iterator();
                if (!iterator.hasNext()) break;
                iterator.next();
                iterator.remove();
            }
        }
    }

    /**
     * Tries the exact owner, skill and mode first. Otherwise it accepts a record of the same owner
     * and skill with any mode, but only when exactly one such record exists.
     */
    private static FinalizedCastSnapshot findFinalized(LivingEntity owner,
                                                       ManasSkillInstance casting, int mode) {
        if (owner == null || casting == null || owner.level().isClientSide) return null;
        long now = owner.level().getGameTime();
        synchronized (FINALIZED_CASTS) {
            pruneFinalized(now);
            FinalizedCastSnapshot exact = FINALIZED_CASTS.get(
                    new FinalizedCastKey(owner.getUUID(), casting.getSkillId(), mode));
            if (exact != null) return exact;

            FinalizedCastSnapshot only = null;
            for (Map.Entry<FinalizedCastKey, FinalizedCastSnapshot> entry : FINALIZED_CASTS.entrySet()) {
                FinalizedCastKey key = entry.getKey();
                if (!key.owner().equals(owner.getUUID())
                        || !key.skill().equals(casting.getSkillId())) continue;
                // Two records for one owner and skill under different modes give no way to choose,
                // so the result is null and no multiplier is applied.
                if (only != null) return null; // Ambiguous fallback must fail closed.
                only = entry.getValue();
            }
            return only;
        }
    }

    private static void pruneFinalized(long now) {
        // Runs under the caller's lock on the map in both places it is used.
        FINALIZED_CASTS.entrySet().removeIf(entry -> entry.getValue().expiresAt < now);
    }

    private OverchargeCastState() {}

    /**
     * Holds the skill weakly so a snapshot never keeps a skill instance alive. The multiplier
     * field is mutable because syncCurrentCarriers updates it during the cast.
     */
    private static final class DirectDamageSnapshot {
        private final WeakReference<ManasSkillInstance> casting;
        private final long nonce;
        private final int provider;
        private double multiplier;

        private DirectDamageSnapshot(ManasSkillInstance casting, long nonce,
                                     double multiplier, int provider) {
            this.casting = new WeakReference<>(casting);
            this.nonce = nonce;
            this.multiplier = multiplier;
            this.provider = provider;
        }
    }

    /**
     * Record equality over owner UUID, skill id and mode makes this a map key, so a new cast of
     * the same triple replaces the older record.
     */
    private record FinalizedCastKey(UUID owner, ResourceLocation skill, int mode) {}

    private record FinalizedCastSnapshot(long nonce, double multiplier,
                                         int provider, long expiresAt) {}
}
