/*
 * Registers two plain particle types that carry no extra data, one for the affordable case and one
 * for the unaffordable case.
 */
package com.misaria.registry;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MisariaParticles {
    public static final DeferredRegister<ParticleType<?>> REGISTER =
            DeferredRegister.create(BuiltInRegistries.PARTICLE_TYPE, "misaria");

    /**
     * false leaves the client's particle limit setting in force for these particles.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SOUL_AFFORDABLE =
            REGISTER.register("soul_affordable", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SOUL_UNAFFORDABLE =
            REGISTER.register("soul_unaffordable", () -> new SimpleParticleType(false));

    private MisariaParticles() {}
}
