/*
 * Keeps a client-side table of sword cut effects that arrive from the network, keyed by nonce, and
 * draws them as camera-facing glow strips each frame. accept adds, replaces or removes entries,
 * and trims the table to a fixed cap. render runs after entities are drawn: it drops expired
 * entries, moves entries attached to an entity into world space, works out each entry's progress
 * and draws it. The drawing helpers build lines, rings and arcs from short segments, and each
 * segment is a pair of quads. Both entry points share the ACTIVE map, and clear empties it.
 */
package com.misaria.shared.vfx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.misaria.platform.config.MisariaMagicRaceConfig;
import com.misaria.shared.vfx.AttachedEffectTransform;
import com.misaria.shared.vfx.network.SwordCutNetwork;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

public final class SwordCutEffects {
    /**
     * Upper bound on stored effects; accept evicts the oldest inserted entries once the size goes
     * over it.
     */
    private static final int MAX_EFFECTS = 320;
    /**
     * 160 blocks, squared so render can compare against distanceToSqr without taking a square
     * root.
     */
    private static final double MAX_DISTANCE_SQR = 160.0 * 160.0;
    /**
     * Insertion order decides eviction. Putting an existing nonce again replaces its value but
     * keeps its original position, so a refreshed effect is still evicted as an old one.
     */
    private static final Map<Long, Effect> ACTIVE = new LinkedHashMap<>();

    private SwordCutEffects() {}

    /**
     * A stop payload only removes its nonce. Any other payload replaces the stored entry, stamping
     * updated with the current game time, which restarts its expiry.
     */
    public static void accept(SwordCutNetwork.CutEffect payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a level there is no game time to stamp entries with.
        if (minecraft.level == null) return;
        if (payload.stop()) {
            ACTIVE.remove(payload.nonce());
            return;
        }
        long now = minecraft.level.getGameTime();
        Effect previous = ACTIVE.get(payload.nonce());
        // started is kept from the earlier entry only when one exists and persistent accepts the
        // payload; otherwise both stamps equal now, for example 500 and 500.
        ACTIVE.put(payload.nonce(), new Effect(payload, previous != null && persistent(payload) ? previous.started : now, now));
        // Evict the oldest entries once the cap is exceeded
        while (ACTIVE.size() > MAX_EFFECTS) {
            // The first key in iteration order is the oldest insertion.
            ACTIVE.remove(ACTIVE.keySet().iterator().next());
        }
    }

    public static void render(RenderLevelStageEvent event) {
        // Other stages return at once, so effects are drawn and pruned once per frame, after
        // entities.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || ACTIVE.isEmpty()) return;
        // The partial tick makes now fractional, so progress and attached positions move smoothly
        // between game ticks.
        double partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = minecraft.level.getGameTime() + partial;
        // An entry expires lifetimeTicks after its last update: with updated 100 and lifetime 20
        // it goes at now 120.0 but stays at 119.6. A start in the future, as when game time jumps
        // back, also removes it. A lifetime of 0 is removed here, so the division below never sees
        // it.
        ACTIVE.entrySet().removeIf(entry -> now - entry.getValue().updated >= entry.getValue().payload.lifetimeTicks()
                || now < entry.getValue().started);
        // Pruning happens before the reduced-VFX check, so the map still empties while drawing is
        // turned off.
        if (ACTIVE.isEmpty() || MisariaMagicRaceConfig.VALUES.visuals.reducedVfx.get()) return;
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poses = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        // Every effect goes into one lightning buffer, which is flushed once at the end of the
        // loop.
        VertexConsumer vertices = buffers.getBuffer(RenderType.lightning());
        Matrix4f matrix = poses.last().pose();
        for (Effect effect : ACTIVE.values()) {
            SwordCutNetwork.CutEffect resolved = resolve(effect.payload, minecraft, partial);
            // An entity that is not loaded skips the effect for this frame only; it stays until it
            // expires.
            if (resolved == null) continue;
            Vec3 middle = resolved.start().add(resolved.end()).scale(0.5);
            // Culling uses the segment midpoint, so a long cut whose midpoint is far away is
            // skipped even if one end is near.
            if (middle.distanceToSqr(camera) > MAX_DISTANCE_SQR) continue;
            double age = now - effect.started;
            // A non-persistent effect goes linearly from 0 to 1 over its lifetime, so age 5 of 20
            // gives 0.25. A persistent one loops every 80 ticks, so age 100 gives 0.25.
            float progress = persistent(effect.payload)
                    ? (float) ((age % 80.0) / 80.0)
                    : (float) Math.clamp(age / effect.payload.lifetimeTicks(), 0.0, 1.0);
            renderProfile(vertices, matrix, camera, resolved, progress);
        }
        buffers.endBatch(RenderType.lightning());
    }

