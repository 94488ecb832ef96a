package com.misaria.shared.vfx;

/**
 * Turns an attached effect's local offset (x to the right, y up, z forward) into a world offset
 * for the given facing.
 */
public final class EffectOrientationMath {
	public record Vector(double x, double y, double z) {
	}

	public enum Attachment {
		WORLD,
		POSITION,
		YAW,
		YAW_PITCH
	}

	/**
	 * WORLD and POSITION keep the offset as it is. YAW turns it with the facing's horizontal part
	 * only; YAW_PITCH also tilts it with the facing's pitch. A facing with no direction leaves the
	 * offset as it is.
	 */
	public static Vector orient(Vector local, Vector facing, Attachment attachment) {
		if (attachment == Attachment.WORLD || attachment == Attachment.POSITION) return local;
		double fx = facing.x();
		double fy = attachment == Attachment.YAW ? 0.0 : facing.y();
		double fz = facing.z();
		double length = Math.sqrt(fx * fx + fy * fy + fz * fz);
		if (length < 1.0E-9) return local;
		fx /= length;
		fy /= length;
		fz /= length;
		// Right is forward crossed with world up. Looking straight up or down it is undefined,
		// so the world's -x (the right hand when facing +z) stands in.
		double rx = -fz;
		double rz = fx;
		double rightLength = Math.sqrt(rx * rx + rz * rz);
		if (rightLength < 1.0E-9) {
			rx = -1.0;
			rz = 0.0;
		} else {
			rx /= rightLength;
			rz /= rightLength;
		}
		// Up is right crossed with forward, so it tilts with the pitch.
		double ux = -rz * fy;
		double uy = rz * fx - rx * fz;
		double uz = rx * fy;
		return new Vector(
				rx * local.x() + ux * local.y() + fx * local.z(),
				uy * local.y() + fy * local.z(),
				rz * local.x() + uz * local.y() + fz * local.z());
	}

	private EffectOrientationMath() {
	}
}
