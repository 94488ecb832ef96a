package com.misaria.shared.ability;

/** Allows one step per tick value; repeated or older ticks are rejected. */
public final class TickCadence {
    /**
     * Starting at Long.MIN_VALUE lets the first real tick through. Example: 5 is accepted, then a
     * second 5 or a 4 is rejected, and 6 is accepted.
     */
    private long lastTick = Long.MIN_VALUE;

    public boolean advance(long tick) {
        if (tick <= lastTick) return false;
        lastTick = tick;
        return true;
    }
}
