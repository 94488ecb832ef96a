/*
 * An ultimate crusader skill that adds four timed defensive modes on top of CrusaderSkill's own
 * modes. The skill instance's tag holds each mode's expiry game tick, the magic shield's remaining
 * capacity and the UUIDs of the magic circles spawned as visuals. Pressing a key writes an expiry
 * and spawns visuals. onTick and onPressed then start one timed channel per entity, which calls
 * tickDefenses every tick and runs clearDefenseState when the session ends. The damage hooks read
 * the same tag: a frontal shield, flat mitigation, self-defense reduction, and the fortress
 * domain's lethal-hit and ally protection.
 */
package com.misaria.feature.konosuba.skill;

import com.misaria.feature.konosuba.KonosubaBalanceMath;
import com.misaria.feature.mushoku.magic.NativeCircleVfx;
import com.misaria.platform.compat.TensuraEnergyAccess;
import com.misaria.platform.config.KonosubaConfig;
import com.misaria.shared.ability.AbilitySessionRegistry;
import com.misaria.shared.progression.EpQueries;
import com.misaria.shared.progression.SkillGrantService;
import com.misaria.shared.relationship.MisariaAllyHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Modes 0 and 1 are passed to CrusaderSkill through super calls; this class handles modes 2 to 5.
 */
public final class FortressGoddessSkill extends CrusaderSkill {
    /**
     * One session per entity UUID; ensureDefenseTimeline checks active() before it starts one, so
     * defenses never tick twice in a game tick.
     */
    private static final AbilitySessionRegistry.TimedChannel DEFENSE_TICKS=AbilitySessionRegistry.timedChannel(id("fortress_defense_timeline"));
    /**
     * Mode indices as used by getModeId and onPressed; any other index falls through to the
     * superclass.
     */
    private static final int SELF_DEFENSE=2,PARTY_DEFENSE=3,MAGIC_SHIELD=4,FORTRESS=5;
    /**
     * Every *_UNTIL key holds an absolute game tick. A missing key reads as 0 through getLong, so
     * any value of 0 or less means that defense is inactive. The *_CIRCLE keys hold the UUIDs of
     * spawned MagicCircle entities.
     */
    private static final String SELF_UNTIL="fortress_self_until",PARTY_UNTIL="fortress_party_until",DOMAIN_UNTIL="fortress_domain_until",SHIELD_UNTIL="fortress_magic_shield_until",SHIELD_REMAINING="fortress_magic_shield_remaining",SHIELD_CIRCLE="fortress_magic_shield_circle",SELF_CIRCLE="fortress_self_circle",PARTY_CIRCLE="fortress_party_circle",DOMAIN_CIRCLE="fortress_domain_circle";
    /**
     * Modifier ids passed to replace and remove, so the same modifier can be found again when it
     * is updated or stripped.
     */
    private static final ResourceLocation U_HEALTH=id("fortress_health"),U_SOUL=id("fortress_soul"),U_ARMOR=id("fortress_armor"),SELF_BARRIER=id("fortress_self_barrier");

