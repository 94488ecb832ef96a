/*
 * Ramps a captured mass linearly up to maximumMass over riseTicks, rounding up so any positive age
 * gives some mass. For example, max 10, age 1 and rise 3 give ceil(3.33) = 4. The long product
 * avoids int overflow.
 */
package com.misaria.feature.gravity;

public final class GravityCapturePacing {
    public static int targetMass(int maximumMass, long ageTicks, long riseTicks) {
        if (maximumMass <= 0) {
            return 0;
        }
        if (riseTicks <= 0 || ageTicks >= riseTicks) {
            return maximumMass;
        }
        if (ageTicks <= 0) {
            return 0;
        }
        long numerator = (long) maximumMass * ageTicks;
        int proportional = (int) Math.ceil(numerator / (double) riseTicks);
        return Math.min(maximumMass, proportional);
    }

    private GravityCapturePacing() {
    }
}
