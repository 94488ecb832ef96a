/*
 * Exposes a setter for RangedAttribute's maxValue, with @Mutable lifting final so an attribute's
 * upper bound can be changed at runtime.
 */
package com.misaria.platform.mixin;

import net.minecraft.world.entity.ai.attributes.RangedAttribute;

@org.spongepowered.asm.mixin.Mixin(RangedAttribute.class)
public interface RangedAttributeAccessor {
    @org.spongepowered.asm.mixin.Mutable
    @org.spongepowered.asm.mixin.gen.Accessor("maxValue")
    void misaria$setMaximum(double maximum);
}
