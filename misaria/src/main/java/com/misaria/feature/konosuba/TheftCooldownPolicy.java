/*
 * Combines theft cooldowns by clamping negatives to zero and taking the maximum. accrue merges
 * pending debt, commit applies it against the native cooldown, and interrupt also folds in a
 * cancellation cooldown.
 */
package com.misaria.feature.konosuba;

/** Combines theft cooldowns so that they never decrease and never go negative. */
public final class TheftCooldownPolicy {
    public static int accrue(int existingDebt, int selectedCooldown) {
        // Debt keeps the largest cooldown rather than summing: accrue(40, 20) stays 40, and
        // accrue(-5, 10) gives 10.
        return Math.max(nonNegative(existingDebt), nonNegative(selectedCooldown));
    }

    public static int commit(int nativeCooldown, int accruedDebt) {
        return Math.max(nonNegative(nativeCooldown), nonNegative(accruedDebt));
    }

    public static int interrupt(int nativeCooldown, int accruedDebt, int cancellationCooldown) {
        // Example: interrupt(10, 30, 50) first commits to 30, then returns 50.
        return Math.max(commit(nativeCooldown, accruedDebt), nonNegative(cancellationCooldown));
    }

    private static int nonNegative(int value) {
        return Math.max(0, value);
    }

    private TheftCooldownPolicy() {
    }
}
