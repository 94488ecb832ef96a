/*
 * Walks every integer offset in the box around an ellipsoid in a fixed order and passes only the
 * offsets inside the ellipsoid to a visitor. The position counter `next` survives between advance
 * calls, so each call resumes where the last one stopped until complete reports true.
 */
package com.misaria.shared.terrain;

import java.util.function.Consumer;

/** Deterministically advances an ellipsoid one bounded work slice at a time. */
public final class EllipsoidCursor {
	private final double horizontalRadius, verticalRadius;
	private final int horizontal, vertical, span;
	private final long cells;
	private long next;
	public EllipsoidCursor(double horizontalRadius, double verticalRadius) {
		if (!(horizontalRadius > 0 && horizontalRadius <= 1024 && verticalRadius > 0 && verticalRadius <= 1024)) {
			throw new IllegalArgumentException("Terrain radius outside safe scan bounds");
		}
		this.horizontalRadius = horizontalRadius;
		this.verticalRadius = verticalRadius;
		horizontal = (int) Math.ceil(horizontalRadius);
		vertical = (int) Math.ceil(verticalRadius);
		span = horizontal * 2 + 1;
		// Box volume, e.g. radii 1.5 and 1 give horizontal 2, vertical 1, span 5 and 5*5*3 = 75
		// cells.
		cells = (long) span * span * (vertical * 2L + 1L);
	}
	/** Visits no more than budget cells and reports how many were consumed. */
	public int advance(int budget, Consumer<Offset> visitor) {
		int checked = 0;
		// A negative budget counts as zero, so the call visits nothing and returns 0.
		while (next < cells && checked < Math.max(0, budget)) {
			long cell = next++;
			checked++;
			// x varies fastest, then z, then y; with span 5, horizontal 2 and vertical 1, cell 7
			// gives x=0, z=-1, y=-1.
			int x = (int) (cell % span) - horizontal;
			int z = (int) ((cell / span) % span) - horizontal;
			int y = (int) (cell / ((long) span * span)) - vertical;
			// Points exactly on the surface (sum 1.0) are included.
			if (((double) x * x + (double) z * z) / (horizontalRadius * horizontalRadius)
					+ ((double) y * y) / (verticalRadius * verticalRadius) <= 1.0) {
				visitor.accept(new Offset(x, y, z));
			}
		}
		return checked;
	}
	public boolean complete() {
		return next >= cells;
	}
	public record Offset(int x, int y, int z) {
	}
}