    private static boolean persistent(SwordCutNetwork.CutEffect effect) {
        SwordCutNetwork.Profile[] profiles = SwordCutNetwork.Profile.values();
        if (effect.profile() >= 0 && effect.profile() < profiles.length) {
            SwordCutNetwork.Profile profile = profiles[effect.profile()];
            return false;
        }
        return false;
    }

    /**
     * Returns world-space payloads unchanged and null when the attached entity is not loaded.
     * Otherwise it rotates the stored offsets by the entity's facing and adds its interpolated
     * position. The returned copy has entity id -1 and WORLD attachment, so it reads as an
     * ordinary world-space cut.
     */
    private static SwordCutNetwork.CutEffect resolve(
            SwordCutNetwork.CutEffect payload, Minecraft minecraft, double partial) {
        if (payload.attachedEntityId() < 0) return payload;
        Entity entity = minecraft.level == null ? null : minecraft.level.getEntity(payload.attachedEntityId());
        if (entity == null) return null;
        Vec3 anchor = entity.getPosition((float) partial);
        SwordCutNetwork.Attachment[] attachments = SwordCutNetwork.Attachment.values();
        // An out-of-range attachment index falls back to POSITION.
        SwordCutNetwork.Attachment attachment = payload.attachment() >= 0 && payload.attachment() < attachments.length
                ? attachments[payload.attachment()] : SwordCutNetwork.Attachment.POSITION;
        // YAW_PITCH follows the full look direction, pitch included. Every other mode uses a level
        // direction from yaw alone, so looking up or down does not tilt the offsets.
        Vec3 facing = attachment == SwordCutNetwork.Attachment.YAW_PITCH
                ? entity.getViewVector((float) partial)
                : Vec3.directionFromRotation(0.0F, entity.getViewYRot((float) partial));
        Vec3 start = AttachedEffectTransform.orient(payload.start(), facing, attachment);
        Vec3 end = AttachedEffectTransform.orient(payload.end(), facing, attachment);
        return new SwordCutNetwork.CutEffect(payload.stop(), payload.nonce(), payload.profile(),
                anchor.add(start), anchor.add(end), payload.width(), payload.lifetimeTicks(), payload.argb(), -1,
                SwordCutNetwork.Attachment.WORLD.ordinal());
    }

    private static void renderProfile(VertexConsumer out, Matrix4f matrix, Vec3 camera,
                                      SwordCutNetwork.CutEffect effect, float progress) {
        SwordCutNetwork.Profile[] profiles = SwordCutNetwork.Profile.values();
        if (effect.profile() >= 0 && effect.profile() < profiles.length) {
            SwordCutNetwork.Profile profile = profiles[effect.profile()];
        }
        // Draws the cut as a single blade from start to end, fading out as progress nears 1.
        blade(out, matrix, camera, effect.start(), effect.end(), effect.width(), effect.argb(), fade(progress), 1.0F);
    }

