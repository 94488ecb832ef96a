package com.misaria.feature.time;

public final class TimeRadiusProtocol {
    private TimeRadiusProtocol() {
    }

    /**
     * A nonce of zero means no cast is active. The sequence must be positive and strictly above
     * the highest seen, so duplicates and replays are rejected.
     */
    public static boolean accepts(long activeNonce, int highestSequence, long payloadNonce, int payloadSequence) {
        return activeNonce != 0L
                && payloadNonce == activeNonce
                && payloadSequence > 0
                && payloadSequence > highestSequence;
    }

    // A new cast resets the cursor to the acknowledged value instead of keeping the furthest one.
    public static int sentCursorAfterAcknowledgement(int currentSent, int acknowledged, boolean sameNonce) {
        return sameNonce ? Math.max(currentSent, acknowledged) : acknowledged;
    }
}
