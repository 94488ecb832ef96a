/*
 * Tracks a timed ability by game time and reports its phase on each advance call; IMPACT is
 * returned once at most. With start 100, delay 5 and duration 20: advance(104) is WAIT, 105 is
 * IMPACT, 106 is TAIL, 120 is COMPLETE.
 */
package com.misaria.shared.ability;

/** Splits a timed ability into a waiting phase, a single impact, a tail and completion. */
public final class ImpactTimeline {
    public enum Phase { WAIT, IMPACT, TAIL, COMPLETE }

    private final long impactAt;
    private final long endsAt;
    private boolean impacted;

    public ImpactTimeline(long start, int impactDelay, int duration) {
        // The impact must fall before the end; a first call at or after endsAt returns COMPLETE
        // and never IMPACT.
        if (impactDelay < 0 || duration <= impactDelay) throw new IllegalArgumentException("Invalid impact timeline");
        this.impactAt = start + impactDelay;
        this.endsAt = start + duration;
    }

    public Phase advance(long now) {
        if (now >= endsAt) return Phase.COMPLETE;
        if (now < impactAt) return Phase.WAIT;
        if (!impacted) {
            impacted = true;
            return Phase.IMPACT;
        }
        return Phase.TAIL;
    }
}
