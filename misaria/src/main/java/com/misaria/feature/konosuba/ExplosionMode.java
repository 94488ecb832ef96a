/*
 * Defines the three explosion modes, each with a numeric id, text id, impact and end ticks and a
 * vertical scale, plus helpers to pick a mode and to ease charge progress.
 */
package com.misaria.feature.konosuba;

public enum ExplosionMode {
    EXPLOSION(0, "wizard.explosion", 10, 86, 0.55D),
    FOCUSED(1, "wizard.focused_explosion", 16, 72, 1.8D),
    CRIMSON_OVERDRIVE(2, "wizard.crimson_overdrive", 30, 120, 0.55D);

    /**
     * Explicit numeric id returned by ordinalValue; it is separate from Enum.ordinal().
     */
    private final int ordinal;
    private final String modeId;
    private final int impactTick;
    private final int endTick;
    private final double verticalScale;

    ExplosionMode(int ordinal, String modeId, int impactTick, int endTick, double verticalScale) {
        this.ordinal = ordinal;
        this.modeId = modeId;
        this.impactTick = impactTick;
        this.endTick = endTick;
        this.verticalScale = verticalScale;
    }

    public int ordinalValue() {
        return ordinal;
    }

    public String modeId() {
        return modeId;
    }

    public int impactTick() {
        return impactTick;
    }

    public int endTick() {
        return endTick;
    }

    public double verticalScale() {
        return verticalScale;
    }

    /**
     * Without eligibility every raw value yields EXPLOSION; with eligibility, unknown values also
     * fall back to EXPLOSION.
     */
    public static ExplosionMode from(int rawMode, boolean ultimateEligible) {
        if (!ultimateEligible) {
            return EXPLOSION;
        }
        return switch (rawMode) {
            case 1 -> FOCUSED;
            case 2 -> CRIMSON_OVERDRIVE;
            default -> EXPLOSION;
        };
    }

    /**
     * Quadratic ease-out of hold time past the requirement: held 30, required 10 and maximum 40
     * give linear 0.5 and a result of 0.75. Before the requirement the result is 0, and a
     * non-positive maximum returns 1.
     */
    public static double compressionProgress(int heldTicks, int requiredTicks, int eventuallyMaximumTicks) {
        if (eventuallyMaximumTicks <= 0) {
            return 1.0D;
        }
        double linear = Math.clamp((heldTicks - requiredTicks) / (double) eventuallyMaximumTicks, 0.0D, 1.0D);
        return 1.0D - (1.0D - linear) * (1.0D - linear);
    }
}
