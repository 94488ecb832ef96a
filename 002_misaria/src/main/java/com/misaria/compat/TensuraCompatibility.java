/*
 * Checks at startup whether the Tensura and ManasCore methods the addon hooks still exist, and
 * reads Charm's configured range by reflection. auditCommon and auditClient pass their fixed hook
 * lists to audit. audit loads each class without initializing it, searches its class chain by
 * method name, and logs one info line on success or one error line naming every absent
 * Class#method. nativeCharmRange resolves the range once and caches it in a volatile field behind
 * double-checked locking. It falls back to 20 blocks when reflection fails or yields no positive
 * number.
 */
package com.misaria.compat;

import com.misaria.TensuraEvolved;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.ModList;

/**
 * Runtime compatibility audit for the supported Tensura patch line.
 *
 * <p>Addon mixins must not crash the game merely because an optional upstream method has
 * been renamed or removed.  This class checks that the hooked methods still exist and logs
 * the result, and reads Charm's native range with a safe fallback.</p>
 */
public final class TensuraCompatibility {
    /**
     * Neither bound is compared with the installed version here; in this file both appear only in
     * the audit's success log line.
     */
    public static final String MINIMUM_TENSURA = "2.0.1.1";
    public static final String MAXIMUM_EXCLUSIVE_TENSURA = "2.1";
    /**
     * Used when Charm's config cannot be read or its range is not a positive number.
     */
    private static final double FALLBACK_CHARM_RANGE = 20.0;

    /**
     * NaN marks the range as not yet resolved; volatile lets the unsynchronized fast path in
     * nativeCharmRange see a value that was published inside the lock.
     */
    private static volatile double cachedCharmRange = Double.NaN;

    private TensuraCompatibility() {
    }

    public static void auditCommon() { audit("common", COMMON_HOOKS); }
    public static void auditClient() { audit("client", CLIENT_HOOKS); }

    /**
     * Returns the literal "missing" when no mod with id tensura is loaded, so the log lines still
     * read sensibly.
     */
    public static String installedVersion() {
        return ModList.get().getModContainerById("tensura")
            .map(container -> container.getModInfo().getVersion().toString())
            .orElse("missing");
    }

    public static double nativeCharmRange() {
        // The volatile is read once so that the check and the return use the same value.
        double cached = cachedCharmRange;
        if (!Double.isNaN(cached)) return cached;
        synchronized (TensuraCompatibility.class) {
            // Checked again under the lock because another thread may have resolved the range
            // while this one waited.
            if (!Double.isNaN(cachedCharmRange)) return cachedCharmRange;
            try {
                Class<?> charm = load("io.github.manasmods.tensura.ability.skill.intrinsic.CharmSkill");
                Field configField = charm.getDeclaredField("CONFIG");
                // Reading the static field with get(null) also initializes CharmSkill, unlike the
                // audit's calls to load.
                configField.setAccessible(true);
                Object config = configField.get(null);
                // getField finds only public fields, so a non-public range field lands in the
                // catch branch.
                Field rangeField = config.getClass().getField("range");
                Object value = rangeField.get(config);
                // A zero, negative or non-numeric range skips this branch and falls through to the
                // fallback without logging a warning.
                if (value instanceof Number number && number.doubleValue() > 0.0D) {
                    cachedCharmRange = number.doubleValue();
                    return cachedCharmRange;
                }
            } catch (ReflectiveOperationException | LinkageError exception) {
                TensuraEvolved.LOGGER.warn("Tensura {} changed Charm's internal config layout; "
                    + "using the safe {} block fallback.", installedVersion(), FALLBACK_CHARM_RANGE);
            }
            // The fallback is cached too, so a failed lookup is not retried and the warning is
            // logged at most once per run.
            cachedCharmRange = FALLBACK_CHARM_RANGE;
            return cachedCharmRange;
        }
    }

