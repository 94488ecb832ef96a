/*
 * Checks at startup that the Tensura and ManasCore classes still declare the methods listed in two
 * hook tables, and logs either a pass line or every missing class#method pair. The checks run
 * separately for the common and client sides. The class also reads the Charm skill's configured
 * range by reflection. That value is resolved once under a lock and cached, and a fixed fallback
 * replaces it when the lookup fails or yields no positive number.
 */
package com.misaria.platform.compat;

import com.misaria.bootstrap.TensuraEvolved;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.ModList;

/** Versioned Tensura integration boundary with fail-closed verification and fallbacks. */
public final class TensuraCompatibility {
    /**
     * These bounds appear only as text in the audit's pass message; nothing here compares
     * installedVersion against them.
     */
    public static final String MINIMUM_TENSURA = "2.0.1.1";
    public static final String MAXIMUM_EXCLUSIVE_TENSURA = "2.1";
    private static final double FALLBACK_CHARM_RANGE = 20.0D;
    /**
     * NaN means not yet resolved; volatile lets the unlocked fast path in nativeCharmRange see a
     * value written inside the lock.
     */
    private static volatile double cachedCharmRange = Double.NaN;

    /**
     * Matching uses only the method name, so any overload with that name satisfies a hook
     * regardless of parameters.
     */
    private record Hook(String className, String methodName) {}

    private static final List<Hook> COMMON_HOOKS = List.of(
            new Hook("io.github.manasmods.tensura.handler.AttributeHandler", "lambda$init$3"),
            new Hook("io.github.manasmods.tensura.handler.AttributeHandler", "lambda$init$4"),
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
     * Kept apart from the common list so the client-only renderer class is looked up only when
     * auditClient is called.
     */
    private static final List<Hook> CLIENT_HOOKS = List.of(
            new Hook("io.github.manasmods.tensura.client.entity.circle.MagicCircleRenderer", "getRenderColor")
    );

    public static void auditCommon() { audit("common", COMMON_HOOKS); }
    public static void auditClient() { audit("client", CLIENT_HOOKS); }

    /**
     * Returns the literal "missing" when no mod with id tensura is loaded; callers here use it
     * only in log text.
     */
    public static String installedVersion() {
        return ModList.get().getModContainerById("tensura")
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("missing");
    }

    /**
     * Double-checked locking: the volatile read avoids the lock once resolved, and the recheck
     * under the class lock stops two threads from both doing the reflection. The fallback is
     * cached too, so the warning is logged at most once per process.
     */
    public static double nativeCharmRange() {
        double cached = cachedCharmRange;
        if (!Double.isNaN(cached)) return cached;
        synchronized (TensuraCompatibility.class) {
            if (!Double.isNaN(cachedCharmRange)) return cachedCharmRange;
            try {
                Class<?> charm = load("io.github.manasmods.tensura.ability.skill.intrinsic.CharmSkill");
                // CONFIG is read as a static field via get(null), while getField("range") finds
                // only a public field, which may be inherited.
                Field configField = charm.getDeclaredField("CONFIG");
                configField.setAccessible(true);
                Object config = configField.get(null);
                Field rangeField = config.getClass().getField("range");
                // A non-Number or non-positive range skips to the fallback without a warning, e.g.
                // a configured 0 yields 20.0.
                if (rangeField.get(config) instanceof Number number && number.doubleValue() > 0.0D) {
                    cachedCharmRange = number.doubleValue();
                    return cachedCharmRange;
                }
            } catch (LinkageError | ReflectiveOperationException ignored) {
                TensuraEvolved.LOGGER.warn("Tensura {} changed Charm's internal config layout; using the safe {} block fallback.", installedVersion(), FALLBACK_CHARM_RANGE);
            }
            cachedCharmRange = FALLBACK_CHARM_RANGE;
            return cachedCharmRange;
        }
    }

    private static void audit(String side, List<Hook> hooks) {
        List<String> missing = new ArrayList<>();
        // Each missing hook is recorded as "class#method" so the error line names every absent
        // target at once.
        for (Hook hook : hooks) if (!hasMethod(hook)) missing.add(hook.className + '#' + hook.methodName);
        if (missing.isEmpty()) {
            TensuraEvolved.LOGGER.info("Tensura compatibility audit passed for {} hooks on version {} (supported patch range {} to {}).", side, installedVersion(), MINIMUM_TENSURA, MAXIMUM_EXCLUSIVE_TENSURA);
        } else {
            TensuraEvolved.LOGGER.error("Tensura {} changed {} addon hook(s) on {}: {}. The optional compatibility mixins fail closed; affected features are disabled instead of crashing startup.", installedVersion(), missing.size(), side, String.join(", ", missing));
        }
    }

    /**
     * Walks the superclass chain so inherited methods of any visibility count; interfaces are not
     * searched, and a class that fails to load counts as missing.
     */
    private static boolean hasMethod(Hook hook) {
        try {
            Class<?> target = load(hook.className);
            for (Class<?> cursor = target; cursor != null; cursor = cursor.getSuperclass()) {
                for (Method method : cursor.getDeclaredMethods()) if (method.getName().equals(hook.methodName)) return true;
            }
            return false;
        } catch (LinkageError | ReflectiveOperationException ignored) { return false; }
    }

    private static Class<?> load(String name) throws ClassNotFoundException {
        // initialize=false loads the class without running its static initializers, so probing a
        // hook does not trigger Tensura setup code.
        return Class.forName(name, false, TensuraCompatibility.class.getClassLoader());
    }

    private TensuraCompatibility() {}
}