    public FortressGoddessSkill(){super(Skill.SkillType.ULTIMATE);}
    @Override public ResourceLocation getSkillIcon(){return id("textures/skill/ultimate/fortress_goddess_darkness.png");}
    /**
     * Six modes in total, indices 0 to 5.
     */
    @Override public int getModes(ManasSkillInstance instance){return 6;}
    /**
     * floorMod wraps in both directions: mode 0 in reverse gives -1 mod 6 = 5, and mode 5 going
     * forward gives 0.
     */
    @Override public int nextMode(LivingEntity entity,ManasSkillInstance instance,int mode,boolean reverse){return Math.floorMod(mode+(reverse?-1:1),getModes(instance));}
    @Override public String getModeId(ManasSkillInstance instance,int mode){return switch(mode){case SELF_DEFENSE->"fortress_goddess.self_defense";case PARTY_DEFENSE->"fortress_goddess.party_defense";case MAGIC_SHIELD->"fortress_goddess.magic_shield";case FORTRESS->"fortress_goddess.fortress_of_devotion";default->super.getModeId(instance,mode);};}
    /**
     * After the parent's learn logic, grants five resistance and barrier skills one by one through
     * SkillGrantService.
     */
    @Override public void onLearnSkill(ManasSkillInstance instance,LivingEntity entity){super.onLearnSkill(instance,entity); for(Skill skill:List.of(ResistanceSkills.PAIN_NULLIFICATION.get(),ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get(),ResistanceSkills.MAGIC_RESISTANCE.get(),ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get(),ExtraSkills.MULTILAYER_BARRIER.get())) SkillGrantService.grant(entity,skill,false,true);}
    /**
     * Server only. The ultimate attribute bonuses and the food refill are reapplied on every tick.
     * The defense channel is restarted whenever the tag still holds an expiry but no session is
     * running.
     */
    @Override public void onTick(ManasSkillInstance instance,LivingEntity entity){if(entity.level().isClientSide)return;super.onTick(instance,entity);reconcileUltimate(instance,entity);ensureDefenseTimeline(instance,entity);}
    /**
     * Returns early if a session is running or no expiry is stored. The lambda captures the
     * starting dimension and cancels if the owner dies, is removed or changes dimension. It
     * continues while the self, party or shield expiry is still ahead of now, or while any domain
     * expiry is stored. The domain check uses > 0 because tickFortress itself removes DOMAIN_UNTIL
     * on expiry or when magicules run out. clearDefenseState is passed as the session's closing
     * action.
     */
    private void ensureDefenseTimeline(ManasSkillInstance instance,LivingEntity entity){if(entity.level().isClientSide||DEFENSE_TICKS.active(entity.getUUID()))return;CompoundTag tag=instance.getOrCreateTag();if(tag.getLong(SELF_UNTIL)<=0&&tag.getLong(PARTY_UNTIL)<=0&&tag.getLong(SHIELD_UNTIL)<=0&&tag.getLong(DOMAIN_UNTIL)<=0)return;ResourceKey<Level> dimension=entity.level().dimension();DEFENSE_TICKS.start(entity,(owner,now)->{if(!owner.isAlive()||owner.isRemoved()||!owner.level().dimension().equals(dimension))return AbilitySessionRegistry.Result.CANCEL;tickDefenses(instance,owner);return tag.getLong(SELF_UNTIL)>now||tag.getLong(PARTY_UNTIL)>now||tag.getLong(SHIELD_UNTIL)>now||tag.getLong(DOMAIN_UNTIL)>0?AbilitySessionRegistry.Result.CONTINUE:AbilitySessionRegistry.Result.COMPLETE;},()->clearDefenseState(instance,entity));}

    /**
     * The > 0 test skips self defense when it was never active. Once its tick is reached, the
     * barrier modifier, floor circle and key are removed exactly once, because the key is deleted.
     */
    private void tickDefenses(ManasSkillInstance instance,LivingEntity entity){long now=entity.level().getGameTime(); if(instance.getOrCreateTag().getLong(SELF_UNTIL)>0&&instance.getOrCreateTag().getLong(SELF_UNTIL)<=now){remove(entity,TensuraAttributes.MULTILAYER_BARRIER,SELF_BARRIER);clearCircle(instance,entity,SELF_CIRCLE);instance.getOrCreateTag().remove(SELF_UNTIL);instance.markDirty();}
        // While party defense is active, protection is reapplied each tick. Once it expires with
        // the key still present, only the circle and key are cleaned up. No attribute was changed
        // at activation, so nothing else needs undoing.
        if(instance.getOrCreateTag().getLong(PARTY_UNTIL)>now)tickPartyDefense(instance,entity); else if(instance.getOrCreateTag().getLong(PARTY_UNTIL)>0){clearCircle(instance,entity,PARTY_CIRCLE);instance.getOrCreateTag().remove(PARTY_UNTIL);instance.markDirty();}
        // Both of these check and handle their own expiry.
        tickMagicShield(instance,entity,now);tickFortress(instance,entity,now);}