    /**
     * Three arcs in front of start, facing toward end, with radii of 0.58, 0.77 and 0.96 times
     * width. Each layer is swept further round by progress and offset by 0.48 radians, and only
     * the middle one tapers.
     */
    private static void flowGuard(VertexConsumer out, Matrix4f matrix, Vec3 camera,
                                  SwordCutNetwork.CutEffect effect, float progress) {
        Vec3 center = effect.start();
        Vec3 forward = normalized(effect.end().subtract(center), new Vec3(0, 0, 1));
        // When forward is vertical the cross product is zero, and the x-axis fallback keeps the
        // basis usable.
        Vec3 right = normalized(forward.cross(new Vec3(0, 1, 0)), new Vec3(1, 0, 0));
        Vec3 up = normalized(right.cross(forward), new Vec3(0, 1, 0));
        double radius = effect.width();
        for (int layer = 0; layer < 3; layer++) {
            double r = radius * (0.58 + layer * 0.19);
            double sweep = progress * 1.8 + layer * 0.48;
            arc(out, matrix, camera, center.add(forward.scale(0.35)), right, up, r,
                    -2.45 + sweep, 2.45 + sweep, 18, 0.075F + layer * 0.018F, effect.argb(), 0.8F, layer == 1);
        }
    }

    private static void stillwater(VertexConsumer out, Matrix4f matrix, Vec3 camera,
                                   SwordCutNetwork.CutEffect effect, float progress) {
        Vec3 center = effect.start().add(effect.end()).scale(0.5);
        // The ring spans the start-end distance, but its radius is at least 0.5 so close points
        // still give a visible ring.
        double radius = Math.max(0.5, effect.start().distanceTo(effect.end()) * 0.5);
        // Alpha pulses once per progress cycle, between 0.66 and 0.98.
        float alpha = 0.82F + 0.16F * (float) Math.sin(progress * Math.PI * 2.0);
        ring(out, matrix, camera, center, new Vec3(0, 1, 0), radius, 64, 0.105F, effect.argb(), alpha);
        ring(out, matrix, camera, center.add(0, 0.018, 0), new Vec3(0, 1, 0), radius * (0.48 + 0.04 * Math.sin(progress * Math.PI * 8)),
                48, 0.055F, pale(effect.argb()), alpha * 0.72F);
        // The bar through the centre turns two full times (4π) as progress goes from 0 to 1.
        double angle = progress * Math.PI * 4.0;
        Vec3 edge = new Vec3(Math.cos(angle) * radius, 0.025, Math.sin(angle) * radius);
        blade(out, matrix, camera, center.subtract(edge), center.add(edge), 0.09F, pale(effect.argb()), alpha, 0.85F);
    }

    private static void horizon(VertexConsumer out, Matrix4f matrix, Vec3 camera,
                                SwordCutNetwork.CutEffect effect, float progress) {
        Vec3 path = effect.end().subtract(effect.start());
        Vec3 direction = normalized(path, new Vec3(0, 0, 1));
        // The arcs travel from start to end as progress grows, fading as they go.
        Vec3 center = effect.start().lerp(effect.end(), progress);
        Vec3 right = normalized(direction.cross(new Vec3(0, 1, 0)), new Vec3(1, 0, 0));
        Vec3 up = new Vec3(0, 1, 0);
        double radius = effect.width();
        arc(out, matrix, camera, center, right, up, radius, -1.35, 1.35, 24, 0.16F, effect.argb(), fade(progress), true);
        arc(out, matrix, camera, center.subtract(direction.scale(radius * 0.22)), right, up, radius * 0.78,
                -1.22, 1.22, 20, 0.09F, pale(effect.argb()), fade(progress) * 0.7F, false);
        blade(out, matrix, camera, center.subtract(right.scale(radius)), center.add(right.scale(radius)),
                0.07F, pale(effect.argb()), fade(progress), 0.75F);
    }

    private static void riptideMark(VertexConsumer out, Matrix4f matrix, Vec3 camera,
                                    SwordCutNetwork.CutEffect effect, float progress) {
        Vec3 center = effect.start().add(effect.end()).scale(0.5);
        double radius = Math.max(0.55, effect.width());
        // Alpha rises to full over the first sixth of progress, then fades slowly. At progress
        // 0.1, for example, it is 0.6 times fade(0.065).
        float alpha = Math.min(1.0F, progress * 6.0F) * fade(progress * 0.65F);
        ring(out, matrix, camera, center, new Vec3(0, 1, 0), radius, 28, 0.07F, effect.argb(), alpha);
        ring(out, matrix, camera, center, new Vec3(1, 0, 0), radius * 0.82, 24, 0.055F, pale(effect.argb()), alpha * 0.75F);
    }

