// Stand-in for the game's MultiBufferSource: hands out a vertex buffer per render type (the stand-in's buffers keep the vertices instead of drawing).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, List<Vertex>> vertices = new HashMap<>();

        /** A vertex given to a buffer: its position and colour (ARGB). */
        public static final class Vertex {
            public final float x;
            public final float y;
            public final float z;
            public int color = 0xFFFFFFFF;

            Vertex(float x, float y, float z) {
                this.x = x;
                this.y = y;
                this.z = z;
            }
        }

        /** The vertices given to the buffer of a render type so far (the stand-in keeps them instead of drawing). */
        public List<Vertex> getVertices(RenderType type) {
            return vertices.computeIfAbsent(type, key -> new ArrayList<>());
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            List<Vertex> buffer = getVertices(type);
            return new VertexConsumer() {
                @Override
                public VertexConsumer addVertex(float x, float y, float z) {
                    buffer.add(new Vertex(x, y, z));
                    return this;
                }

                @Override
                public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                    if (!buffer.isEmpty()) buffer.get(buffer.size() - 1).color = alpha << 24 | red << 16 | green << 8 | blue;
                    return this;
                }

                @Override
                public VertexConsumer setUv(float u, float v) {
                    return this;
                }

                @Override
                public VertexConsumer setUv1(int u, int v) {
                    return this;
                }

                @Override
                public VertexConsumer setUv2(int u, int v) {
                    return this;
                }

                @Override
                public VertexConsumer setNormal(float x, float y, float z) {
                    return this;
                }
            };
        }

        public void endBatch() {
        }

        public void endBatch(RenderType type) {
        }

        public void endLastBatch() {
        }
    }
}
