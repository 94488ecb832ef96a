/*
 * Precomputes an ordered list of crater offsets for one explosion and hands them out through a
 * cursor. build collects every column within the radius, grouped by square ring, with vertical
 * bounds set by the mode. It then sweeps in waves: at wave w, a column in ring r emits the offset
 * w - r blocks above the floor and then the one below it, so digging spreads outward and
 * vertically together. The list stops at a budget of six offsets per point of eligible resistance,
 * capped at 1,048,576.
 */
package com.misaria.feature.konosuba;

import java.util.ArrayList;
import java.util.List;

/**
 * Deterministic crater excavation order, capped by the terrain budget.
 * Offsets grow outward in waves from the centre and are handed out one at a time.
 */
public final class ExplosionTerrainPlan {
    private final List<ExplosionGeometry.Offset> offsets;
    private int cursor;

    public ExplosionTerrainPlan(ExplosionMode mode, double radius, int eligibleResistance) {
        // Resistance 1000 gives a budget of 6000; zero or negative resistance yields an empty
        // plan.
        int maximum = Math.max(0, Math.min(1_048_576, eligibleResistance * 6));
        this.offsets = build(mode, Math.max(1.0D, radius), maximum);
    }

    public ExplosionGeometry.Offset next() {
        // Each offset is returned once, in list order, and null is returned once the list is
        // exhausted.
        return cursor < offsets.size() ? offsets.get(cursor++) : null;
    }

    public boolean complete() {
        return cursor >= offsets.size();
    }

    public int size() {
        return offsets.size();
    }

    static List<ExplosionGeometry.Offset> build(ExplosionMode mode, double radius, int maximum) {
        List<ExplosionGeometry.Offset> result = new ArrayList<>(Math.min(maximum, 32_768));
        if (maximum <= 0) return List.of();
        List<Column> columns = new ArrayList<>();
        int maximumRadius = (int) Math.ceil(radius);
        int maximumVertical = 0;
        for (int ring = 0; ring <= maximumRadius; ring++) {
            for (int x = -ring; x <= ring; x++) {
                for (int z = -ring; z <= ring; z++) {
                    // Keeps only cells on the ring's border, so each cell is visited once, at its
                    // Chebyshev distance.
                    if (Math.max(Math.abs(x), Math.abs(z)) != ring) continue;
                    double horizontal = Math.sqrt((double) x * x + (double) z * z);
                    // Clips the square to a circle; at radius 3 the corner (3, 3), 4.24 away, is
                    // dropped.
                    if (horizontal > radius) continue;
                    int[] bounds = verticalBounds(mode, radius, horizontal);
                    columns.add(new Column(x, z, ring, bounds[0], bounds[1]));
                    maximumVertical = Math.max(maximumVertical, Math.max(Math.abs(bounds[0]), Math.abs(bounds[1])));
                }
            }
        }
        // A column in ring r reaches depth maximumVertical by wave r + maximumVertical, so this
        // bound lets the outermost, deepest column finish.
        for (int wave = 0; wave <= maximumRadius + maximumVertical && result.size() < maximum; wave++) {
            for (Column column : columns) {
                int depth = wave - column.ring;
                if (depth < 0) continue;
                if (depth == 0) {
                    if (column.minimum <= 0 && column.maximum >= 0) {
                        result.add(new ExplosionGeometry.Offset(column.x, 0, column.z));
                    }
                } else {
                    if (depth <= column.maximum) {
                        result.add(new ExplosionGeometry.Offset(column.x, depth, column.z));
                    }
                    // Rechecked between the upward and downward offsets so the list never exceeds
                    // the budget.
                    if (result.size() < maximum && -depth >= column.minimum) {
                        result.add(new ExplosionGeometry.Offset(column.x, -depth, column.z));
                    }
                }
                if (result.size() >= maximum) break;
            }
        }
        return List.copyOf(result);
    }

    private static int[] verticalBounds(ExplosionMode mode, double radius, double horizontalDistance) {
        // Follows the same dome profile as ExplosionGeometry.terrainOffset but rounds outward;
        // radius 10 gives [-3, 8] at the centre and [-2, 0] at the rim.
        double horizontal = Math.clamp(horizontalDistance / radius, 0.0D, 1.0D);
        double profile = Math.sqrt(Math.max(0.0D, 1.0D - horizontal * horizontal));
        return switch (mode) {
            case EXPLOSION, CRIMSON_OVERDRIVE -> new int[]{
                (int) Math.floor(-radius * 0.28D * (1.0D - 0.5D * horizontal)),
                (int) Math.ceil(radius * 0.78D * profile)
            };
            // Bounds do not depend on horizontal distance; radius 10 gives [-17, 17].
            case FOCUSED -> new int[]{
                (int) Math.floor(-radius * 1.65D),
                (int) Math.ceil(radius * 1.65D)
            };
        };
    }

    private ExplosionTerrainPlan() {
        offsets = List.of();
    }

    private record Column(int x, int z, int ring, int minimum, int maximum) {
    }
}
