// Stand-in for the game's BlockRenderDispatcher: draws block models (the stand-in draws nothing; it keeps the states it was given).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    private final List<BlockState> rendered = new ArrayList<>();

    /** Every block state drawn so far, in order. */
    public List<BlockState> getRendered() {
        return rendered;
    }

    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        renderSingleBlock(state, poseStack, buffers, packedLight, packedOverlay, ModelData.EMPTY, null);
    }

    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay,
            ModelData modelData, RenderType renderType) {
        rendered.add(state);
    }
}
