package com.misaria.util;

/** Pure maths for body scaling. */
public final class PhysicalMoveScaling {
	/**
	 * Multiplicative mode scales the attack by the body and global multipliers;
	 * otherwise a flat body bonus is added. The result is then scaled by the
	 * fragment output and the armour multiplier.
	 */
	public static double effectiveFistDamage(final double attackDamage, final boolean multiplicativeBody,
			final double bodyMultiplier, final double flatBodyBonus,
			final double globalMultiplier, final double fragmentOutput, final double armourMultiplier) {
		// Negative inputs count as zero. Example: attack 10, body 2, global 1.5 gives 30 in
		// multiplicative mode. In flat mode, bonus 4 gives 14 and global is ignored.
		double result = Math.max(0, attackDamage);
		if (multiplicativeBody) {
			result *= Math.max(0, bodyMultiplier) * Math.max(0, globalMultiplier);
		} else {
			result += Math.max(0, flatBodyBonus);
		}
		// Fragment output is clamped to 0..1, so it can only reduce damage. Example: 30 × 0.5 ×
		// armour 1 gives 15.
		return result * Math.clamp(fragmentOutput, 0D, 1D) * Math.max(0D, armourMultiplier);
	}

	/** Takes the greater of the minimum damage and the scaled attack, then applies the body output. */
	public static float greaterOfMinimumOrAttack(final double minimumDamage, final double attackDamage,
			final double attackMultiplier, final double bodyOutput) {
		// Example: minimum 5 against attack 3 × 1.2 = 3.6 gives 5. Body output 0.5 then gives 2.5.
		final double fullBodyDamage = Math.max(Math.max(0, minimumDamage),
				Math.max(0, attackDamage) * Math.max(0, attackMultiplier));
		return (float) (fullBodyDamage * Math.clamp(bodyOutput, 0D, 1D));
	}

	private PhysicalMoveScaling() {}
}
