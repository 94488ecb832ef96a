/*
 * Client-side listener that turns each living Tensura magic circle cast from one of this mod's
 * skills into an orbiting Lodestone wisp trail. Every few ticks, at a rate set by the visuals
 * config, it picks a colour pair from keywords in the skill path and places one particle on the
 * circle's rim. Time-themed circles instead trace a sphere, and unless reduced VFX is on they also
 * get a mirrored second particle.
 */
package com.misaria.client;

import com.misaria.TensuraEvolved;
import com.misaria.config.MisariaMagicRaceConfig;

import io.github.manasmods.tensura.entity.magic.MagicCircle;

import java.awt.Color;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import team.lodestar.lodestone.registry.common.particle.LodestoneParticleTypes;
import team.lodestar.lodestone.systems.particle.builder.WorldParticleBuilder;
import team.lodestar.lodestone.systems.particle.data.GenericParticleData;
import team.lodestar.lodestone.systems.particle.data.color.ColorParticleData;

@EventBusSubscriber(modid = TensuraEvolved.MOD_ID, value = Dist.CLIENT)
public final class LodestoneCircleVfx {
    @SubscribeEvent
    public static void onCircleTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof MagicCircle circle) || !circle.isAlive() || circle.getSkill() == null || Minecraft.getInstance().level == null) return;
        ResourceLocation id = circle.getSkill().getSkillId();
        // Only circles whose skill id is in the misaria namespace pass, so circles from other
        // mods' skills are ignored.
        if (id == null || !TensuraEvolved.MOD_ID.equals(id.getNamespace())) return;
        boolean reduced = MisariaMagicRaceConfig.VALUES.visuals.reducedVfx.get();
        // Reduced VFX fixes the spacing at 10 ticks. Otherwise density 1.0 gives round(5/1)=5,
        // density 2.0 gives round(2.5)=3, and density 0.1 is raised to 0.25, giving 20; the outer
        // max never lets it drop below 3.
        int interval = reduced ? 10 : Math.max(3, (int) Math.round(5.0D / Math.max(0.25D, MisariaMagicRaceConfig.VALUES.visuals.particleDensity.get())));
        if (circle.tickCount % interval != 0) return;
        String path = id.getPath();
        Color start, end;
        // The tests run in order, so a path containing both time and gravity gets the green pair.
        if (path.contains("time") || path.equals("divination")) { start = new Color(174, 255, 201); end = new Color(65, 174, 123); }
        else if (path.contains("gravity") || path.equals("push") || path.equals("pull") || path.startsWith("almighty_") || path.equals("flight")) { start = new Color(205, 137, 255); end = new Color(73, 27, 126); }
        else if (path.contains("detox")) { start = new Color(180, 255, 164); end = new Color(50, 164, 89); }
        else { start = new Color(180, 232, 255); end = new Color(67, 129, 196); }
        double radius = Math.max(0.3D, circle.getSize() * 0.48D);
        // The low four bits of the entity id add one of 16 phase offsets, so circles ticking
        // together do not spawn at the same angle.
        double angle = circle.tickCount * 0.19D + (circle.getId() & 15) * 0.31D;
        boolean time = path.contains("time") || path.equals("divination");
        // Latitude swings between -1 and 1, and planar is the matching ring factor, so time
        // circles place points on a sphere while other circles stay flat at 0.015 above the
        // circle.
        double latitude = time ? Math.sin(circle.tickCount * 0.071D + circle.getId()) : 0.0D;
        double planar = Math.sqrt(Math.max(0.0D, 1.0D - latitude * latitude));
        // Clamping y to at least 0.04 flattens the lower half of the sphere onto the circle's
        // surface.
        Vec3 point = circle.position().add(Math.cos(angle) * radius * planar, time ? Math.max(0.04D, latitude * radius) : 0.015D, Math.sin(angle) * radius * planar);
        WorldParticleBuilder.create(LodestoneParticleTypes.WISP_PARTICLE)
            .setColorData(ColorParticleData.create(start, end).build()).setScaleData(GenericParticleData.create(0.12F, 0.045F, 0).build())
            .setTransparencyData(GenericParticleData.create(0.75F, 0.45F, 0).build()).setLifetime(reduced ? 12 : 18)
            .setMotion(0, 0.008D, 0).enableNoClip().spawn(circle.level(), point);
        if (time && !reduced) {
            // The counter particle sits half a turn away with negated latitude, which mirrors the
            // main particle through the centre.
            double opposite = angle + Math.PI;
        Vec3 counter = circle.position().add(Math.cos(opposite) * radius * planar, Math.max(0.04D, -latitude * radius), Math.sin(opposite) * radius * planar);
            WorldParticleBuilder.create(LodestoneParticleTypes.WISP_PARTICLE)
                .setColorData(ColorParticleData.create(new Color(205, 255, 221), new Color(48, 145, 103)).build())
                .setScaleData(GenericParticleData.create(0.16F, 0.055F, 0).build())
                .setTransparencyData(GenericParticleData.create(0.65F, 0.32F, 0).build()).setLifetime(22)
                .setMotion(0, 0.004D, 0).enableNoClip().spawn(circle.level(), counter);
        }
    }

    private LodestoneCircleVfx() {
    }
}
