/*
 * Holds the blocks lifted by the Gravity Boulder magic as one moving body that the server holds in
 * front of its owner, throws, and finally resolves. Each capture removes a world block and records
 * its offset from a fixed anchor, its state and its material profile; the counts, palette and cell
 * layout are pushed through synced data so clients can draw the formation. Each server tick runs
 * exactly one of these: restore captured blocks in batches, follow the owner's gaze while held, or
 * sweep every cell along the velocity to strike entities or terrain. Consuming discards the
 * captured blocks, while restoring and dropping return them to the world as blocks or items.
 */
package com.misaria.feature.gravity.entity;

import com.misaria.feature.gravity.GravityBoulderMath;
import com.misaria.feature.gravity.GravityBoulderVfx;
import com.misaria.feature.gravity.GravityMaterialProfile;
import com.misaria.feature.gravity.magic.GravityBoulderMagic;
import com.misaria.platform.config.WaterStyleConfig;
import com.misaria.registry.MisariaMagics;
import com.misaria.registry.MisariaTags;
import com.misaria.shared.relationship.MisariaAllyHelper;
import com.misaria.shared.terrain.ProgressiveTerrainOperations;
import com.misaria.shared.terrain.TerrainProtection;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** The temporary Gravity Boulder terrain-body, mass and kinetic carrier. */
public final class GravityBoulderEntity extends Entity implements GravityMassVisual {
    /**
     * Eight synced block-state ids give clients a small sample of the boulder's materials; slots
     * never written keep the stone default.
     */
    private static final int PALETTE_SIZE = 8;
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(GravityBoulderEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> MASS = SynchedEntityData.defineId(GravityBoulderEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> LAUNCHED = SynchedEntityData.defineId(GravityBoulderEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * The owner UUID is synced as its two 64-bit halves, which ownerId() joins again.
     */
    private static final EntityDataAccessor<Long> OWNER_MOST = SynchedEntityData.defineId(GravityBoulderEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> OWNER_LEAST = SynchedEntityData.defineId(GravityBoulderEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> SESSION_NONCE = SynchedEntityData.defineId(GravityBoulderEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<CompoundTag> LAYOUT = SynchedEntityData.defineId(GravityBoulderEntity.class, EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<Integer> P0 = paletteAccessor();
    private static final EntityDataAccessor<Integer> P1 = paletteAccessor();
    private static final EntityDataAccessor<Integer> P2 = paletteAccessor();
    private static final EntityDataAccessor<Integer> P3 = paletteAccessor();
    private static final EntityDataAccessor<Integer> P4 = paletteAccessor();
    private static final EntityDataAccessor<Integer> P5 = paletteAccessor();
    private static final EntityDataAccessor<Integer> P6 = paletteAccessor();
    private static final EntityDataAccessor<Integer> P7 = paletteAccessor();
    private static final EntityDataAccessor<Integer>[] PALETTE = new EntityDataAccessor[]{P0, P1, P2, P3, P4, P5, P6, P7};
    /**
     * Kept in capture order, so restoration and the synced layout follow the same order; removed
     * entries are gone for good.
     */
    private final List<CapturedBlock> captured = new ArrayList<>();
    /**
     * Last layout tag decoded by visualCells(), compared against the synced tag to skip decoding
     * when nothing changed.
     */
    private CompoundTag cachedLayout = new CompoundTag();
    private List<VisualCell> cachedVisualCells = List.of();
    /**
     * Running sums over captured blocks; the material ones are divided by the captured count in
     * materialAverage() to get per-block factors.
     */
    private double totalHardness;
    private double totalMaterialImpact;
    private double totalPenetration;
    private double totalRetention;
    private double totalFragmentation;
    /**
     * Consecutive server ticks without a live owner; reset to zero whenever the owner is found
     * alive.
     */
    private int orphanTicks;
    /**
     * Only clamped and persisted here, for callers that track capture progress.
     */
    private int captureCursor;
    private boolean restoring;
    private int restoreTicks;
    /**
     * Tick at which launch() ran; -1 means never launched, and tick() then counts flight time from
     * tickCount instead.
     */
    private int launchedAtTick = -1;
    /**
     * Fixed reference point for all cell offsets, so a block at anchor plus (2, 0, -1) gets offset
     * (2, 0, -1).
     */
    private BlockPos captureAnchor = BlockPos.ZERO;

    public GravityBoulderEntity(EntityType<? extends GravityBoulderEntity> type, Level level) {
        super(type, level);
        // Motion is set directly by tick(), so vanilla physics and gravity are switched off.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    private static EntityDataAccessor<Integer> paletteAccessor() {
        return SynchedEntityData.defineId(GravityBoulderEntity.class, EntityDataSerializers.INT);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(RADIUS, 1.25f);
        builder.define(MASS, 0);
        builder.define(LAUNCHED, false);
        builder.define(OWNER_MOST, 0L);
        builder.define(OWNER_LEAST, 0L);
        builder.define(SESSION_NONCE, 0L);
        builder.define(LAYOUT, new CompoundTag());
        // Every palette slot starts as stone, so palette() includes stone until all eight slots
        // have been overwritten.
        for (EntityDataAccessor<Integer> accessor : PALETTE) builder.define(accessor, Block.getId(Blocks.STONE.defaultBlockState()));
    }

    /**
     * Must run before capture(), since offsets are measured from the anchor set here; a null
     * anchor falls back to the world origin.
     */
    public void initialize(UUID owner, long nonce, float radius, BlockPos anchor) {
        this.entityData.set(OWNER_MOST, owner.getMostSignificantBits());
        this.entityData.set(OWNER_LEAST, owner.getLeastSignificantBits());
        this.entityData.set(SESSION_NONCE, nonce);
        // Radius is clamped to at least 0.5, and refreshDimensions() resizes the hitbox because
        // getDimensions() reads it.
        this.entityData.set(RADIUS, Math.max(0.5f, radius));
        this.captureAnchor = anchor == null ? BlockPos.ZERO : anchor.immutable();
        this.refreshDimensions();
    }

    public UUID ownerId() { return new UUID(this.entityData.get(OWNER_MOST), this.entityData.get(OWNER_LEAST)); }
    public long sessionNonce() { return this.entityData.get(SESSION_NONCE); }
    public float radius() { return this.entityData.get(RADIUS); }
    public int mass() { return this.entityData.get(MASS); }
    public boolean launched() { return this.entityData.get(LAUNCHED); }
    public BlockPos captureAnchor() { return this.captureAnchor; }
    public int captureCursor() { return this.captureCursor; }

    public void captureCursor(int cursor) { this.captureCursor = Math.max(0, cursor); }

    /**
     * Returns the distinct states in slot order, so duplicates collapse and the list can be
     * shorter than eight.
     */
    public List<BlockState> palette() {
        List<BlockState> result = new ArrayList<>();
        for (EntityDataAccessor<Integer> accessor : PALETTE) {
            BlockState state = Block.stateById(this.entityData.get(accessor));
            if (!result.contains(state)) result.add(state);
        }
        return result;
    }

    @Override public float visualRadius() { return this.radius(); }
    @Override public List<BlockState> visualPalette() { return this.palette(); }

    /** Removes a block from the world and adds it to the boulder; returns whether it was captured. */
    public boolean capture(ServerLevel level, BlockPos pos, BlockState state) {
        // The owner and its Gravity Boulder skill may be absent; both are passed on as null in
        // that case.
        LivingEntity actor = level.getEntity(this.ownerId()) instanceof LivingEntity living ? living : null;
        ManasSkillInstance skill = actor == null ? null : SkillAPI.getSkillsFrom(actor).getSkill(MisariaMagics.GRAVITY_BOULDER.get()).orElse(null);
        // Air, block entities and anything holding fluid are refused before any world change.
        if (state.isAir() || state.hasBlockEntity() || !state.getFluidState().isEmpty()) return false;
        float hardness = state.getDestroySpeed(level, pos);
        // Negative hardness marks unbreakable blocks.
        if (hardness < 0.0f) return false;
        // The block is recorded only after the world replacement succeeds, so a refused
        // replacement leaves no phantom cell.
        if (!ProgressiveTerrainOperations.replace(level, pos, null, skill, actor)) return false;
        Vec3 offset = Vec3.atCenterOf(pos).subtract(Vec3.atCenterOf(this.captureAnchor));
        captured.add(new CapturedBlock(pos.immutable(), state, offset, Vec3.atCenterOf(pos), this.tickCount));
        totalHardness += Math.max(0.0f, hardness);
        addMaterial(GravityMaterialProfile.of(state));
        this.entityData.set(MASS, captured.size());
        // The first seven captures fill slots 0 to 6 one by one, and every later capture
        // overwrites slot 7; the tenth capture, for example, writes index 7.
        int index = Math.min(PALETTE_SIZE - 1, Math.max(0, captured.size() - 1));
        this.entityData.set(PALETTE[index], Block.getId(state));
        return true;
    }

    /**
     * Encodes every captured cell as a tag, with the offset narrowed to floats, for visualCells()
     * to decode on the receiving side.
     */
    public void syncVisualLayout() {
        CompoundTag root = new CompoundTag();
        ListTag cells = new ListTag();
        for (CapturedBlock block : captured) {
            CompoundTag cell = new CompoundTag();
            cell.putFloat("x", (float) block.offset().x);
            cell.putFloat("y", (float) block.offset().y);
            cell.putFloat("z", (float) block.offset().z);
            cell.putInt("state", Block.getId(block.state()));
            cell.putDouble("source_x", block.sourceWorld().x);
            cell.putDouble("source_y", block.sourceWorld().y);
            cell.putDouble("source_z", block.sourceWorld().z);
            cell.putLong("captured_at", block.capturedAt());
            cells.add(cell);
        }
        root.put("cells", cells);
        // Forced so clients receive the layout even if it compares equal.
        this.entityData.set(LAYOUT, root, true);
    }

    /**
     * Decodes the synced layout only when it differs from the last decoded tag; otherwise the
     * cached immutable list is returned.
     */
    @Override public List<VisualCell> visualCells() {
        CompoundTag root = this.entityData.get(LAYOUT);
        if (root.equals(this.cachedLayout)) return this.cachedVisualCells;
        ListTag cells = root.getList("cells", Tag.TAG_COMPOUND);
        List<VisualCell> result = new ArrayList<>(cells.size());
        for (int i = 0; i < cells.size(); i++) {
            CompoundTag cell = cells.getCompound(i);
            result.add(new VisualCell(new Vec3(cell.getFloat("x"), cell.getFloat("y"), cell.getFloat("z")),
                    Block.stateById(cell.getInt("state")),
                    new Vec3(cell.getDouble("source_x"), cell.getDouble("source_y"), cell.getDouble("source_z")),
                    cell.getLong("captured_at")));
        }
        // A copy is cached so later changes to the synced tag cannot alter the cached comparison
        // value.
        this.cachedLayout = root.copy();
        this.cachedVisualCells = List.copyOf(result);
        return this.cachedVisualCells;
    }

    /**
     * The launch tick is recorded so tick() can end flight after 400 ticks.
     */
    public void launch(Vec3 motion) {
        this.entityData.set(LAUNCHED, true);
        this.launchedAtTick = this.tickCount;
        this.setDeltaMovement(motion);
        // Send the new velocity to clients right away.
        this.hurtMarked = true;
    }

    /** Starts putting captured blocks back in batches; the entity discards itself once all are handled. */
    public void restoreAndDiscard() {
        // Only sets flags; tick() sees restoring first and calls restoreBatch() until the list is
        // empty, which is what discards the entity.
        this.restoring = true;
        this.entityData.set(LAUNCHED, false);
        // Stop moving while restoring.
        this.setDeltaMovement(Vec3.ZERO);
        this.hurtMarked = true;
    }

    /** Releases captured blocks as falling blocks, or drops them as items, rather than deleting them. */
    public void dropAtHeldAndDiscard() {
        if (this.level() instanceof ServerLevel level) {
            // Each cell aims at its current world position, the boulder position plus its offset,
            // and is placed into the first air cell from there up to four blocks higher.
            for (CapturedBlock block : captured) {
                BlockPos target = BlockPos.containing(this.position().add(block.offset()));
                // Search a few blocks upward for an air cell to place the block in;
                // without one, or where placement is not allowed, drop it as an item.
                BlockPos placement = null;
                for (int y = 0; y <= 4; y++) {
                    BlockPos candidate = target.above(y);
                    if (level.getBlockState(candidate).isAir()) { placement = candidate; break; }
                }
                if (placement == null) {
                    Block.popResource(level, BlockPos.containing(this.position()), new ItemStack(block.state().getBlock()));
                    continue;
                }
                // The owner and skill are looked up again for every block so protection is checked
                // against the current owner state.
                LivingEntity actor = level.getEntity(this.ownerId()) instanceof LivingEntity living ? living : null;
                ManasSkillInstance skill = actor == null ? null : SkillAPI.getSkillsFrom(actor).getSkill(MisariaMagics.GRAVITY_BOULDER.get()).orElse(null);
                if (!TerrainProtection.allows(level, placement, block.state(), skill, actor)) {
                    Block.popResource(level, BlockPos.containing(this.position()), new ItemStack(block.state().getBlock()));
                    continue;
                }
                FallingBlockEntity falling = FallingBlockEntity.fall(level, placement, block.state());
                falling.getPersistentData().putUUID("MisariaTerrainOwner", this.ownerId());
                // The falling block drifts away from the anchor along its offset with a small
                // upward push; offset (2, 0, -1) gives velocity (0.024, 0.04, -0.012).
                falling.setDeltaMovement(block.offset().scale(0.012).add(0, 0.04, 0));
            }
            captured.clear();
            this.entityData.set(MASS, 0);
            // An empty layout is synced before discarding so clients stop drawing the cells.
            this.syncVisualLayout();
            this.discard();
        } else {
            // Clients only discard; block release happens on the server.
            this.discard();
        }
    }

    /** Discards the boulder together with its captured blocks. */
    public void consumeAndDiscard() {
        // Unlike the restore and drop paths, the captured blocks are not returned to the world.
        captured.clear();
        this.entityData.set(MASS, 0);
        this.discard();
    }

    @Override
    public void tick() {
        super.tick();
        // All behaviour below is server-side; clients only receive synced data.
        if (!(this.level() instanceof ServerLevel level)) return;
        if (this.restoring) {
            restoreBatch(level);
            return;
        }
        // A missing, non-living or dead owner counts as orphaned; restoration starts on the 101st
        // such tick in a row.
        if (!(level.getEntity(this.ownerId()) instanceof LivingEntity owner) || !owner.isAlive()) {
            // Wait a while for the owner to reappear before restoring.
            if (++this.orphanTicks > 100) this.restoreAndDiscard();
            return;
        }
        this.orphanTicks = 0;
        if (!this.launched()) {
            // Returning false means the magic no longer keeps this boulder, so its blocks are put
            // back.
            if (!GravityBoulderMagic.recoverActive(this)) {
                this.restoreAndDiscard();
                return;
            }
            // Held distance along the look direction is at least 4.5 blocks and grows with size:
            // radius 1.25 gives 4.5, radius 3 gives 5.25.
            Vec3 held = owner.getEyePosition().add(owner.getLookAngle().normalize().scale(Math.max(4.5, this.radius() + 2.25)));
            this.setPos(held);
            this.setDeltaMovement(Vec3.ZERO);
            GravityBoulderVfx.held(level, held, this.radius(), this.mass(), this.tickCount);
            return;
        }

        Vec3 start = this.position();
        Vec3 velocity = this.getDeltaMovement();
        Vec3 end = start.add(velocity);
        GravityBoulderVfx.trail(level, start, velocity, this.radius(), this.tickCount);
        // Block collisions are found first so that an entity only counts when its contact comes
        // earlier along the path.
        BlockCollision blockHit = sweptBlockHit(level, owner, start, end);
        BlockHitResult block = blockHit.hit();
        // The search box covers the hitbox at both ends of this tick's move, widened by 0.25, to
        // find entities the sweep may reach.
        AABB sweep = this.getBoundingBox().minmax(this.getBoundingBox().move(velocity)).inflate(0.25);
        LivingEntity victim = null;
        Vec3 entityHit = null;
        // Starts at the block hit's squared travel distance, which is Double.MAX_VALUE when no
        // block was hit, so any entity contact then wins.
        double entityDistance = blockHit.distanceSquared();
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, sweep,
                target -> target.isAlive() && target != owner && !MisariaAllyHelper.isProtected(owner, target))) {
            Vec3 contact = formationEntry(candidate.getBoundingBox(), start, end);
            // Any captured cell reaching the target counts as contact.
            if (contact == null || start.distanceToSqr(contact) >= entityDistance) continue;
            entityDistance = start.distanceToSqr(contact);
            victim = candidate;
            entityHit = contact;
        }
        if (victim != null) {
            GravityBoulderVfx.impact(level, entityHit == null ? victim.position() : entityHit, this.radius(), this.palette());
            double speed = velocity.length();
            double hardness = GravityBoulderMath.averageHardness(this.totalHardness, captured.size());
            // Damage combines mass, speed this tick, mean captured hardness, the two configured
            // factors and the per-block impact factor, which falls back to 1.0.
            float damage = GravityBoulderMath.entityImpactDamage(this.mass(), speed, hardness,
                    WaterStyleConfig.VALUES.boulder.damagePerBlock.get(), WaterStyleConfig.VALUES.boulder.hardnessDamage.get(),
                    materialAverage(totalMaterialImpact, 1.0));
            DamageSource source = TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.GRAVITY_EXPLODE, owner);
            ManasSkillInstance skill = SkillAPI.getSkillsFrom(owner).getSkill(MisariaMagics.GRAVITY_BOULDER.get()).orElse(null);
            // The skill is attached to the damage source, with mode 0, only when the source
            // supports it and the owner still has the skill.
            if (source instanceof TensuraDamageSource tensura && skill != null) {
                tensura.tensura$setAbilityInstance(skill);
                tensura.tensura$setAbilityMode(0);
            }
            // Clearing invulnerability frames lets the hit land even if the victim was just hurt.
            victim.invulnerableTime = 0;
            victim.hurt(source, damage);
            // When the boulder continues, it is moved just past the contact point and keeps its
            // velocity for the next tick.
            if (!GravityBoulderMath.continuesAfterEntityImpact(victim.isAlive())) this.consumeAndDiscard();
            else this.setPos(entityHit.add(velocity.normalize().scale(0.01)));
            return;
        }
        if (block.getType() == HitResult.Type.BLOCK) {
            GravityBoulderVfx.impact(level, block.getLocation(), this.radius(), this.palette());
            BlockPos hit = block.getBlockPos();
            double hardness = GravityBoulderMath.averageHardness(this.totalHardness, captured.size());
            ManasSkillInstance skill = SkillAPI.getSkillsFrom(owner).getSkill(MisariaMagics.GRAVITY_BOULDER.get()).orElse(null);
            // Grief needs the owner's skill and a pre-grief event result that is not false, and
            // the game rule is checked next; the post event fires only when at least one block
            // broke.
            boolean allowed = skill != null && !TensuraSkillEvents.SKILL_GRIEF_PRE.invoker().grief(skill, level, owner, hit.getX(), hit.getY(), hit.getZ()).isFalse();
            // Breaking strength is the mean captured hardness scaled by the per-block penetration
            // factor.
            if (TensuraGameRules.canSkillGrief(level) && allowed && damageTerrain(level, hit, hardness * materialAverage(totalPenetration, 1.0)) > 0) {
                TensuraSkillEvents.SKILL_GRIEF_POS.invoker().grief(skill, level, owner, hit.getX(), hit.getY(), hit.getZ());
            }
            // A block impact always ends the boulder, whether or not terrain broke.
            this.consumeAndDiscard();
            return;
        }
        this.setPos(end);
        // Retention defaults to 0.995 when the boulder has no usable totals.
        double magnitude = materialAverage(totalRetention, 0.995);
        // Horizontal speed is shaped by flightVelocity while its sign is kept; vertical speed
        // loses 0.055, is clamped at -3.5, then scaled, so vy 0 with retention 0.995 becomes
        // -0.054725.
        Vec3 after = new Vec3(GravityBoulderMath.flightVelocity(Math.abs(velocity.x), magnitude) * Math.signum(velocity.x),
                Math.max(-3.5, velocity.y - 0.055) * magnitude,
                GravityBoulderMath.flightVelocity(Math.abs(velocity.z), magnitude) * Math.signum(velocity.z));
        this.setDeltaMovement(after);
        int flightTicks = this.launchedAtTick < 0 ? this.tickCount : this.tickCount - this.launchedAtTick;
        // 0.0025 is 0.05 squared, so the boulder ends once speed drops below 0.05 blocks per tick
        // on a tick that did not start rising, or after 400 ticks of flight.
        if (flightTicks > 400 || (velocity.y <= 0.0 && after.lengthSqr() < 0.0025)) this.consumeAndDiscard();
    }

    /**
     * Breaks blocks inside a sphere around the impact, nearest first, up to a cap, and returns how
     * many broke.
     */
    private int damageTerrain(ServerLevel level, BlockPos center, double hardness) {
        LivingEntity actor = level.getEntity(this.ownerId()) instanceof LivingEntity living ? living : null;
        ManasSkillInstance skill = actor == null ? null : SkillAPI.getSkillsFrom(actor).getSkill(MisariaMagics.GRAVITY_BOULDER.get()).orElse(null);
        // Scan cube half-size is the rounded-up radius limited to 1 through 5.
        int radius = Math.max(1, Math.min(5, (int) Math.ceil(this.radius())));
        // Cap is the larger of 4 and mass / 3, scaled by the per-block fragmentation factor and
        // limited to 1 through 96; mass 30 with factor 1.2 gives 12.
        int maximum = Math.max(1, Math.min(96, (int) Math.ceil(Math.max(4.0, this.mass() / 3.0) * materialAverage(totalFragmentation, 1.0))));
        List<BlockPos> candidates = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-radius, -radius, -radius), center.offset(radius, radius, radius))) {
            // The extra 1.0 widens the sphere slightly: radius 1.25 gives a limit of 2.5625,
            // keeping face and edge neighbours (squared distance 1 and 2) but not corners (3).
            if (pos.distSqr(center) <= (this.radius() * this.radius()) + 1.0) candidates.add(pos.immutable());
        }
        // Break the blocks nearest to the impact first.
        candidates.sort(Comparator.comparingDouble(pos -> pos.distSqr(center)));
        int broken = 0;
        for (BlockPos pos : candidates) {
            if (broken >= maximum) break;
            BlockState state = level.getBlockState(pos);
            float resistance = state.getDestroySpeed(level, pos);
            // Cheaper checks come first so the world is only modified when the block is breakable,
            // not excluded by tag and allowed to change.
            if (!state.isAir() && GravityBoulderMath.canBreakBlock(hardness, resistance)
                    && !state.is(MisariaTags.PLANETARY_DEVASTATION_EXCLUDED_BLOCKS)
                    && ProgressiveTerrainOperations.mayModify(level, pos, state)
                    && ProgressiveTerrainOperations.replace(level, pos, null, skill, actor)) {
                broken++;
            }
        }
        return broken;
    }

    /**
     * Handles at most 32 list entries per tick; unloaded positions use up that budget but stay in
     * the list for a later tick.
     */
    private void restoreBatch(ServerLevel level) {
        this.restoreTicks++;
        int remaining = 32;
        for (var iterator = captured.iterator(); iterator.hasNext() && remaining-- > 0;) {
            CapturedBlock block = iterator.next();
            if (!level.isLoaded(block.position())) continue;
            BlockState current = level.getBlockState(block.position());
            // When the original block cannot go back, the entry waits, and from the 600th
            // restoring tick on it is dropped as an item instead.
            if (!GravityBoulderMath.restoreOriginalBlock(true, current.isAir())) {
                // After 600 ticks, blocks that still cannot go back are dropped as items.
                if (this.restoreTicks >= 600) {
                    Block.popResource(level, block.position(), new ItemStack(block.state().getBlock()));
                    iterator.remove();
                }
                continue;
            }
            // The owner may be gone by now, so restoration runs with a null actor and skill in
            // that case.
            LivingEntity owner = level.getEntity(this.ownerId()) instanceof LivingEntity living ? living : null;
            ManasSkillInstance skill = owner == null ? null : SkillAPI.getSkillsFrom(owner).getSkill(MisariaMagics.GRAVITY_BOULDER.get()).orElse(null);
            if (TerrainProtection.restore(level, block.position(), block.state(), skill, owner)) {
                iterator.remove();
                continue;
            }
            // A failed restore is retried on later ticks until the same 600-tick limit turns it
            // into an item drop.
            if (this.restoreTicks >= 600) {
                Block.popResource(level, block.position(), new ItemStack(block.state().getBlock()));
                iterator.remove();
            }
        }
        // Mass follows the shrinking list; the layout is resent only every fifth tick to limit
        // sync traffic.
        this.entityData.set(MASS, captured.size());
        if (captured.isEmpty()) this.discard();
        else if (this.tickCount % 5 == 0) this.syncVisualLayout();
    }

    /**
     * Ray-traces each cell from its start to its end position and keeps the hit closest to that
     * cell's start, so the result is the first block any cell reaches.
     */
    private BlockCollision sweptBlockHit(ServerLevel level, LivingEntity owner, Vec3 start, Vec3 end) {
        BlockHitResult nearest = null;
        double distance = Double.MAX_VALUE;
        for (CapturedBlock block : captured) {
            Vec3 offset = block.offset();
            // Collision shapes only, with fluids ignored, and the owner as the context entity.
            BlockHitResult sub = level.clip(new ClipContext(start.add(offset), end.add(offset), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            if (sub.getType() != HitResult.Type.BLOCK) continue;
            double cellDistance = start.add(offset).distanceToSqr(sub.getLocation());
            if (cellDistance < distance) {
                nearest = sub;
                distance = cellDistance;
            }
        }
        // With no hit, a miss at the end point is returned together with Double.MAX_VALUE as the
        // distance.
        return new BlockCollision(nearest == null ? BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end)) : nearest, distance);
    }

    /** Returns the boulder anchor at the earliest occupied-cell contact. */
    private Vec3 formationEntry(AABB target, Vec3 start, Vec3 end) {
        Vec3 result = null;
        double distance = Double.MAX_VALUE;
        for (CapturedBlock block : captured) {
            Vec3 offset = block.offset();
            Vec3 cellStart = start.add(offset);
            Vec3 cellEnd = end.add(offset);
            // Widening the target by half a block lets a cell centre path stand in for the whole
            // unit cube of that cell.
            AABB cell = target.inflate(0.5);
            // A cell already inside the widened box touches at its start; otherwise the clip along
            // the cell's path gives the entry point.
            Vec3 contact = cell.contains(cellStart) ? cellStart : cell.clip(cellStart, cellEnd).orElse(null);
            if (contact == null) continue;
            // The contact is shifted back by the offset so the result is where the anchor is when
            // that cell touches.
            Vec3 anchor = contact.subtract(offset);
            double candidate = start.distanceToSqr(anchor);
            if (candidate < distance) {
                distance = candidate;
                result = anchor;
            }
        }
        return result;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // Hitbox is a cube of twice the radius, at least one block wide: radius 1.25 gives 2.5.
        float diameter = Math.max(1.0f, this.radius() * 2.0f);
        return EntityDimensions.scalable(diameter, diameter);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Clients rebuild the hitbox when a new radius arrives, matching what initialize() does on
        // the server.
        if (RADIUS.equals(key)) this.refreshDimensions();
    }

    /**
     * Pickable and not pushable, so it can be targeted but other entities do not shove it.
     */
    @Override public boolean isPickable() { return true; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean shouldBeSaved() { return true; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("radius", this.radius());
        tag.putBoolean("launched", this.launched());
        tag.putLong("session_nonce", this.sessionNonce());
        tag.putUUID("owner", this.ownerId());
        tag.putDouble("hardness", totalHardness);
        tag.putDouble("material_impact", totalMaterialImpact);
        tag.putDouble("material_penetration", totalPenetration);
        tag.putDouble("material_retention", totalRetention);
        tag.putDouble("material_fragmentation", totalFragmentation);
        tag.putLong("capture_anchor", this.captureAnchor.asLong());
        tag.putInt("capture_cursor", this.captureCursor);
        tag.putBoolean("restoring", this.restoring);
        tag.putInt("restore_ticks", this.restoreTicks);
        tag.putInt("launched_at_tick", this.launchedAtTick);
        // Motion is stored explicitly so a launched boulder resumes its flight after loading.
        tag.putDouble("motion_x", this.getDeltaMovement().x);
        tag.putDouble("motion_y", this.getDeltaMovement().y);
        tag.putDouble("motion_z", this.getDeltaMovement().z);
        ListTag blocks = new ListTag();
        for (CapturedBlock block : captured) {
            CompoundTag stored = new CompoundTag();
            stored.putLong("pos", block.position().asLong());
            stored.putInt("state", Block.getId(block.state()));
            stored.putFloat("offset_x", (float) block.offset().x);
            stored.putFloat("offset_y", (float) block.offset().y);
            stored.putFloat("offset_z", (float) block.offset().z);
            stored.putDouble("source_x", block.sourceWorld().x);
            stored.putDouble("source_y", block.sourceWorld().y);
            stored.putDouble("source_z", block.sourceWorld().z);
            stored.putLong("captured_at", block.capturedAt());
            blocks.add(stored);
        }
        tag.put("captured", blocks);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        BlockPos anchor = tag.contains("capture_anchor") ? BlockPos.of(tag.getLong("capture_anchor")) : BlockPos.ZERO;
        // initialize() runs only when an owner was saved, which also clamps the radius and resizes
        // the hitbox.
        if (tag.hasUUID("owner")) this.initialize(tag.getUUID("owner"), tag.getLong("session_nonce"), tag.getFloat("radius"), anchor);
        this.entityData.set(LAUNCHED, tag.getBoolean("launched"));
        this.entityData.set(SESSION_NONCE, tag.getLong("session_nonce"));
        totalHardness = tag.getDouble("hardness");
        totalMaterialImpact = tag.getDouble("material_impact");
        totalPenetration = tag.getDouble("material_penetration");
        totalRetention = tag.getDouble("material_retention");
        totalFragmentation = tag.getDouble("material_fragmentation");
        captureCursor = Math.max(0, tag.getInt("capture_cursor"));
        restoring = tag.getBoolean("restoring");
        restoreTicks = Math.max(0, tag.getInt("restore_ticks"));
        // Saves lacking a launch tick restart flight counting now if launched, or mark the boulder
        // as never launched.
        launchedAtTick = tag.contains("launched_at_tick") ? tag.getInt("launched_at_tick") : tag.getBoolean("launched") ? this.tickCount : -1;
        captured.clear();
        ListTag blocks = tag.getList("captured", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag stored = blocks.getCompound(i);
            BlockPos pos = BlockPos.of(stored.getLong("pos"));
            // Saves lacking stored offsets recompute them from the block position and the anchor
            // read above, so the anchor must be loaded first.
            Vec3 offset = stored.contains("offset_x", Tag.TAG_FLOAT)
                    ? new Vec3(stored.getFloat("offset_x"), stored.getFloat("offset_y"), stored.getFloat("offset_z"))
                    : Vec3.atCenterOf(pos).subtract(Vec3.atCenterOf(this.captureAnchor));
            Vec3 source = stored.contains("source_x")
                    ? new Vec3(stored.getDouble("source_x"), stored.getDouble("source_y"), stored.getDouble("source_z"))
                    : Vec3.atCenterOf(pos);
            // A missing capture time is recorded as Long.MIN_VALUE.
            long capturedAt = stored.contains("captured_at") ? stored.getLong("captured_at") : Long.MIN_VALUE;
            captured.add(new CapturedBlock(pos, Block.stateById(stored.getInt("state")), offset, source, capturedAt));
        }
        // Saves without material totals rebuild them from the captured blocks.
        if (!captured.isEmpty() && !tag.contains("material_impact")) {
            // Only the four material totals are rebuilt; hardness keeps the value read from the
            // tag.
            for (CapturedBlock block : captured) addMaterial(GravityMaterialProfile.of(block.state()));
        }
        this.entityData.set(MASS, captured.size());
        // Mass and layout are pushed again because the captured list was rebuilt from the tag.
        this.syncVisualLayout();
        this.setDeltaMovement(tag.getDouble("motion_x"), tag.getDouble("motion_y"), tag.getDouble("motion_z"));
    }

    /**
     * Adds one block's profile to the totals; callers add once per captured block so
     * materialAverage() can divide by the count.
     */
    private void addMaterial(GravityMaterialProfile material) {
        totalMaterialImpact += material.impact();
        totalPenetration += material.penetration();
        totalRetention += material.retention();
        totalFragmentation += material.fragmentation();
    }

    /** Per-block average of a material total, or the fallback when there is nothing usable to average. */
    private double materialAverage(double total, double fallback) {
        // Returns the fallback for an empty boulder or a total that is zero, negative or not
        // finite; a retention total of 4.0 over five blocks gives 0.8.
        return captured.isEmpty() || !Double.isFinite(total) || total <= 0.0 ? fallback : total / captured.size();
    }

    /**
     * Original position and state for restoration, offset from the anchor, source block centre,
     * and the entity tick when captured.
     */
    private record CapturedBlock(BlockPos position, BlockState state, Vec3 offset, Vec3 sourceWorld, long capturedAt) {}
    /**
     * Pairs the nearest block hit with its squared travel distance for comparison against entity
     * contacts.
     */
    private record BlockCollision(BlockHitResult hit, double distanceSquared) {}
}
