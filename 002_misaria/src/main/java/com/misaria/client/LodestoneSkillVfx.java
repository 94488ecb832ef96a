/*
 * Client-side listener that draws an aura of Lodestone wisps around players and Tensura clones
 * while they hold a skill from this mod. Every few ticks it finds the first held misaria skill and
 * maps its path to a colour pair through palette. It then spawns one particle on a rotating,
 * climbing orbit around the entity. Reduced VFX switches the aura off entirely instead of thinning
 * it.
 */
package com.misaria.client;

import com.misaria.TensuraEvolved;
import com.misaria.config.MisariaMagicRaceConfig;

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

@EventBusSubscriber(modid = TensuraEvolved.MOD_ID, value = Dist.CLIENT)
public final class LodestoneSkillVfx {
    @SubscribeEvent
    public static void onLivingTick(EntityTickEvent.Post event) {
        // Only players and clones go on; every other living entity returns before any skill
        // lookup.
        if (!(event.getEntity() instanceof LivingEntity living) || !(living instanceof Player || living instanceof CloneEntity) || MisariaMagicRaceConfig.VALUES.visuals.reducedVfx.get()) return;
        // Density 1.0 gives round(7/1)=7 ticks, and density 2.0 gives round(3.5)=4. Any density
        // below 0.25 is treated as 0.25, giving 28, and the result is never under 3.
        int interval = Math.max(3, (int) Math.round(7.0D / Math.max(0.25D, MisariaMagicRaceConfig.VALUES.visuals.particleDensity.get())));
        if (living.tickCount % interval != 0) return;
        // Only the first held skill whose registry name is in this mod's namespace sets the
        // colours, even if several such skills are held.
        TickingSkill held = SkillAPI.getSkillsFrom(living).getHeldSkills().stream()
            .filter(active -> active.getSkill().getRegistryName() != null && TensuraEvolved.MOD_ID.equals(active.getSkill().getRegistryName().getNamespace())).findFirst().orElse(null);
        if (held == null) return;
        ResourceLocation id = held.getSkill().getRegistryName();
        // A null id falls back to the empty path, which matches no keyword and so gets the default
        // pair.
        Color[] colors = palette(id == null ? "" : id.getPath());
        double angle = living.tickCount * 0.24D + (living.getId() & 15) * 0.37D;
        double radius = Math.max(0.42D, living.getBbWidth() * 0.72D);
        // Height steps through 13 positions. For a 1.8-tall player it climbs from 0.18 to about
        // 0.18 + 12/13 × 0.72 × 1.8 ≈ 1.38, then restarts.
        Vec3 point = living.position().add(Math.cos(angle) * radius, 0.18D + living.tickCount % 13 / 13.0D * living.getBbHeight() * 0.72D, Math.sin(angle) * radius);
        WorldParticleBuilder.create(LodestoneParticleTypes.WISP_PARTICLE)
            .setColorData(ColorParticleData.create(colors[0], colors[1]).build()).setScaleData(GenericParticleData.create(0.105F, 0.04F, 0).build())
            .setTransparencyData(GenericParticleData.create(0.7F, 0.35F, 0).build()).setLifetime(15)
            .setMotion(0, 0.012D, 0).enableNoClip().spawn(living.level(), point);
    }

    /**
     * Returns the start and end colours for the first keyword that matches, so a path containing
     * both golden and dragon gets the gold pair.
     */
    private static Color[] palette(String path) {
        if (path.contains("fighting") || path.contains("golden")) return new Color[]{new Color(255, 220, 82), new Color(115, 67, 12)};
        if (path.contains("dragon")) return new Color[]{new Color(227, 245, 255), new Color(65, 132, 181)};
        if (path.contains("death") || path.contains("undead")) return new Color[]{new Color(194, 151, 255), new Color(40, 10, 71)};
        if (path.contains("demon") || path.contains("laplace")) return new Color[]{new Color(189, 64, 185), new Color(35, 2, 48)};
        if (path.contains("sword") || path.contains("fencer")) return new Color[]{new Color(224, 248, 255), new Color(75, 156, 190)};
        if (path.contains("north") || path.contains("trickster")) return new Color[]{new Color(215, 178, 255), new Color(83, 38, 139)};
        return new Color[]{new Color(180, 232, 255), new Color(58, 119, 176)};
    }

    private LodestoneSkillVfx() {
    }
}