    private static void audit(String side, List<Hook> hooks) {
        List<String> missing = new ArrayList<>();
        for (Hook hook : hooks) {
            // Each absent method is recorded as Class#method; a class that cannot be loaded also
            // counts as absent, because hasMethod returns false for it.
            if (!hasMethod(hook)) missing.add(hook.className + "#" + hook.methodName);
        }
        if (missing.isEmpty()) {
            TensuraEvolved.LOGGER.info("Tensura compatibility audit passed for {} hooks on version {} "
                + "(supported patch range {} to {}).", side, installedVersion(),
                MINIMUM_TENSURA, MAXIMUM_EXCLUSIVE_TENSURA);
            return;
        }
        // Missing hooks are only logged; nothing here throws or stops startup.
        TensuraEvolved.LOGGER.error("Tensura {} changed {} addon hook(s) on {}: {}. The optional "
            + "compatibility mixins fail closed; affected features are disabled instead of crashing startup.",
            installedVersion(), missing.size(), side, String.join(", ", missing));
    }

    private static boolean hasMethod(Hook hook) {
        try {
            Class<?> target = load(hook.className);
            // Walks the superclass chain so that inherited methods count, but interfaces are not
            // searched, and any overload with the matching name is enough.
            for (Class<?> cursor = target; cursor != null; cursor = cursor.getSuperclass()) {
                for (Method method : cursor.getDeclaredMethods()) {
                    if (method.getName().equals(hook.methodName)) return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    private static Class<?> load(String name) throws ClassNotFoundException {
        // initialize is false, so the static initializers of audited classes do not run just to be
        // checked.
        return Class.forName(name, false, TensuraCompatibility.class.getClassLoader());
    }

    private record Hook(String className, String methodName) {}

    /**
     * Each entry names one class and one method; the audit checks names only, not parameter lists,
     * so Magic, TensuraProjectile and ManasSkillInstance appear once per hooked method.
     */
    private static final List<Hook> COMMON_HOOKS = List.of(
        new Hook("io.github.manasmods.tensura.ability.SkillHelper", "learnSkill"),
        new Hook("io.github.manasmods.tensura.ability.magic.MagicUtils", "hasChantAnnulment"),
        new Hook("io.github.manasmods.tensura.ability.TensuraSkill", "createSource"),
        new Hook("io.github.manasmods.tensura.ability.magic.Magic", "canActivateSkill"),
        new Hook("io.github.manasmods.tensura.ability.magic.Magic", "applyCastingVisual"),
        new Hook("io.github.manasmods.tensura.ability.magic.Magic", "renderRemainingTime"),
        new Hook("io.github.manasmods.tensura.ability.skill.resist.ResistSkill", "onEffectAdded"),
        new Hook("io.github.manasmods.tensura.effect.ability.BeastTransformationEffect", "applyEffectTick"),
        new Hook("io.github.manasmods.tensura.entity.TensuraProjectile", "setSkill"),
        new Hook("io.github.manasmods.tensura.entity.TensuraProjectile", "setMagicCircle"),
        new Hook("io.github.manasmods.tensura.entity.TensuraProjectile", "dealDamage"),
        new Hook("io.github.manasmods.tensura.util.EnergyHelper", "increaseMaxEP"),
        new Hook("io.github.manasmods.manascore.skill.api.ManasSkillInstance", "setCoolDown"),
        new Hook("io.github.manasmods.manascore.skill.api.ManasSkillInstance", "onPressed"),
        new Hook("io.github.manasmods.manascore.skill.api.ManasSkillInstance", "onHeld"),
        new Hook("io.github.manasmods.manascore.skill.api.ManasSkillInstance", "onRelease"),
        new Hook("io.github.manasmods.manascore.race.api.ManasRaceInstance", "getNextEvolutions")
    );

    /**
     * Checked only by auditClient, kept separate from the common list.
     */
    private static final List<Hook> CLIENT_HOOKS = List.of(
        new Hook("io.github.manasmods.tensura.client.entity.circle.MagicCircleRenderer",
            "getRenderColor")
    );
}
