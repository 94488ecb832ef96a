// Stand-in for NeoForge's ICapabilityProvider: gives the capability of one object for a context.
package net.neoforged.neoforge.capabilities;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    T getCapability(O object, C context);
}
