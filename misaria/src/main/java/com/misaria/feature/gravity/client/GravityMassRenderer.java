/*
 * Draws a gravity mass entity as block models in one of two ways. If the entity supplies visual
 * cells, each cell is drawn at its offset, sliding in from its captured world position over 12
 * ticks. Otherwise a hollow shell of lattice cells sized from visualRadius is drawn, with block
 * states taken from the entity's palette. The shell lattice depends on a detail level set by
 * distance and size, and is kept in a small shared cache.
 */
package com.misaria.feature.gravity.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.misaria.feature.gravity.entity.GravityMassVisual;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

public abstract class GravityMassRenderer<T extends Entity & GravityMassVisual> extends EntityRenderer<T> {
    private static final int CACHE_LIMIT = 48;
    /**
     * An access-ordered LinkedHashMap, whose removeEldestEntry evicts the least recently used
     * shell once more than 48 exist. It is static, so all subclasses share it, and shell guards it
     * with synchronized.
     */
    private static final Map<Long, List<Cell>> SHELL_CACHE = new LinkedHashMap<>(64, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, List<Cell>> eldest) { return size() > CACHE_LIMIT; }
    };

    protected GravityMassRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(T mass, float yaw, float delta, PoseStack poseStack, MultiBufferSource buffers, int light) {
        float radius = mass.visualRadius();
        double distanceSquared = this.entityRenderDispatcher.distanceToSqr(mass);
        int detail = lodDetail(radius, distanceSquared);
        List<BlockState> palette = mass.visualPalette();
        // An empty palette falls back to plain stone, so shell cells always have a state.
        if (palette.isEmpty()) {
            palette = List.of(Blocks.STONE.defaultBlockState());
        }

        poseStack.pushPose();
        List<GravityMassVisual.VisualCell> cells = mass.visualCells();
        if (!cells.isEmpty()) {
            float scale = 0.98F;
            for (int index = 0; index < cells.size(); index++) {
                GravityMassVisual.VisualCell cell = cells.get(index);
                Vec3 position = cell.offset();
                // Long.MIN_VALUE marks a cell without a capture animation, which is drawn straight
                // at its offset.
                if (cell.capturedAt() != Long.MIN_VALUE) {
                    // Smoothstep over 12 ticks: 3 ticks after capture gives 0.25, eased to about
                    // 0.16.
                    double progress = Math.clamp((mass.tickCount + delta - cell.capturedAt()) / 12.0, 0.0, 1.0);
                    progress = progress * progress * (3.0 - 2.0 * progress);
                    // The source is made entity-relative using the interpolated position, so the
                    // start point stays at its world spot while the mass moves.
                    Vec3 source = cell.sourceWorld().subtract(mass.getPosition(delta));
                    position = source.lerp(cell.offset(), progress);
                }
                poseStack.pushPose();
                // Subtracting half the scale centres the unit block model on the cell position.
                poseStack.translate(position.x - scale * 0.5, position.y - scale * 0.5, position.z - scale * 0.5);
                poseStack.scale(scale, scale, scale);
                Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                        cell.state(), poseStack, buffers, light, OverlayTexture.NO_OVERLAY, ModelData.EMPTY, null);
                poseStack.popPose();
            }
            // The pose is popped and the method returns here, so a mass with cells never draws the
            // shell.
            poseStack.popPose();
            super.render(mass, yaw, delta, poseStack, buffers, light);
            return;
        }

        int index = 0;
        // Coarser detail uses 2- or 3-block cells, scaled to 1.025 times the step (2.05 for step
        // 2) so neighbours overlap slightly.
        int step = detail == 0 ? 1 : detail == 1 ? 2 : 3;
        float scale = step * 1.025F;
        for (Cell cell : shell(radius, detail)) {
            // floorMod keeps a negative hash inside the palette. For the same radius, detail and
            // palette, each cell gets the same state every frame.
            BlockState state = palette.get(Math.floorMod(
                    hash(cell.x, cell.y, cell.z, index++), palette.size()));
            poseStack.pushPose();
            poseStack.translate(cell.x - scale * 0.5, cell.y - scale * 0.5, cell.z - scale * 0.5);
            poseStack.scale(scale, scale, scale);
            Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                    state, poseStack, buffers, light, OverlayTexture.NO_OVERLAY, ModelData.EMPTY, null);
            poseStack.popPose();
        }
        poseStack.popPose();
        super.render(mass, yaw, delta, poseStack, buffers, light);
    }

    private static int lodDetail(float radius, double distanceSquared) {
        // Over 128 blocks away gives detail 2; over 64 blocks away, or a radius over 42, gives
        // detail 1; otherwise full detail.
        if (distanceSquared > 128.0 * 128.0) return 2;
        if (distanceSquared > 64.0 * 64.0 || radius > 42.0F) return 1;
        return 0;
    }

    private static List<Cell> shell(float radius, int detail) {
        // The radius is rounded to the nearest half block with a floor of 1.0, so 3.3 becomes 7
        // and is built as 3.5. The key packs that value in the high 32 bits and the detail in the
        // low bits.
        int quantized = Math.max(2, Math.round(radius * 2.0F));
        long key = ((long) quantized << 32) | Integer.toUnsignedLong(detail);
        synchronized (SHELL_CACHE) {
            return SHELL_CACHE.computeIfAbsent(key, ignored -> buildShell(quantized / 2.0, detail));
        }
    }

    private static List<Cell> buildShell(double radius, int detail) {
        int step = detail == 0 ? 1 : detail == 1 ? 2 : 3;
        // extent rounds the radius up to a multiple of step, so radius 3.5 with step 2 gives 4.
        int extent = Math.max(step, (int) Math.ceil(radius / step) * step);
        // Only lattice points in the band between these radii are kept. Radius 3.5 at step 1 keeps
        // squared distances from about 4.93 to 16.6.
        double outer = radius + step * 0.58;
        double inner = Math.max(0.0, radius - step * 1.28);
        double outerSq = outer * outer, innerSq = inner * inner;
        List<Cell> cells = new ArrayList<>();
        for (int x = -extent; x <= extent; x += step)
            for (int y = -extent; y <= extent; y += step)
                for (int z = -extent; z <= extent; z += step) {
                    double distance = (double) x * x + (double) y * y + (double) z * z;
                    if (distance <= outerSq && distance >= innerSq) cells.add(new Cell(x, y, z));
                }
        // The copy is immutable, so a caller can't alter the cached list.
        return List.copyOf(cells);
    }

    private static int hash(double x, double y, double z, int index) {
        int value = Double.hashCode(x) * 73_428_767 ^ Double.hashCode(y) * 912_931
                ^ Double.hashCode(z) * 438_289 ^ index * 31;
        // Folds the high bits into the low ones before floorMod picks a palette entry.
        return value ^ (value >>> 16);
    }

    @Override
    public ResourceLocation getTextureLocation(T mass) { return InventoryMenu.BLOCK_ATLAS; }

    private record Cell(double x, double y, double z) {}
}
