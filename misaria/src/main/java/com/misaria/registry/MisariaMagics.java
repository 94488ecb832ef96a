/*
 * Registers each misaria magic as a ManasSkill in ManasCore's skill registry, in gravity, time,
 * disturbance and detoxification groups. A static block adds an alias that maps one ID onto
 * planetary_devastation; Java runs it after the field initializers above it. Holders are lazy, so
 * calling get() on one before REGISTER is attached and the registry has fired fails.
 */
package com.misaria.registry;

import com.misaria.feature.gravity.magic.GravityBoulderMagic;
import com.misaria.feature.gravity.magic.GravityMagics;
import com.misaria.feature.mushoku.magic.DetoxificationMagic;
import com.misaria.feature.mushoku.magic.DisturbMagic;
import com.misaria.feature.time.magic.TimeMagics;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MisariaMagics {
    /**
     * SkillRegistry.KEY ties these entries to ManasCore's skill registry rather than to a vanilla
     * one.
     */
    public static final DeferredRegister<ManasSkill> REGISTER =
            DeferredRegister.create(SkillRegistry.KEY, "misaria");

    /**
     * Gravity entries use nested classes of GravityMagics, each built by its no-argument
     * constructor.
     */
    public static final DeferredHolder<ManasSkill, GravityMagics.Push> PUSH =
            REGISTER.register("push", GravityMagics.Push::new);
    public static final DeferredHolder<ManasSkill, GravityMagics.Pull> PULL =
            REGISTER.register("pull", GravityMagics.Pull::new);
    public static final DeferredHolder<ManasSkill, GravityMagics.CircleAmplification> GRAVITY_CIRCLE_AMPLIFICATION =
            REGISTER.register("gravity_circle_amplification", GravityMagics.CircleAmplification::new);
    public static final DeferredHolder<ManasSkill, GravityMagics.Amplification> GRAVITY_AMPLIFICATION =
            REGISTER.register("gravity_amplification", GravityMagics.Amplification::new);
    public static final DeferredHolder<ManasSkill, GravityMagics.Flight> FLIGHT =
            REGISTER.register("flight", GravityMagics.Flight::new);
    public static final DeferredHolder<ManasSkill, GravityMagics.AlmightyPush> ALMIGHTY_PUSH =
            REGISTER.register("almighty_push", GravityMagics.AlmightyPush::new);
    public static final DeferredHolder<ManasSkill, GravityMagics.PlanetaryDevastation> PLANETARY_DEVASTATION =
            REGISTER.register("planetary_devastation", GravityMagics.PlanetaryDevastation::new);

    /**
     * Time entries follow the same pattern, using nested classes of TimeMagics.
     */
    public static final DeferredHolder<ManasSkill, TimeMagics.Divination> DIVINATION =
            REGISTER.register("divination", TimeMagics.Divination::new);
    public static final DeferredHolder<ManasSkill, TimeMagics.TimeStop> TIME_STOP =
            REGISTER.register("time_stop", TimeMagics.TimeStop::new);
    public static final DeferredHolder<ManasSkill, TimeMagics.TimeReverse> TIME_REVERSE =
            REGISTER.register("time_reverse", TimeMagics.TimeReverse::new);

    public static final DeferredHolder<ManasSkill, DisturbMagic> DISTURB_MAGIC =
            REGISTER.register("disturb_magic", DisturbMagic::new);
    /**
     * The three detoxification IDs share one class and differ only by the Tier passed in, so the
     * tier tells them apart, not the Java type.
     */
    public static final DeferredHolder<ManasSkill, DetoxificationMagic> DETOXIFICATION =
            REGISTER.register("detoxification", () -> new DetoxificationMagic(DetoxificationMagic.Tier.BASE));
    public static final DeferredHolder<ManasSkill, DetoxificationMagic> ADVANCED_DETOXIFICATION =
            REGISTER.register("advanced_detoxification", () -> new DetoxificationMagic(DetoxificationMagic.Tier.ADVANCED));
    public static final DeferredHolder<ManasSkill, DetoxificationMagic> DIVINE_DETOXIFICATION =
            REGISTER.register("divine_detoxification", () -> new DetoxificationMagic(DetoxificationMagic.Tier.DIVINE));

    /**
     * This shares the path gravity_boulder with the entity type in MisariaEntities; the two live
     * in separate registries, so the IDs do not clash.
     */
    public static final DeferredHolder<ManasSkill, GravityBoulderMagic> GRAVITY_BOULDER =
            REGISTER.register("gravity_boulder", GravityBoulderMagic::new);

    static {
        // The former almighty_pull ID resolves to planetary_devastation.
        REGISTER.addAlias(ResourceLocation.fromNamespaceAndPath("misaria", "almighty_pull"),
                ResourceLocation.fromNamespaceAndPath("misaria", "planetary_devastation"));
    }

    private MisariaMagics() {}
}