    /**
     * The shield toggle is checked before the cooldown check, so an active shield can always be
     * dismissed. endMagicShield then starts its cooldown. For the other modes a cooldown blocks
     * activation. ensureDefenseTimeline runs right away, so the new expiry starts ticking without
     * waiting for the next onTick.
     */
    @Override public void onPressed(ManasSkillInstance instance,LivingEntity entity,int key,int mode){if(entity.level().isClientSide)return; if(mode==MAGIC_SHIELD&&isMagicShieldActive(instance,entity)){endMagicShield(instance,entity,false);return;} if(instance.onCoolDown(mode))return; if(mode==SELF_DEFENSE)activateSelfDefense(instance,entity,mode); else if(mode==PARTY_DEFENSE)activatePartyDefense(instance,entity,mode); else if(mode==MAGIC_SHIELD)activateMagicShield(instance,entity,mode); else if(mode==FORTRESS)activateFortress(instance,entity,mode); else super.onPressed(instance,entity,key,mode); ensureDefenseTimeline(instance,entity);}
    /**
     * Duration is in seconds converted to ticks: 10 seconds at game time 5000 gives an expiry of
     * 5200. The flat barrier modifier and the radius-7 floor circle last the same number of ticks.
     * The cooldown starts at activation, not at expiry.
     */
    private void activateSelfDefense(ManasSkillInstance instance,LivingEntity entity,int mode){int seconds=KonosubaConfig.VALUES.crusader.selfDefenseDuration.get();instance.getOrCreateTag().putLong(SELF_UNTIL,entity.level().getGameTime()+seconds*20L);replace(entity,TensuraAttributes.MULTILAYER_BARRIER,SELF_BARRIER,KonosubaConfig.VALUES.crusader.selfDefenseBarrier.get(),AttributeModifier.Operation.ADD_VALUE);instance.setCoolDown(KonosubaConfig.VALUES.crusader.selfDefenseCooldown.get(),mode);if(entity.level() instanceof ServerLevel level){storeCircle(instance,entity,SELF_CIRCLE,NativeCircleVfx.trackingFloor(level,entity,instance,MagicCircleVariant.BARRIER,7,seconds*20));goldenShell(level,entity.position(),4,new Vector3f(1,.74f,.18f));}entity.level().playSound(null,entity.blockPosition(),TensuraSoundEvents.DEFENCE_ACTIVATE.get(),SoundSource.PLAYERS,1.5f,.62f);instance.markDirty();}
    /**
     * Sets only the expiry, cooldown and visuals; the actual buff is applied each tick in
     * tickPartyDefense. The circle's size argument is twice the radius, so a radius of 8 gives 16.
     */
    private void activatePartyDefense(ManasSkillInstance instance,LivingEntity entity,int mode){int seconds=KonosubaConfig.VALUES.crusader.partyDefenseDuration.get();instance.getOrCreateTag().putLong(PARTY_UNTIL,entity.level().getGameTime()+seconds*20L);instance.setCoolDown(KonosubaConfig.VALUES.crusader.partyDefenseCooldown.get(),mode);if(entity.level() instanceof ServerLevel level){double radius=instance.isMastered(entity)?KonosubaConfig.VALUES.crusader.partyDefenseRadiusMastered.get():KonosubaConfig.VALUES.crusader.partyDefenseRadius.get();storeCircle(instance,entity,PARTY_CIRCLE,NativeCircleVfx.trackingFloor(level,entity,instance,MagicCircleVariant.BARRIER,(float)(radius*2),seconds*20));goldenShell(level,entity.position(),radius,new Vector3f(.25f,.65f,1));}entity.level().playSound(null,entity.blockPosition(),TensuraSoundEvents.DEFENCE_ACTIVATE.get(),SoundSource.PLAYERS,1.8f,.78f);instance.markDirty();}
    /**
     * The search area is the owner's bounding box inflated by the radius, which is a box, not a
     * sphere, so allies at the corners can be farther than the radius. Each match gets Protection
     * for the configured ticks, with the ambient and visible flags false and the icon shown. A
     * boundary ring of 32 points is drawn every 5 ticks.
     */
    private void tickPartyDefense(ManasSkillInstance instance,LivingEntity owner){boolean mastered=instance.isMastered(owner);KonosubaConfig.Crusader config=KonosubaConfig.VALUES.crusader;double radius=mastered?config.partyDefenseRadiusMastered.get():config.partyDefenseRadius.get();for(LivingEntity ally:owner.level().getEntitiesOfClass(LivingEntity.class,owner.getBoundingBox().inflate(radius),target->MisariaAllyHelper.isProtected(owner,target)))ally.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PROTECTION),config.partyDefenseEffectTicks.get(),(mastered?config.partyDefenseAmplifierMastered.get():config.partyDefenseAmplifier.get()),false,false,true));if(owner.level() instanceof ServerLevel level&&owner.tickCount%5==0)boundaryRing(level,owner.position(),radius,new Vector3f(.28f,.65f,1),32);}

    /**
     * Each activation resets capacity to the full configured amount. No cooldown is set here; it
     * starts when the shield ends. The holy circle sits 1.6 blocks ahead (size 7 mastered, 6
     * otherwise), and its UUID is stored only if spawning returned one.
     */
    private void activateMagicShield(ManasSkillInstance instance,LivingEntity entity,int mode){int seconds=KonosubaConfig.VALUES.crusader.magicShieldDuration.get();instance.getOrCreateTag().putLong(SHIELD_UNTIL,entity.level().getGameTime()+seconds*20L);instance.getOrCreateTag().putDouble(SHIELD_REMAINING,KonosubaConfig.VALUES.crusader.magicShieldCapacity.get());if(entity.level() instanceof ServerLevel level){UUID id=NativeCircleVfx.forward(level,entity,instance,MagicCircleVariant.HOLY,instance.isMastered(entity)?7:6,seconds*20,1.6);if(id!=null)instance.getOrCreateTag().putUUID(SHIELD_CIRCLE,id);level.sendParticles(ParticleTypes.FLASH,entity.getX(),entity.getEyeY(),entity.getZ(),1,0,0,0,0);}entity.level().playSound(null,entity.blockPosition(),TensuraSoundEvents.DEFENCE_ACTIVATE.get(),SoundSource.PLAYERS,1.6f,1f);instance.markDirty();}
    /**
     * Expiry ends the shield unshattered. Otherwise, on the server, the circle follows the facing,
     * the plane pushes intruders back, and gold dust is drawn at the disc center every 4 ticks.
     */
    private void tickMagicShield(ManasSkillInstance instance,LivingEntity entity,long now){long until=instance.getOrCreateTag().getLong(SHIELD_UNTIL);if(until<=0)return;if(until<=now){endMagicShield(instance,entity,false);return;}if(!(entity.level() instanceof ServerLevel level))return;updateShieldCircle(level,instance,entity);enforceShieldPlane(level,instance,entity);if(entity.tickCount%4==0){Vec3 center=entity.getEyePosition().add(entity.getLookAngle().normalize().scale(1.6));level.sendParticles(new DustParticleOptions(new Vector3f(1,.82f,.25f),1.1f),center.x,center.y,center.z,10,1.5,1.7,.08,.01);}}
    /**
     * The disc faces the look direction and sits 1.6 blocks ahead of the eyes, with radius 3.0, or
     * 3.5 when mastered. Non-protected living entities that cross it are placed on the side they
     * came from, using previous position, then current, then +1. They sit half their width plus
     * 0.65 from the plane, for example 0.95 blocks for a width of 0.6. Velocity toward the disc
     * becomes 0.35 away from it. Foreign projectiles are discarded. A push costs 10 capacity and a
     * projectile 20, so 100 capacity stops 10 pushes or 5 projectiles. The loop exits once the
     * shield breaks.
     */
    private void enforceShieldPlane(ServerLevel level,ManasSkillInstance instance,LivingEntity owner){Vec3 normal=owner.getLookAngle().normalize();if(normal.lengthSqr()<1.0E-6)return;double radius=instance.isMastered(owner)?3.5:3.0;Vec3 center=owner.getEyePosition().add(normal.scale(1.6));AABB search=new AABB(center,center).inflate(radius+2);for(Entity candidate:level.getEntities(owner,search,Entity::isAlive)){if(candidate instanceof MagicCircle||candidate==owner)continue;if(candidate instanceof LivingEntity living){if(MisariaAllyHelper.isProtected(owner,living)||!crossesShield(candidate,center,normal,radius,.55))continue;Vec3 previous=new Vec3(candidate.xo,candidate.yo,candidate.zo);double side=Math.signum(previous.subtract(center).dot(normal));if(side==0)side=Math.signum(candidate.position().subtract(center).dot(normal));if(side==0)side=1;Vec3 blocked=candidate.position().subtract(normal.scale(candidate.position().subtract(center).dot(normal))).add(normal.scale(side*(candidate.getBbWidth()*.5+.65)));candidate.setPos(blocked.x,blocked.y,blocked.z);double toward=candidate.getDeltaMovement().dot(normal)*side;if(toward<0)candidate.setDeltaMovement(candidate.getDeltaMovement().subtract(normal.scale(candidate.getDeltaMovement().dot(normal))).add(normal.scale(side*.35)));candidate.hurtMarked=true;if(consumeShield(instance,owner,10))return;}else if(candidate instanceof Projectile projectile){Entity shooter=projectile.getOwner();if(shooter==owner||(shooter instanceof LivingEntity living2&&MisariaAllyHelper.isProtected(owner,living2))||!crossesShield(projectile,center,normal,radius,.8))continue;Vec3 hit=projectile.getBoundingBox().getCenter();projectile.discard();level.sendParticles(ParticleTypes.CRIT,hit.x,hit.y,hit.z,12,.25,.25,.25,.05);level.playSound(null,BlockPos.containing(hit),SoundEvents.SHIELD_BLOCK,SoundSource.PLAYERS,1,.82f);if(consumeShield(instance,owner,20))return;}}}
    // True when the entity's movement since last tick passed through the shield disc (or it sits inside the disc's thickness) within the radius.
    static boolean crossesShield(Entity entity,Vec3 center,Vec3 normal,double radius,double thickness){Vec3 current=entity.getBoundingBox().getCenter();Vec3 previous=new Vec3(entity.xo,entity.yo+entity.getBbHeight()*.5,entity.zo);double currentSide=current.subtract(center).dot(normal),previousSide=previous.subtract(center).dot(normal);if(Math.abs(currentSide)>thickness&&currentSide*previousSide>0)return false;Vec3 contact=Math.abs(previousSide-currentSide)<1.0E-6?current:previous.lerp(current,Math.clamp(previousSide/(previousSide-currentSide),0,1));Vec3 radial=contact.subtract(center).subtract(normal.scale(contact.subtract(center).dot(normal)));double allowance=Math.max(entity.getBbWidth(),entity.getBbHeight())*.5;return radial.lengthSqr()<=(radius+allowance)*(radius+allowance);}    private boolean consumeShield(ManasSkillInstance instance,LivingEntity owner,double amount){double remaining=Math.max(0,instance.getOrCreateTag().getDouble(SHIELD_REMAINING)-amount);instance.getOrCreateTag().putDouble(SHIELD_REMAINING,remaining);instance.markDirty();if(remaining>0)return false;endMagicShield(instance,owner,true);return true;}
    /**
     * Keeps the stored circle at the same size and 1.6-block offset as at activation, so it tracks
     * the owner's current facing.
     */
    private static void updateShieldCircle(ServerLevel level,ManasSkillInstance instance,LivingEntity owner){if(instance.getOrCreateTag().hasUUID(SHIELD_CIRCLE))NativeCircleVfx.moveForward(level,owner,instance.getOrCreateTag().getUUID(SHIELD_CIRCLE),instance.isMastered(owner)?7:6,1.6);}
    /**
     * The circle is discarded directly only if its UUID still resolves to a MagicCircle;
     * clearCircle then drops the key either way. Expiry, toggling off and shattering all reach
     * here, so each of them starts the shield cooldown (mastered value if mastered). A shattered
     * end adds burst particles and a louder break sound.
     */
    private void endMagicShield(ManasSkillInstance instance,LivingEntity entity,boolean shattered){if(entity.level() instanceof ServerLevel level&&instance.getOrCreateTag().hasUUID(SHIELD_CIRCLE)&&level.getEntity(instance.getOrCreateTag().getUUID(SHIELD_CIRCLE)) instanceof MagicCircle circle){Vec3 center=circle.position();circle.discard();if(shattered)shieldShatter(level,center);}clearCircle(instance,entity,SHIELD_CIRCLE);instance.getOrCreateTag().remove(SHIELD_UNTIL);instance.getOrCreateTag().remove(SHIELD_REMAINING);instance.setCoolDown(instance.isMastered(entity)?KonosubaConfig.VALUES.crusader.magicShieldCooldownMastered.get():KonosubaConfig.VALUES.crusader.magicShieldCooldown.get(),MAGIC_SHIELD);entity.level().playSound(null,entity.blockPosition(),shattered?TensuraSoundEvents.BARRIER_BREAK.get():TensuraSoundEvents.DEFENCE_DEACTIVATE.get(),SoundSource.PLAYERS,shattered?2:1.2f,shattered?.72f:1);instance.markDirty();}

    /**
     * Pressing again while the domain is active does nothing. The cooldown is set when the domain
     * ends, in endFortress or clearDefenseState, not here.
     */
    private void activateFortress(ManasSkillInstance instance,LivingEntity entity,int mode){if(instance.getOrCreateTag().getLong(DOMAIN_UNTIL)>entity.level().getGameTime())return;boolean mastered=instance.isMastered(entity);int seconds=mastered?KonosubaConfig.VALUES.crusader.fortressDurationMastered.get():KonosubaConfig.VALUES.crusader.fortressDuration.get();double radius=mastered?KonosubaConfig.VALUES.crusader.fortressRadiusMastered.get():KonosubaConfig.VALUES.crusader.fortressRadius.get();instance.getOrCreateTag().putLong(DOMAIN_UNTIL,entity.level().getGameTime()+seconds*20L);if(entity.level() instanceof ServerLevel level){storeCircle(instance,entity,DOMAIN_CIRCLE,NativeCircleVfx.trackingFloor(level,entity,instance,MagicCircleVariant.DARK,(float)(radius*2),seconds*20));fortressActivation(level,entity.position(),radius);}entity.level().playSound(null,entity.blockPosition(),TensuraSoundEvents.HAKI_START.get(),SoundSource.PLAYERS,2f,.48f);instance.markDirty();}
    /**
     * The drain is a fraction of maximum magicules per second, split across 20 ticks. With a max
     * of 10000 and a drain of 0.05, that is 25 per tick. The domain ends before paying if current
     * magicules are at or below the cost, so the drain never takes them below zero. Visuals run
     * every 4 ticks.
     */
    private void tickFortress(ManasSkillInstance instance,LivingEntity entity,long now){long until=instance.getOrCreateTag().getLong(DOMAIN_UNTIL);if(until<=0)return;if(until<=now){endFortress(instance,entity);return;}double drain=instance.isMastered(entity)?KonosubaConfig.VALUES.crusader.fortressMagiculeDrainMastered.get():KonosubaConfig.VALUES.crusader.fortressMagiculeDrain.get();double cost=EnergyHelper.getMaxMagicule(entity)*drain/20;if(TensuraEnergyAccess.getMagicule(entity)<=cost){endFortress(instance,entity);return;}TensuraEnergyAccess.setMagicule(entity,TensuraEnergyAccess.getMagicule(entity)-cost);if(entity.level() instanceof ServerLevel level&&entity.tickCount%4==0)fortressLoop(level,entity.position(),instance.isMastered(entity)?KonosubaConfig.VALUES.crusader.fortressRadiusMastered.get():KonosubaConfig.VALUES.crusader.fortressRadius.get());}
    /**
     * The contains check makes repeat calls harmless; only the first starts the cooldown.
     */
    private void endFortress(ManasSkillInstance instance,LivingEntity entity){if(instance.getOrCreateTag().contains(DOMAIN_UNTIL)){clearCircle(instance,entity,DOMAIN_CIRCLE);instance.getOrCreateTag().remove(DOMAIN_UNTIL);instance.setCoolDown(instance.isMastered(entity)?KonosubaConfig.VALUES.crusader.fortressCooldownMastered.get():KonosubaConfig.VALUES.crusader.fortressCooldown.get(),FORTRESS);instance.markDirty();}}

    /**
     * A frontal hit on an active shield goes first to absorbBarrier. If it absorbs everything, the
     * method returns before the other reductions. If damage overflows, the shield ends shattered
     * and only the overflow continues. The rest are multiplicative in order. For example, 20
     * damage with mitigation 0.3 becomes 14, then self defense at 0.5 makes 7. An active domain
     * then caps a lethal hit at health minus 1 (with 5 health, 7 becomes 4), never below 0.
     */
    @Override public boolean onTakenDamage(ManasSkillInstance instance,LivingEntity entity,DamageSource source,Changeable<Float> damage){if(isMagicShieldActive(instance,entity)&&isInFront(entity,source)){KonosubaBalanceMath.BarrierResult result=KonosubaBalanceMath.absorbBarrier(instance.getOrCreateTag().getDouble(SHIELD_REMAINING),damage.get());instance.getOrCreateTag().putDouble(SHIELD_REMAINING,result.remaining());damage.set((float)result.overflow());if(result.overflow()<=0){entity.level().playSound(null,entity.blockPosition(),SoundEvents.SHIELD_BLOCK,SoundSource.PLAYERS,1.25f,.72f);if(result.shattered())endMagicShield(instance,entity,true);return true;}endMagicShield(instance,entity,true);}super.onTakenDamage(instance,entity,source,damage);double mitigation=instance.isMastered(entity)?KonosubaConfig.VALUES.crusader.ultimateMitigationMastered.get():KonosubaConfig.VALUES.crusader.ultimateMitigation.get();damage.set((float)(damage.get()*(1-mitigation)));if(instance.getOrCreateTag().getLong(SELF_UNTIL)>entity.level().getGameTime())damage.set((float)(damage.get()*(1-KonosubaConfig.VALUES.crusader.selfDefenseMitigation.get())));if(instance.getOrCreateTag().getLong(DOMAIN_UNTIL)>entity.level().getGameTime()&&damage.get()>=entity.getHealth())damage.set(Math.max(0,entity.getHealth()-1));return true;}
    /**
     * A hit with no source position, or one at the eyes, counts as frontal. Otherwise a positive
     * dot product with the look vector means the source is in the front half-space.
     */
    private static boolean isInFront(LivingEntity owner,DamageSource source){if(source.getSourcePosition()==null)return true;Vec3 direction=source.getSourcePosition().subtract(owner.getEyePosition());return direction.lengthSqr()<.001||owner.getLookAngle().dot(direction.normalize())>0;}
    /**
     * Both an unexpired tick and capacity above zero are required.
     */
    private static boolean isMagicShieldActive(ManasSkillInstance instance,LivingEntity entity){return instance.getOrCreateTag().getLong(SHIELD_UNTIL)>entity.level().getGameTime()&&instance.getOrCreateTag().getDouble(SHIELD_REMAINING)>0;}
    /**
     * Static entry point that zeroes damage to a protected target on the same level. The owner
     * must be alive with an active domain, and the target must be strictly closer than the
     * fortress radius. It returns false without changing damage in any other case.
     */
    public static boolean protectAlly(LivingEntity owner,LivingEntity target,Changeable<Float> damage,ManasSkillInstance instance){if(owner.level()!=target.level()||!owner.isAlive()||!MisariaAllyHelper.isProtected(owner,target))return false;if(instance.getOrCreateTag().getLong(DOMAIN_UNTIL)<=owner.level().getGameTime())return false;double radius=instance.isMastered(owner)?KonosubaConfig.VALUES.crusader.fortressRadiusMastered.get():KonosubaConfig.VALUES.crusader.fortressRadius.get();if(owner.distanceTo(target)>=radius)return false;damage.set(0.0f);return true;}

    /**
     * Whenever the parent re-syncs its modifiers, the ultimate bonuses are re-synced as well.
     */
    @Override protected void reconcile(ManasSkillInstance instance,LivingEntity entity){super.reconcile(instance,entity);reconcileUltimate(instance,entity);}
    /**
     * Health and soul bonuses scale the base value. Armor is a flat amount: max EP divided by EP
     * per point, capped. With 50000 EP, 1000 per point and a cap of 30, that gives min(30, 50) =
     * 30. Players also get food and saturation set to 20 on each call.
     */
    private void reconcileUltimate(ManasSkillInstance instance,LivingEntity entity){boolean mastered=instance.isMastered(entity);KonosubaConfig.Crusader config=KonosubaConfig.VALUES.crusader;replace(entity,Attributes.MAX_HEALTH,U_HEALTH,mastered?config.ultimateHealthBonusMastered.get():config.ultimateHealthBonus.get(),AttributeModifier.Operation.ADD_MULTIPLIED_BASE);replace(entity,TensuraAttributes.MAX_SPIRITUAL_HEALTH,U_SOUL,mastered?config.ultimateSoulHealthBonusMastered.get():config.ultimateSoulHealthBonus.get(),AttributeModifier.Operation.ADD_MULTIPLIED_BASE);double armor=Math.min(mastered?config.ultimateEpArmorCapMastered.get():config.ultimateEpArmorCap.get(),EpQueries.maximum(entity)/config.ultimateEpPerArmorPoint.get());replace(entity,Attributes.ARMOR,U_ARMOR,armor,AttributeModifier.Operation.ADD_VALUE);if(entity instanceof Player player){player.getFoodData().setFoodLevel(20);player.getFoodData().setSaturation(20);}}
    /**
     * Forgetting ends any shield and strips all four modifiers. clearTransientState cancels the
     * channel before clearing, so clearing is not run twice. clearDefenseState ends the shield,
     * which sets its cooldown. It sets the fortress cooldown to the larger of the current and
     * configured values, so an existing cooldown is never shortened. It then removes the keys,
     * circles and barrier modifier. Self and party need no cooldown here because theirs started at
     * activation.
     */
    @Override public void onForgetSkill(ManasSkillInstance instance,LivingEntity entity){if(isMagicShieldActive(instance,entity))endMagicShield(instance,entity,false);remove(entity,Attributes.MAX_HEALTH,U_HEALTH);remove(entity,TensuraAttributes.MAX_SPIRITUAL_HEALTH,U_SOUL);remove(entity,Attributes.ARMOR,U_ARMOR);remove(entity,TensuraAttributes.MULTILAYER_BARRIER,SELF_BARRIER);super.onForgetSkill(instance,entity);} @Override public void clearTransientState(ManasSkillInstance instance,LivingEntity entity){DEFENSE_TICKS.cancel(entity.getUUID());clearDefenseState(instance,entity);super.clearTransientState(instance,entity);}    private void clearDefenseState(ManasSkillInstance instance,LivingEntity entity){if(instance.getOrCreateTag().getLong(SHIELD_UNTIL)>0)endMagicShield(instance,entity,false);if(instance.getOrCreateTag().getLong(DOMAIN_UNTIL)>0){int cooldown=instance.isMastered(entity)?KonosubaConfig.VALUES.crusader.fortressCooldownMastered.get():KonosubaConfig.VALUES.crusader.fortressCooldown.get();instance.setCoolDown(Math.max(instance.getCoolDown(FORTRESS),cooldown),FORTRESS);}instance.getOrCreateTag().remove(SELF_UNTIL);instance.getOrCreateTag().remove(PARTY_UNTIL);instance.getOrCreateTag().remove(DOMAIN_UNTIL);clearCircle(instance,entity,SELF_CIRCLE);clearCircle(instance,entity,PARTY_CIRCLE);clearCircle(instance,entity,DOMAIN_CIRCLE);remove(entity,TensuraAttributes.MULTILAYER_BARRIER,SELF_BARRIER);instance.markDirty();}
    /**
     * storeCircle first discards any circle already stored under the key, so re-activating a mode
     * never leaves an old circle behind. A null id leaves the key absent.
     */
    private static void storeCircle(ManasSkillInstance instance,LivingEntity owner,String key,UUID id){clearCircle(instance,owner,key);if(id!=null)instance.getOrCreateTag().putUUID(key,id);}private static void clearCircle(ManasSkillInstance instance,LivingEntity owner,String key){if(instance.getOrCreateTag().hasUUID(key)){NativeCircleVfx.discardOwned(owner,instance.getOrCreateTag().getUUID(key));instance.getOrCreateTag().remove(key);}}
    /**
     * Five latitude bands from pitch -π/2 to π/2 in steps of π/4, with 32 points each. The sphere
     * is centered one radius above the given point, so its bottom touches it. The top and bottom
     * bands have near-zero horizontal radius, so their 32 particles land at about the same spot.
     */
    private static void goldenShell(ServerLevel level,Vec3 center,double radius,Vector3f color){for(int band=0;band<5;band++){double pitch=-Math.PI/2+Math.PI*band/4,horizontal=Math.cos(pitch)*radius,y=center.y+radius+Math.sin(pitch)*radius;for(int n=0;n<32;n++){double angle=Math.PI*2*n/32;level.sendParticles(new DustParticleOptions(color,1),center.x+Math.cos(angle)*horizontal,y,center.z+Math.sin(angle)*horizontal,1,0,0,0,0);}}}
    /**
     * Points are evenly spaced and offset by 0.01 radian per game tick, so repeated rings turn
     * slowly, a full turn every 628 ticks or so. They are drawn 0.1 above the center's height.
     */
    private static void boundaryRing(ServerLevel level,Vec3 center,double radius,Vector3f color,int points){long tick=level.getGameTime();for(int n=0;n<points;n++){double angle=Math.PI*2*n/points+tick*.01;level.sendParticles(new DustParticleOptions(color,1),center.x+Math.cos(angle)*radius,center.y+.1,center.z+Math.sin(angle)*radius,1,0,0,0,0);}}
    /**
     * The burst spreads 2.2 to 2.4 along world x and y but only 0.35 to 0.4 along z.
     */
    private static void shieldShatter(ServerLevel level,Vec3 center){level.sendParticles(ParticleTypes.FIREWORK,center.x,center.y,center.z,80,2.2,2.2,.35,.18);level.sendParticles(new DustParticleOptions(new Vector3f(1,.72f,.12f),1.6f),center.x,center.y,center.z,90,2.4,2.4,.4,.12);}
    /**
     * One-time burst: a dark ring of 128 points at the full radius, a gold ring of 96 points at 72
     * percent of it, and 120 reverse-portal particles spread over 55 percent of the radius.
     */
    private static void fortressActivation(ServerLevel level,Vec3 center,double radius){boundaryRing(level,center,radius,new Vector3f(.08f,.05f,.12f),128);boundaryRing(level,center,radius*.72,new Vector3f(1,.68f,.12f),96);level.sendParticles(ParticleTypes.REVERSE_PORTAL,center.x,center.y+1,center.z,120,radius*.55,1.2,radius*.55,.04);}
    /**
     * The repeating version of the activation burst, with fewer points (48 and 32), 12 portal
     * particles and a tighter spread.
     */
    private static void fortressLoop(ServerLevel level,Vec3 center,double radius){boundaryRing(level,center,radius,new Vector3f(.08f,.05f,.12f),48);boundaryRing(level,center,radius*.72,new Vector3f(.95f,.55f,.08f),32);level.sendParticles(ParticleTypes.REVERSE_PORTAL,center.x,center.y+.8,center.z,12,radius*.35,.8,radius*.35,.015);}}
