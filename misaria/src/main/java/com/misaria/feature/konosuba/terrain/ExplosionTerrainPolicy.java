/*
 * Decides whether a skill may erase one block and, if so, replaces it with air and fires Tensura's
 * skill-grief position event. destroy checks its arguments, the loaded state of the chunk and the
 * skill-grief game rule. It then rejects air, block entities, blocks with negative hardness and
 * five block tags, and finally asks TerrainProtection before writing. The boolean result reports
 * whether the block really changed, which callers use to count removals.
 */
package com.misaria.feature.konosuba.terrain;

import com.misaria.shared.terrain.TerrainProtection;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.world.TensuraGameRules;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class ExplosionTerrainPolicy {
    /**
     * Tag keys are built once at class load, and the misaria tag lets this addon mark blocks
     * immune apart from Tensura's own tags.
     */
    public static final TagKey<Block> MAGIC_ORES = tag("tensura", "magic_ores");
    public static final TagKey<Block> MAGIC_EXPLOSION_IMMUNE = tag("tensura", "magic_explosion_immune");
    public static final TagKey<Block> ADDON_EXPLOSION_IMMUNE = tag("misaria", "explosion_immune");

    public static boolean destroy(ServerLevel level, BlockPos position, ManasSkillInstance skill, LivingEntity caster) {
        // The caster must be in the level being edited, so a caster who has changed dimension
        // cannot clear blocks in the old level.
        if (level == null || position == null || caster == null || skill == null || caster.level() != level) return false;
        // Both checks run for each block, so turning the game rule off stops a running job from
        // removing further blocks.
        if (!level.isLoaded(position) || !TensuraGameRules.canSkillGrief(level)) return false;
        BlockState state = level.getBlockState(position);
        // A negative destroy speed marks unbreakable blocks such as bedrock, and blocks with block
        // entities are refused outright by this path.
        if (state.isAir() || state.hasBlockEntity()
                || state.getDestroySpeed(level, position) < 0.0f
                || state.is(TensuraBlockTags.SKILL_UNBREAKABLE)
                || state.is(TensuraBlockTags.LABYRINTH_BLOCKS)
                || state.is(MAGIC_ORES) || state.is(MAGIC_EXPLOSION_IMMUNE) || state.is(ADDON_EXPLOSION_IMMUNE)) {
            return false;
        }
        if (!TerrainProtection.allows(level, position, null, skill, caster)) return false;
        // Flag 3 notifies neighbours and sends the change to clients.
        boolean changed = level.setBlock(position, Blocks.AIR.defaultBlockState(), 3);
        // The event fires only when setBlock reports a change, so listeners never see refused or
        // no-op positions.
        if (changed) TensuraSkillEvents.SKILL_GRIEF_POS.invoker().grief(skill, level, caster,
                position.getX(), position.getY(), position.getZ());
        return changed;
    }

    private static TagKey<Block> tag(String namespace, String path) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath(namespace, path));
    }

    private ExplosionTerrainPolicy() {
    }
}
