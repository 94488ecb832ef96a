/*
 * Client-side particle trail for magic circles cast from misaria skills. On each entity tick it
 * keeps only live circles whose skill id is in the misaria namespace, throttles them by an
 * interval based on particle density, picks a colour pair from substrings of the skill path, and
 * spawns a wisp on a ring lying in the circle's own plane. Time and divination circles trace a
 * sphere instead and, unless reduced visuals are on, add a second wisp at the opposite point.
 */
package com.misaria.platform.client;

import com.misaria.platform.config.MisariaMagicRaceConfig;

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

/**
 * Client only. This sees every entity tick and keeps only live magic circles whose skill is in the
 * misaria namespace.
 */
@EventBusSubscriber(modid = "misaria", value = Dist.CLIENT)
public final class LodestoneCircleVfx {
	@SubscribeEvent
	public static void onCircleTick(EntityTickEvent.Post event) {
		if (!(event.getEntity() instanceof MagicCircle circle) || !circle.isAlive() || circle.getSkill() == null
				|| Minecraft.getInstance().level == null) return;
		ResourceLocation id = circle.getSkill().getSkillId();
		if (id == null || !"misaria".equals(id.getNamespace())) return;
		boolean reduced = MisariaMagicRaceConfig.VALUES.visuals.reducedVfx.get();
		// With reduced visuals the interval is fixed at 10; otherwise it is 5 divided by density,
		// with density floored at 0.25 and the result at 3. Density 1 gives 5, 2 gives round(2.5)
		// = 3, and 0.1 gives 20.
		int interval = reduced ? 10 : Math.max(3, (int) Math.round(5d / Math.max(0.25d, MisariaMagicRaceConfig.VALUES.visuals.particleDensity.get())));
		if (circle.tickCount % interval != 0) return;
		String path = id.getPath();
		Color primary;
		Color secondary;
		// The first match wins, so a path containing both "priest" and "explosion" gets the
		// explosion pair; unmatched paths get the last pair.
		if (path.contains("time") || path.equals("divination")) {
			primary = new Color(174, 255, 201); secondary = new Color(65, 174, 123);
		} else if (path.contains("gravity") || path.equals("push") || path.equals("pull")
				|| path.startsWith("almighty_") || path.equals("flight")) {
			primary = new Color(205, 137, 255); secondary = new Color(73, 27, 126);
		} else if (path.contains("detox")) {
			primary = new Color(180, 255, 164); secondary = new Color(50, 164, 89);
		} else if (path.contains("explosion") || path.equals("wizard")) {
			primary = new Color(255, 224, 117); secondary = new Color(207, 31, 24);
		} else if (path.contains("priest") || path.contains("water_god_aqua")) {
			primary = new Color(242, 255, 255); secondary = new Color(41, 153, 235);
		} else if (path.contains("crusader") || path.contains("fortress")) {
			primary = new Color(255, 240, 151); secondary = new Color(151, 78, 20);
		} else {
			primary = new Color(180, 232, 255); secondary = new Color(67, 129, 196);
		}
		// Radius is 48% of the circle size and never below 0.3. The low four bits of the entity id
		// add a phase of up to 15 × 0.31, so neighbouring circles do not orbit in step.
		double radius = Math.max(0.3d, circle.getSize() * 0.48d);
		double angle = circle.tickCount * 0.19d + (circle.getId() & 15) * 0.31d;
		boolean sphericalPattern = path.contains("time") || path.equals("divination");
		// vertical is the sine-driven height on a unit sphere and horizontal the matching ring
		// scale, so horizontal² + vertical² = 1; the max guards against a tiny negative from
		// rounding. Flat circles use vertical 0, which makes horizontal 1.
		double vertical = sphericalPattern ? Math.sin(circle.tickCount * 0.071d + circle.getId()) : 0d;
		double horizontal = Math.sqrt(Math.max(0d, 1d - vertical * vertical));
		// Particles follow the circle's own plane, derived from its rotation.
		Vec3 normal = Vec3.directionFromRotation(circle.getXRot(), circle.getYRot()).normalize();
		// When the normal is nearly vertical, crossing it with the up axis would give a near-zero
		// vector, so the x axis seeds the basis instead; tangent and bitangent then span the
		// circle's plane.
		Vec3 seed = Math.abs(normal.y) > 0.98d ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
		Vec3 tangent = normal.cross(seed).normalize();
		Vec3 bitangent = normal.cross(tangent).normalize();
		// Spherical circles move the point along the normal by vertical × radius, while flat ones
		// only lift it 0.015 off the plane.
		Vec3 point = circle.position()
				.add(tangent.scale(Math.cos(angle) * radius * horizontal))
				.add(bitangent.scale(Math.sin(angle) * radius * horizontal))
				.add(normal.scale(sphericalPattern ? vertical * radius : 0.015d));
		WorldParticleBuilder.create(LodestoneParticleTypes.WISP_PARTICLE)
				.setColorData(ColorParticleData.create(primary, secondary).build())
				.setScaleData(GenericParticleData.create(0.12f, 0.045f, 0f).build())
				.setTransparencyData(GenericParticleData.create(0.75f, 0.45f, 0f).build())
				.setLifetime(reduced ? 12 : 18).setMotion(0d, 0.008d, 0d).enableNoClip()
				.spawn(circle.level(), point);
		if (sphericalPattern && !reduced) {
			// Adding π to the angle and negating vertical gives the point diametrically opposite
			// through the centre.
			double opposite = angle + Math.PI;
			Vec3 oppositePoint = circle.position()
					.add(tangent.scale(Math.cos(opposite) * radius * horizontal))
					.add(bitangent.scale(Math.sin(opposite) * radius * horizontal))
					.add(normal.scale(-vertical * radius));
			WorldParticleBuilder.create(LodestoneParticleTypes.WISP_PARTICLE)
					.setColorData(ColorParticleData.create(new Color(205, 255, 221), new Color(48, 145, 103)).build())
					.setScaleData(GenericParticleData.create(0.16f, 0.055f, 0f).build())
					.setTransparencyData(GenericParticleData.create(0.65f, 0.32f, 0f).build())
					.setLifetime(22).setMotion(0d, 0.004d, 0d).enableNoClip().spawn(circle.level(), oppositePoint);
		}
	}
	private LodestoneCircleVfx() { }
}
