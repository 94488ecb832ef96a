/*
 * Client-side wisp that orbits players and clones while they hold a skill from the misaria
 * namespace. Each qualifying entity tick is throttled by an interval based on particle density,
 * the colours come from substrings of the held skill's path, and one wisp spawns on a circle
 * around the entity at a height that climbs in steps. Reduced visuals turn it off entirely.
 */
package com.misaria.platform.client;

import com.misaria.platform.config.MisariaMagicRaceConfig;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.TickingSkill;
import io.github.manasmods.tensura.entity.human.CloneEntity;

import java.awt.Color;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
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
 * Client-only wisp orbiting players and clones while they hold a misaria skill.
 */
@EventBusSubscriber(modid = "misaria", value = Dist.CLIENT)
public final class LodestoneSkillVfx {
	@SubscribeEvent
	public static void onLivingTick(EntityTickEvent.Post event) {
		if (!(event.getEntity() instanceof LivingEntity entity) || !(entity instanceof Player || entity instanceof CloneEntity)
				|| MisariaMagicRaceConfig.VALUES.visuals.reducedVfx.get()) return;
		// The interval is 7 divided by density, with density floored at 0.25 and the result at 3.
		// Density 1 gives 7, 2 gives round(3.5) = 4, and 0.1 gives 28.
		int interval = Math.max(3, (int) Math.round(7d / Math.max(0.25d, MisariaMagicRaceConfig.VALUES.visuals.particleDensity.get())));
		if (entity.tickCount % interval != 0) return;
		// Only the first held misaria skill is used, so an entity holding several shows the
		// colours of whichever comes first.
		TickingSkill skill = (TickingSkill) SkillAPI.getSkillsFrom(entity).getHeldSkills().stream()
				.filter(held -> held.getSkill().getRegistryName() != null
						&& "misaria".equals(held.getSkill().getRegistryName().getNamespace()))
				.findFirst().orElse(null);
		if (skill == null) return;
		ResourceLocation id = skill.getSkill().getRegistryName();
		// A missing id becomes an empty path, which matches no substring and gets the default
		// pair.
		Color[] bar = palette(id == null ? "" : id.getPath());
		// The low four bits of the entity id offset the phase by up to 15 × 0.37, so nearby
		// entities orbit out of step. Radius is 72% of the hitbox width and at least 0.42, so a
		// 0.6-wide body gives 0.432.
		double angle = entity.tickCount * 0.24d + (entity.getId() & 15) * 0.37d;
		double radius = Math.max(0.42d, entity.getBbWidth() * 0.72d);
		// Height repeats every 13 ticks, rising from 0.18 by (tick % 13)/13 of 72% of the hitbox
		// height. For a 1.8-tall body the top step is 0.18 + 12/13 × 0.72 × 1.8 ≈ 1.38.
		Vec3 point = entity.position().add(Math.cos(angle) * radius,
				0.18d + (entity.tickCount % 13) / 13d * entity.getBbHeight() * 0.72d, Math.sin(angle) * radius);
		WorldParticleBuilder.create(LodestoneParticleTypes.WISP_PARTICLE)
				.setColorData(ColorParticleData.create(bar[0], bar[1]).build())
				.setScaleData(GenericParticleData.create(0.105f, 0.04f, 0f).build())
				.setTransparencyData(GenericParticleData.create(0.7f, 0.35f, 0f).build())
				.setLifetime(15).setMotion(0d, 0.012d, 0d).enableNoClip()
				.spawn(entity.level(), point);
	}
	/**
	 * Returns a two-colour pair for the first matching substring, checked top to bottom, so a path
	 * such as "dragon_sword" gets the dragon pair; unmatched paths get the last pair.
	 */
	private static Color[] palette(String id) {
		if (id.contains("fighting") || id.contains("golden")) return new Color[]{new Color(255, 220, 82), new Color(115, 67, 12)};
		if (id.contains("dragon")) return new Color[]{new Color(227, 245, 255), new Color(65, 132, 181)};
		if (id.contains("death") || id.contains("undead")) return new Color[]{new Color(194, 151, 255), new Color(40, 10, 71)};
		if (id.contains("demon") || id.contains("laplace")) return new Color[]{new Color(189, 64, 185), new Color(35, 2, 48)};
		if (id.contains("sword") || id.contains("fencer")) return new Color[]{new Color(224, 248, 255), new Color(75, 156, 190)};
		if (id.contains("north") || id.contains("trickster")) return new Color[]{new Color(215, 178, 255), new Color(83, 38, 139)};
		if (id.contains("fortune") || id.contains("adventurer")) return new Color[]{new Color(255, 239, 151), new Color(65, 177, 198)};
		if (id.contains("priest") || id.contains("water_god_aqua")) return new Color[]{new Color(221, 252, 255), new Color(40, 164, 224)};
		if (id.contains("explosion") || id.contains("wizard")) return new Color[]{new Color(255, 222, 130), new Color(206, 42, 76)};
		if (id.contains("fortress") || id.contains("crusader")) return new Color[]{new Color(255, 243, 181), new Color(185, 111, 30)};
		return new Color[]{new Color(180, 232, 255), new Color(58, 119, 176)};
	}
	private LodestoneSkillVfx() { }
}