    private static void riptideCut(VertexConsumer out, Matrix4f matrix, Vec3 camera,
                                   SwordCutNetwork.CutEffect effect, float progress) {
        Vec3 center = effect.start().add(effect.end()).scale(0.5);
        Vec3 axis = effect.end().subtract(effect.start()).scale(0.5);
        // (-z, x) is the horizontal perpendicular of the axis. The y part lifts it at least 0.65,
        // so the second blade crosses the first at an upward slant.
        Vec3 cross = new Vec3(-axis.z, Math.max(0.65, axis.length() * 0.55), axis.x);
        blade(out, matrix, camera, center.subtract(axis), center.add(axis), effect.width(), effect.argb(), fade(progress), 1.0F);
        blade(out, matrix, camera, center.subtract(cross), center.add(cross), effect.width() * 0.72F,
                pale(effect.argb()), fade(progress), 0.86F);
    }

    private static void currentWake(VertexConsumer out, Matrix4f matrix, Vec3 camera,
                                    SwordCutNetwork.CutEffect effect, float progress) {
        Vec3 bottom = effect.start();
        Vec3 top = effect.end();
        double height = Math.max(1.0, top.y - bottom.y);
        Vec3 previous = bottom;
        // Draws a 28-segment helix making two turns (4π) from bottom upward, at least 1 block
        // tall. Its radius bulges from 0.7 to 1.0 times width at mid-height, and it spins 2.5
        // turns over the effect's progress.
        for (int i = 1; i <= 28; i++) {
            double t = i / 28.0;
            double angle = t * Math.PI * 4.0 + progress * Math.PI * 5.0;
            double radius = effect.width() * (0.7 + 0.3 * Math.sin(Math.PI * t));
            Vec3 next = bottom.add(Math.cos(angle) * radius, height * t, Math.sin(angle) * radius);
            blade(out, matrix, camera, previous, next, 0.055F, effect.argb(), fade(progress), 0.72F);
            previous = next;
        }
    }

    private static void basin(VertexConsumer out, Matrix4f matrix, Vec3 camera,
                              SwordCutNetwork.CutEffect effect, float progress) {
        Vec3 center = effect.start();
        double radius = effect.width();
        float alpha = Math.min(1.0F, progress * 5.0F) * fade(progress * 0.72F);
        for (int layer = 0; layer < 3; layer++) {
            // The three layers sit at heights -0.4, 0.3 and 1.0 about start. Each arc covers
            // 1.55π, leaving a gap that turns with spin.
            double y = -0.4 + layer * 0.7;
            double spin = progress * Math.PI * 5.0 + layer * 0.9;
            arc(out, matrix, camera, center.add(0, y, 0), new Vec3(1, 0, 0), new Vec3(0, 0, 1), radius * (0.7 + layer * 0.14),
                    spin, spin + Math.PI * 1.55, 20, 0.075F, layer == 1 ? pale(effect.argb()) : effect.argb(), alpha, false);
        }
    }

    private static void heavenfall(VertexConsumer out, Matrix4f matrix, Vec3 camera,
                                   SwordCutNetwork.CutEffect effect, float progress) {
        // A cubic ease-out makes the descent fast at first and slow at the end: progress 0.5 gives
        // 0.875 of the way.
        double descent = 1.0 - Math.pow(1.0 - progress, 3.0);
        Vec3 tip = effect.start().lerp(effect.end(), descent);
        Vec3 right = new Vec3(effect.width(), 0, 0);
        blade(out, matrix, camera, tip.subtract(right), tip.add(right), Math.max(0.18F, effect.width() * 0.12F),
                effect.argb(), fade(progress), 1.0F);
        blade(out, matrix, camera, tip.add(0, effect.width() * 0.8, 0), tip.add(0, -effect.width() * 0.35, 0),
                Math.max(0.12F, effect.width() * 0.08F), pale(effect.argb()), fade(progress), 0.9F);
    }

