// Stand-in for the game's LivingEntity: an entity with health, attributes, effects, equipment and combat state.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    protected boolean dead;
    protected float lastHurt;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private DamageSource lastDamageSource;
    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemRemaining;
    private float speed;
    protected int noActionTime;

    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public float yBodyRot, yBodyRotO;
    public float yHeadRot, yHeadRotO;
    public boolean swinging;
    public InteractionHand swingingArm;
    public int swingTime;
    public float attackAnim;
    public float xxa, yya, zza;
    protected boolean jumping;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(supplierFor(type));
        this.health = getMaxHealth();
        this.yHeadRot = getYRot();
    }

    private static AttributeSupplier supplierFor(EntityType<? extends LivingEntity> type) {
        return type == null ? createLivingAttributes().build() : DefaultAttributes.getSupplier(type);
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.MAX_ABSORPTION)
                .add(Attributes.STEP_HEIGHT).add(Attributes.SCALE).add(Attributes.GRAVITY)
                .add(Attributes.SAFE_FALL_DISTANCE).add(Attributes.FALL_DAMAGE_MULTIPLIER).add(Attributes.JUMP_STRENGTH);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    // Attributes

    public AttributeMap getAttributes() { return attributes; }
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }
    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes.getBaseValue(attribute); }
    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }
    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }
    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }
    public int getNoActionTime() { return noActionTime; }
    public void setNoActionTime(int noActionTime) { this.noActionTime = noActionTime; }

    @Override public EntityDimensions getDimensions(Pose pose) { return super.getDimensions(pose).scale(getScale()); }

    // Health

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(getMaxHealth(), health)); }
    public final float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) {
        LivingHealEvent event = NeoForge.EVENT_BUS.post(new LivingHealEvent(this, amount));
        amount = event.isCanceled() ? 0.0F : event.getAmount();
        if (amount <= 0.0F) return;
        float current = getHealth();
        if (current > 0.0F) setHealth(current + amount);
    }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }
    public float getAbsorptionAmount() { return absorptionAmount; }
    public void setAbsorptionAmount(float amount) { this.absorptionAmount = Math.max(0.0F, Math.min(amount, getMaxAbsorption())); }
    public float getMaxAbsorption() { return (float) getAttributeValue(Attributes.MAX_ABSORPTION); }
    public boolean isInvertedHealAndHarm() { return false; }

    // Damage

    /** Plain damage: invulnerability frames, absorption then health, hurt timers, attacker memory and death. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Less than the game's hurt: no shield blocking, knockback, hurt sound, totem check or
        // damage broadcast, and the cooldown check below ignores the tag that lets some damage
        // bypass it.
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        if (amount < 0.0F) amount = 0.0F;
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) return false;
        amount = Math.max(0.0F, incoming.getAmount());
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) {
            setLastHurtByMob(living);
            living.setLastHurtMob(this);
        }
        lastDamageSource = source;
        if (isDeadOrDying()) die(source);
        return true;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        // No armor or enchantment reduction is applied, unlike the game: only absorption comes off
        // before LivingDamageEvent.Pre sees the rest.
        float absorbed = Math.min(getAbsorptionAmount(), amount);
        setAbsorptionAmount(getAbsorptionAmount() - absorbed);
        float rest = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, amount - absorbed)).getNewDamage();
        if (rest != 0.0F) setHealth(getHealth() - rest);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount, rest));
    }

    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        // The game also awards kill score, sets the dying pose and broadcasts the death; this stub
        // only marks the entity dead and drops loot.
        if (isRemoved() || dead) return;
        dead = true;
        lastDamageSource = source;
        if (level() instanceof ServerLevel server) dropAllDeathLoot(server, source);
    }

    /** Death drops: equipment (inventory for players) and experience, collected and offered to LivingDropsEvent. */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        // The game takes recently-hit from a player-hit timer and also drops loot tables under the
        // mob loot game rule; here no loot table is used.
        boolean recentlyHit = getLastHurtByMob() instanceof Player;
        captureDrops(new ArrayList<>());
        dropEquipment();
        dropExperience(level, source.getEntity());
        Collection<ItemEntity> drops = captureDrops(null);
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, recentlyHit)).isCanceled()) drops.forEach(level::addFreshEntity);
    }

    protected void dropEquipment() {
        // The game's LivingEntity drops nothing here and leaves this to subclasses; this stub
        // drops and clears every non-empty slot.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (!stack.isEmpty()) { spawnAtLocation(stack); setItemSlot(slot, ItemStack.EMPTY); }
        }
    }

    protected void dropExperience(ServerLevel level, Entity killer) {
        // No game rule or player-hit timer is checked, unlike the game; a player as last attacker
        // or killer is enough.
        Player player = getLastHurtByMob() instanceof Player p ? p : killer instanceof Player p ? p : null;
        if (!isAlwaysExperienceDropper() && player == null) return;
        LivingExperienceDropEvent event = NeoForge.EVENT_BUS.post(new LivingExperienceDropEvent(this, player, getExperienceReward(level, killer)));
        if (!event.isCanceled()) ExperienceOrb.award(level, position(), event.getDroppedExperience());
    }

    /**
     * The game runs the base reward through enchantment processing; here it is returned unchanged.
     */
    public final int getExperienceReward(ServerLevel level, Entity killer) { return getBaseExperienceReward(); }
    protected int getBaseExperienceReward() { return 0; }
    protected boolean isAlwaysExperienceDropper() { return false; }

    @Override public void kill() { hurt(damageSources().genericKill(), Float.MAX_VALUE); }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide && !isRemoved()) remove(RemovalReason.KILLED);
    }

    public DamageSource getLastDamageSource() { return lastDamageSource; }
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public void setLastHurtByMob(LivingEntity entity) { this.lastHurtByMob = entity; this.lastHurtByMobTimestamp = tickCount; }
    public void setLastHurtByPlayer(net.minecraft.world.entity.player.Player player) { setLastHurtByMob(player); }
    public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }
    public void setLastHurtMob(Entity entity) {
        this.lastHurtMob = entity instanceof LivingEntity living ? living : null;
        this.lastHurtMobTimestamp = tickCount;
    }
    public LivingEntity getKillCredit() { return lastHurtByMob; }
    public boolean canAttack(LivingEntity target) { return target.canBeSeenAsEnemy(); }
    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && canBeSeenByAnyone(); }
    public boolean canBeSeenByAnyone() { return !isSpectator() && isAlive(); }

    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        hurtMarked = true;
        Vec3 motion = getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y, motion.z / 2.0 - push.z);
    }

    public boolean hasLineOfSight(Entity target) {
        if (target.level() != level()) return false;
        Vec3 from = getEyePosition();
        Vec3 to = target.getEyePosition();
        if (to.distanceTo(from) > 128.0) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    // Effects

    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }

    public boolean addEffect(MobEffectInstance effect, Entity source) {
        if (!NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, effect, source)).getApplicationResult()) return false;
        MobEffectInstance current = activeEffects.get(effect.getEffect());
        if (current == null) {
            activeEffects.put(effect.getEffect(), effect);
            onEffectAdded(effect, source);
            return true;
        }
        if (current.update(effect)) {
            onEffectUpdated(current, true, source);
            return true;
        }
        return false;
    }

    public void forceAddEffect(MobEffectInstance effect, Entity source) {
        MobEffectInstance old = activeEffects.put(effect.getEffect(), effect);
        if (old == null) onEffectAdded(effect, source); else onEffectUpdated(effect, true, source);
    }

    /**
     * Always true here, while the game turns some effects away by entity type.
     */
    public boolean canBeAffected(MobEffectInstance effect) { return true; }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect) || findEffect(effect) != null; }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        MobEffectInstance instance = activeEffects.get(effect);
        return instance != null ? instance : findEffect(effect);
    }
    private MobEffectInstance findEffect(Holder<MobEffect> effect) {
        if (effect == null || !effect.isBound()) return null;
        for (MobEffectInstance instance : activeEffects.values()) if (instance.getEffect().value() == effect.value()) return instance;
        return null;
    }
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() { return activeEffects; }

    public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) {
        MobEffectInstance instance = activeEffects.remove(effect);
        if (instance == null) {
            instance = findEffect(effect);
            if (instance != null) activeEffects.remove(instance.getEffect());
        }
        return instance;
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance instance = removeEffectNoUpdate(effect);
        if (instance == null) return false;
        onEffectRemoved(instance);
        return true;
    }

    public boolean removeAllEffects() {
        if (level().isClientSide || activeEffects.isEmpty()) return false;
        for (MobEffectInstance instance : new ArrayList<>(activeEffects.values())) removeEffect(instance.getEffect());
        return true;
    }

    protected void onEffectAdded(MobEffectInstance effect, Entity source) {
        if (!level().isClientSide) {
            effect.getEffect().value().addAttributeModifiers(attributes, effect.getAmplifier());
            effect.onEffectAdded(this);
            effect.onEffectStarted(this);
        }
    }

    protected void onEffectUpdated(MobEffectInstance effect, boolean reapply, Entity source) {
        if (reapply && !level().isClientSide) {
            MobEffect mobEffect = effect.getEffect().value();
            mobEffect.removeAttributeModifiers(attributes);
            mobEffect.addAttributeModifiers(attributes, effect.getAmplifier());
        }
    }

    protected void onEffectRemoved(MobEffectInstance effect) {
        if (!level().isClientSide) effect.getEffect().value().removeAttributeModifiers(attributes);
    }

    protected void tickEffects() {
        for (MobEffectInstance instance : new ArrayList<>(activeEffects.values())) {
            if (!activeEffects.containsValue(instance)) continue;
            // No expiry event is posted before an ended effect is removed, unlike NeoForge.
            if (!instance.tick(this, () -> onEffectUpdated(instance, true, null))) {
                if (!level().isClientSide && activeEffects.get(instance.getEffect()) == instance) {
                    activeEffects.remove(instance.getEffect());
                    onEffectRemoved(instance);
                }
            }
        }
    }

    // Equipment

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    /**
     * The game leaves equipment storage to subclasses; this stub keeps one map for all slots and
     * stores null as an empty stack.
     */
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }
    public boolean hasItemInSlot(EquipmentSlot slot) { return !getItemBySlot(slot).isEmpty(); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public Iterable<ItemStack> getHandSlots() { return List.of(getMainHandItem(), getOffhandItem()); }
    public Iterable<ItemStack> getArmorSlots() {
        return List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS), getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }
    public Iterable<ItemStack> getAllSlots() {
        List<ItemStack> all = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) all.add(getItemBySlot(slot));
        return all;
    }

    public void swing(InteractionHand hand) { swing(hand, false); }
    /**
     * Unlike the game, the swing restarts on every call, updateSelf is ignored and no animation
     * goes to other clients.
     */
    public void swing(InteractionHand hand, boolean updateSelf) {
        swinging = true;
        swingTime = 0;
        swingingArm = hand;
    }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        LivingEntityUseItemEvent.Start event = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(this, stack, stack.getUseDuration(this)));
        if (event.isCanceled()) return;
        useItem = stack;
        useItemRemaining = event.getDuration();
    }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; useItemRemaining = 0; }
    /**
     * The game's release also lets the item react to the early stop and posts the stop event; here
     * it only clears the use.
     */
    public void releaseUsingItem() { stopUsingItem(); }
    /**
     * Always false here; the game reports true while a blocking item is raised.
     */
    public boolean isBlocking() { return false; }
    public boolean isSleeping() { return getPose() == Pose.SLEEPING; }
    public boolean isFallFlying() { return getPose() == Pose.FALL_FLYING; }
    public boolean isBaby() { return false; }
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean isPushable() { return isAlive() && !isSpectator(); }

    // Rotation

    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }
    @Override public void setYBodyRot(float yBodyRot) { this.yBodyRot = yBodyRot; }
    public float getVisualRotationYInDegrees() { return yBodyRot; }

    // Ticking

    @Override
    public void tick() {
        // Item use is never counted down here, and a swing always lasts 6 ticks, where the game
        // changes that length with haste and mining fatigue.
        super.tick();
        aiStep();
        if (hurtTime > 0) hurtTime--;
        if (swinging && ++swingTime >= 6) { swingTime = 0; swinging = false; }
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (!level().isClientSide) tickEffects();
        refreshDirtyAttributes();
        if (isDeadOrDying() && !level().isClientSide) tickDeath();
    }

    private void refreshDirtyAttributes() {
        for (AttributeInstance instance : List.copyOf(attributes.getDirtyAttributes())) onAttributeUpdated(instance.getAttribute());
        attributes.getDirtyAttributes().clear();
    }

    protected void onAttributeUpdated(Holder<Attribute> attribute) {
        if (attribute.equals(Attributes.MAX_HEALTH)) {
            if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
        } else if (attribute.equals(Attributes.MAX_ABSORPTION)) {
            if (getAbsorptionAmount() > getMaxAbsorption()) setAbsorptionAmount(getMaxAbsorption());
        } else if (attribute.equals(Attributes.SCALE)) {
            refreshDimensions();
        }
    }

    /** Plain movement: applies delta movement, gravity and drag. */
    public void aiStep() {
        // Far simpler than the game's travel: movement input and jumping are ignored, and
        // horizontal drag is a fixed 0.91 whatever block is underfoot.
        Vec3 motion = getDeltaMovement();
        if (noPhysics || isNoGravity()) {
            if (motion.lengthSqr() > 0.0) setPos(position().add(motion));
            return;
        }
        if (motion.lengthSqr() > 0.0) move(MoverType.SELF, motion);
        motion = getDeltaMovement();
        setDeltaMovement(motion.x * 0.91, (motion.y - getAttributeValue(Attributes.GRAVITY)) * 0.98, motion.z * 0.91);
    }

    protected void jumpFromGround() {
        Vec3 motion = getDeltaMovement();
        // The game's jump power also applies the block's jump factor and the jump boost effect;
        // here only the attribute is used.
        setDeltaMovement(motion.x, getAttributeValue(Attributes.JUMP_STRENGTH), motion.z);
    }

    // Saving

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
        tag.putFloat("AbsorptionAmount", getAbsorptionAmount());
        tag.put("attributes", attributes.save());
        if (!activeEffects.isEmpty()) {
            ListTag effects = new ListTag();
            for (MobEffectInstance instance : activeEffects.values()) effects.add(instance.save());
            tag.put("active_effects", effects);
        }
        // The game saves equipment in subclass tags; this stub writes its own Equipment list keyed
        // by slot name, and loading passes each name to EquipmentSlot.byName, which throws on an
        // unknown one.
        ListTag items = new ListTag();
        for (Map.Entry<EquipmentSlot, ItemStack> entry : equipment.entrySet()) {
            if (entry.getValue().isEmpty()) continue;
            CompoundTag item = new CompoundTag();
            item.putString("Slot", entry.getKey().getName());
            item.put("Item", entry.getValue().save(level().registryAccess()));
            items.add(item);
        }
        if (!items.isEmpty()) tag.put("Equipment", items);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("attributes", Tag.TAG_LIST)) attributes.load(tag.getList("attributes", Tag.TAG_COMPOUND));
        setAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
        if (tag.contains("active_effects", Tag.TAG_LIST)) {
            activeEffects.clear();
            ListTag effects = tag.getList("active_effects", Tag.TAG_COMPOUND);
            for (int i = 0; i < effects.size(); i++) {
                MobEffectInstance instance = MobEffectInstance.load(effects.getCompound(i));
                if (instance != null) activeEffects.put(instance.getEffect(), instance);
            }
        }
        if (tag.contains("Health", Tag.TAG_ANY_NUMERIC)) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
        if (tag.contains("Equipment", Tag.TAG_LIST)) {
            ListTag items = tag.getList("Equipment", Tag.TAG_COMPOUND);
            for (int i = 0; i < items.size(); i++) {
                CompoundTag item = items.getCompound(i);
                setItemSlot(EquipmentSlot.byName(item.getString("Slot")), ItemStack.parseOptional(level().registryAccess(), item.getCompound("Item")));
            }
        }
    }
}
