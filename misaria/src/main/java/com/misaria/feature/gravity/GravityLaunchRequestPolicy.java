package com.misaria.feature.gravity;

/** Decides whether a client's gravity-boulder launch packet is still fresh and ordered. */
public final class GravityLaunchRequestPolicy {
    public static final int MAX_TICK_DRIFT = 40;

    public static boolean accepts(int serverTick, int clientTick, Integer previousClientTick) {
        // Subtracting in long avoids overflow. The client tick must be within 40 of the server
        // tick, and strictly above the last accepted one, so a repeated tick is refused.
        return Math.abs((long) serverTick - clientTick) <= MAX_TICK_DRIFT
                && (previousClientTick == null || clientTick > previousClientTick);
    }

    private GravityLaunchRequestPolicy() {
    }
}