    private static void deprivationField(VertexConsumer out, Matrix4f matrix, Vec3 camera,
                                         SwordCutNetwork.CutEffect effect, float progress) {
        Vec3 center = effect.start().add(effect.end()).scale(0.5);
        double radius = Math.max(1.0, effect.start().distanceTo(effect.end()) * 0.5);
        float alpha = 0.72F + 0.18F * (float) Math.sin(progress * Math.PI * 2.0);
        ring(out, matrix, camera, center, new Vec3(0, 1, 0), radius, 72, 0.11F, effect.argb(), alpha);
        ring(out, matrix, camera, center, new Vec3(1, 0, 0), radius, 64, 0.07F, pale(effect.argb()), alpha * 0.48F);
        ring(out, matrix, camera, center, new Vec3(0, 0, 1), radius, 64, 0.07F, effect.argb(), alpha * 0.48F);
        // Six spokes run from 18% of the radius out to the rim, turning slowly by 0.7 radians over
        // the effect's progress.
        for (int i = 0; i < 6; i++) {
            double angle = Math.PI * 2.0 * i / 6.0 + progress * 0.7;
            Vec3 edge = new Vec3(Math.cos(angle) * radius, 0.04, Math.sin(angle) * radius);
            blade(out, matrix, camera, center.add(edge.scale(0.18)), center.add(edge), 0.045F,
                    pale(effect.argb()), alpha, 0.62F);
        }
    }

    private static void deprivationCut(VertexConsumer out, Matrix4f matrix, Vec3 camera,
                                       SwordCutNetwork.CutEffect effect, float progress) {
        Vec3 center = effect.start().add(effect.end()).scale(0.5);
        Vec3 axis = effect.end().subtract(effect.start()).scale(0.5);
        // The three blades use opposite offsets at the two ends, so each runs from start shifted
        // one way to end shifted the other. All three cross at the centre in a fan, and the middle
        // one is paler.
        for (int i = -1; i <= 1; i++) {
            Vec3 offset = new Vec3(0, i * effect.width() * 0.55, 0);
            blade(out, matrix, camera, center.subtract(axis).add(offset), center.add(axis).subtract(offset),
                    effect.width() * 0.42F, i == 0 ? pale(effect.argb()) : effect.argb(), fade(progress), 0.92F);
        }
    }

    private static void ring(VertexConsumer out, Matrix4f matrix, Vec3 camera, Vec3 center,
                             Vec3 normal, double radius, int segments, float width, int color, float alpha) {
        Vec3 n = normalized(normal, new Vec3(0, 1, 0));
        // When the normal is nearly vertical, crossing with up would give almost nothing, so the x
        // axis is used as the in-plane direction instead.
        Vec3 u = normalized(Math.abs(n.y) > 0.8 ? new Vec3(1, 0, 0) : n.cross(new Vec3(0, 1, 0)), new Vec3(1, 0, 0));
        Vec3 v = normalized(n.cross(u), new Vec3(0, 0, 1));
        Vec3 previous = center.add(u.scale(radius));
        for (int i = 1; i <= segments; i++) {
            double angle = Math.PI * 2.0 * i / segments;
            Vec3 next = center.add(u.scale(Math.cos(angle) * radius)).add(v.scale(Math.sin(angle) * radius));
            blade(out, matrix, camera, previous, next, width, color, alpha, 1.0F);
            previous = next;
        }
    }

    /**
     * Steps the angle from from to to in equal parts in the plane spanned by u and v. With taper,
     * a segment's width follows sin(πt) but never drops below 18% of width, so the ends are thin
     * and the middle is full.
     */
    private static void arc(VertexConsumer out, Matrix4f matrix, Vec3 camera, Vec3 center,
                            Vec3 u, Vec3 v, double radius, double from, double to,
                            int segments, float width, int color, float alpha, boolean taper) {
        Vec3 previous = center.add(u.scale(Math.cos(from) * radius)).add(v.scale(Math.sin(from) * radius));
        for (int i = 1; i <= segments; i++) {
            double t = i / (double) segments;
            double angle = from + (to - from) * t;
            Vec3 next = center.add(u.scale(Math.cos(angle) * radius)).add(v.scale(Math.sin(angle) * radius));
            float segmentWidth = taper ? width * (float) Math.max(0.18, Math.sin(Math.PI * t)) : width;
            blade(out, matrix, camera, previous, next, segmentWidth, color, alpha, 1.0F);
            previous = next;
        }
    }

