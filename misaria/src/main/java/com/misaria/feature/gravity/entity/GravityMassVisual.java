/*
 * Describes a drawable mass of blocks by radius, block palette and optional cells, each an offset
 * and a state plus a source position and capture time.
 */
package com.misaria.feature.gravity.entity;

import java.util.List;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public interface GravityMassVisual {
    float visualRadius();
    List<BlockState> visualPalette();
    default List<VisualCell> visualCells() { return List.of(); }

    record VisualCell(Vec3 offset, BlockState state, Vec3 sourceWorld, long capturedAt) {
        /**
         * Fills the source position with Vec3.ZERO and the capture time with Long.MIN_VALUE.
         */
        public VisualCell(Vec3 offset, BlockState state) {
            this(offset, state, Vec3.ZERO, Long.MIN_VALUE);
        }
    }
}
