/*
 * Converts Vec3 values to EffectOrientationMath vectors, orients them, and converts back. The
 * attachment is matched by constant name, so valueOf throws IllegalArgumentException if a
 * SwordCutNetwork name has no counterpart.
 */
package com.misaria.shared.vfx;

import com.misaria.shared.vfx.network.SwordCutNetwork;

import net.minecraft.world.phys.Vec3;

/** Orients attached-effect vectors to a facing direction for the given attachment. */
public final class AttachedEffectTransform {
	public static Vec3 orient(Vec3 local, Vec3 facing, SwordCutNetwork.Attachment attachment) {
		EffectOrientationMath.Vector transformed = EffectOrientationMath.orient(
				new EffectOrientationMath.Vector(local.x, local.y, local.z),
				new EffectOrientationMath.Vector(facing.x, facing.y, facing.z),
				EffectOrientationMath.Attachment.valueOf(attachment.name()));
		return new Vec3(transformed.x(), transformed.y(), transformed.z());
	}
	private AttachedEffectTransform() {
	}
}