    /**
     * Works in camera-relative coordinates to match the pose matrix. The side vector is
     * perpendicular to both the segment and the line to the viewer, so the strip faces the camera.
     * It draws a coloured outer quad and a near-white core quad over it.
     */
    private static void blade(VertexConsumer out, Matrix4f matrix, Vec3 camera, Vec3 worldStart, Vec3 worldEnd,
                              float width, int color, float alphaScale, float coreScale) {
        Vec3 start = worldStart.subtract(camera);
        Vec3 end = worldEnd.subtract(camera);
        Vec3 axis = end.subtract(start);
        // A segment of near-zero length has no direction and is skipped.
        if (axis.lengthSqr() < 1.0E-7) return;
        Vec3 view = camera.subtract(worldStart.add(worldEnd).scale(0.5));
        Vec3 side = axis.cross(view);
        // Looking straight along the segment makes the first cross product vanish, so the world up
        // axis gives the side direction instead.
        if (side.lengthSqr() < 1.0E-7) side = axis.cross(new Vec3(0, 1, 0));
        side = normalized(side, new Vec3(1, 0, 0));
        // Alpha is the colour's top byte times alphaScale, clamped: 0xCC (204) at 0.5 gives 102.
        int alpha = Math.clamp((int) (((color >>> 24) & 0xFF) * alphaScale), 0, 255);
        int red = (color >>> 16) & 0xFF;
        int green = (color >>> 8) & 0xFF;
        int blue = color & 0xFF;
        quad(out, matrix, start, end, side.scale(width * 0.5), red, green, blue, alpha);
        // The core is 13% of width, scaled by coreScale, and 15% more opaque, capped at 255.
        quad(out, matrix, start, end, side.scale(width * 0.13 * coreScale), 232, 251, 255,
                Math.min(255, (int) (alpha * 1.15F)));
    }

    private static void quad(VertexConsumer out, Matrix4f matrix, Vec3 start, Vec3 end, Vec3 offset,
                             int red, int green, int blue, int alpha) {
        // The corners go round the quad in order, and alpha alternates 0, full, 0, full between
        // them, so the vertex colours are interpolated across the strip.
        vertex(out, matrix, start.subtract(offset), red, green, blue, 0);
        vertex(out, matrix, start.add(offset), red, green, blue, alpha);
        vertex(out, matrix, end.add(offset), red, green, blue, 0);
        vertex(out, matrix, end.subtract(offset), red, green, blue, alpha);
    }

    private static void vertex(VertexConsumer out, Matrix4f matrix, Vec3 point,
                               int red, int green, int blue, int alpha) {
        out.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z).setColor(red, green, blue, alpha);
    }

    /**
     * Vectors shorter than 1e-4 (squared length 1e-8) return the caller's fallback, so callers
     * always get a usable direction.
     */
    private static Vec3 normalized(Vec3 value, Vec3 fallback) {
        return value.lengthSqr() < 1.0E-8 ? fallback : value.normalize();
    }

    private static float fade(float progress) {
        // Falls off slowly at first: progress 0.5 gives about 0.78, and 1 gives 0.
        return (float) Math.clamp(1.0 - Math.pow(progress, 2.2), 0.0, 1.0);
    }

    /**
     * Lightens a colour by adding 72, 54 and 28 to red, green and blue, capped at 255, and keeps
     * alpha: red 0x20 (32) becomes 104.
     */
    private static int pale(int color) {
        int alpha = (color >>> 24) & 0xFF;
        int red = Math.min(255, ((color >>> 16) & 0xFF) + 72);
        int green = Math.min(255, ((color >>> 8) & 0xFF) + 54);
        int blue = Math.min(255, (color & 0xFF) + 28);
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    public static void clear() { ACTIVE.clear(); }

    /**
     * started gives the age used for progress, and updated gives the time from which lifetime
     * expiry is measured.
     */
    private record Effect(SwordCutNetwork.CutEffect payload, long started, long updated) {}
}
