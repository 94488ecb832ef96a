/*
 * Computes melee damage from raw inputs, treating negatives as zero and clamping body output into
 * [0, 1]. Both methods scale a maximum by that output.
 */
package com.misaria.shared.combat;

public final class PhysicalMoveScaling {
    private PhysicalMoveScaling() {
    }

    public static double effectiveFistDamage(double vanillaDamage,
                                           boolean readOnlyBodyAttribute,
                                           double bodyAttribute,
                                           double tensuraAttackDamage,
                                           double globalSkillScale,
                                           double probabilisticBodyOutput,
                                           double thoughtArmourMultiplier) {
        double physicalMaximum = Math.max(0D, vanillaDamage);
        // Two modes: multiply vanilla damage by the body attribute and skill scale, or add the
        // attack damage. For example, vanilla 4, body 2 and scale 1.5 give 12, while adding 3
        // gives 7. With output 0.5 and armour 1, these become 6 and 3.5.
        if (readOnlyBodyAttribute) {
            physicalMaximum *= Math.max(0D, bodyAttribute) * Math.max(0D, globalSkillScale);
        } else {
            physicalMaximum += Math.max(0D, tensuraAttackDamage);
        }
        double bodyOutput = Math.clamp(probabilisticBodyOutput, 0D, 1D);
        return physicalMaximum * bodyOutput * Math.max(0D, thoughtArmourMultiplier);
    }

    public static float greaterOfMinimumOrAttack(double minimumEncounterDamage,
                                               double equippedItemDamage,
                                               double equippedItemSkillScale,
                                               double probabilisticBodyOutput) {
        // The minimum acts as a floor over scaled item damage. For example, minimum 5 against item
        // 2 × scale 2 = 4 gives 5, and output 0.5 then gives 2.5.
        double fullEquipmentDamage = Math.max(Math.max(0D, minimumEncounterDamage),
                Math.max(0D, equippedItemDamage) * Math.max(0D, equippedItemSkillScale));
        return (float) (fullEquipmentDamage * Math.clamp(probabilisticBodyOutput, 0D, 1D));
    }
}
