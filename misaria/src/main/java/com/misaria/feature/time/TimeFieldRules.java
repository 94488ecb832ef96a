package com.misaria.feature.time;

/** Pure rules of the time field's shape. */
public final class TimeFieldRules {
    /** A point on the sphere's surface counts as inside. */
    public static boolean withinSphere(double px, double py, double pz,
                                       double cx, double cy, double cz, double radius) {
        double dx = px - cx;
        double dy = py - cy;
        double dz = pz - cz;
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    private TimeFieldRules() {
    }
}
