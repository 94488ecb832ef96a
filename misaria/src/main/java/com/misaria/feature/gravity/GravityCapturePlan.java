package com.misaria.feature.gravity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Stable order in which a gravity boulder captures the blocks of a sphere. */
public final class GravityCapturePlan {
    public record Offset(int x, int y, int z) {
    }

    /**
     * Every block offset within the radius, once each, nearest to the centre first. Ties go by y,
     * then x, then z, so a radius always gives the same list and a smaller radius gives a prefix
     * of a larger one: a saved cursor index stays valid.
     */
    public static List<Offset> offsets(double radius) {
        double limit = Math.max(0.0D, radius);
        int reach = (int) Math.floor(limit);
        List<Offset> result = new ArrayList<>();
        for (int y = -reach; y <= reach; y++) {
            for (int x = -reach; x <= reach; x++) {
                for (int z = -reach; z <= reach; z++) {
                    if ((double) x * x + (double) y * y + (double) z * z <= limit * limit) {
                        result.add(new Offset(x, y, z));
                    }
                }
            }
        }
        result.sort(Comparator.comparingInt((Offset offset) -> offset.x() * offset.x() + offset.y() * offset.y()
                        + offset.z() * offset.z())
                .thenComparingInt(Offset::y).thenComparingInt(Offset::x).thenComparingInt(Offset::z));
        return List.copyOf(result);
    }

    private GravityCapturePlan() {
    }
}
