/*
 * Checks the skill registered as "undead". Toggling it raises movement speed and projectile dodge.
 * Mode 1 makes the user invisible and silent, and pressing mode 1 again ends this and starts that
 * mode's cooldown. Mode 0, thrust from hiding, damages and confuses a target 4 blocks ahead and
 * leaves a bleed that is still hurting the target 21 ticks later. The thrust is made while
 * concealed, because the bleed follows from a concealed thrust.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.TestHost;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import org.junit.jupiter.api.Test;

import static com.misaria.feature.mushoku.skill.MushokuSkillHost.*;
import static org.junit.jupiter.api.Assertions.*;

class UndeadSkillTest {
    @Test
    void undeadConcealsThrustsFromHidingAndKeepsAPhantomRhythm() {
        ServerPlayer user = energise(TestHost.join(), 100_000);
        user.moveTo(14000.5, 100, 14000.5, 0, 0);
        user.setNoGravity(true);
        ManasSkillInstance undead = learn(user, "undead");
        // The speed is read before the toggle, so the rise is checked against this value.
        double speed = user.getAttributeValue(Attributes.MOVEMENT_SPEED);
        assertTrue(skills(user).handleSkillToggle(undead));
        assertTrue(user.getAttributeValue(Attributes.MOVEMENT_SPEED) > speed, "phantom rhythm");
        assertTrue(user.getAttributeValue(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE) > 0);

        skills(user).handleSkillPress(undead, 0, 1);
        // Concealment is checked only after one tick, so the mode 1 press takes effect on the tick
        // that follows it.
        TestHost.server().tick(1);
        assertTrue(user.isInvisible() && user.isSilent() && user.hasEffect(MobEffects.INVISIBILITY), "aura concealment");

        Villager target = EntityType.VILLAGER.create(user.level());
        target.moveTo(14000.5, 100, 14004.5, 0, 0);
        target.setNoGravity(true);
        // With 5000 health, the target survives the thrust and the bleed, so both can be seen as
        // drops.
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(5000);
        target.setHealth(5000);
        user.level().addFreshEntity(target);
        skills(user).handleSkillPress(undead, 0, 0);
        assertTrue(target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION)), "mirage thrust");
        // This is the health right after the thrust, so any later drop comes from the bleed alone.
        float afterThrust = target.getHealth();
        assertTrue(afterThrust < 5000);
        // The bleed is checked after 21 ticks, so it has dealt damage on a tick after the press.
        TestHost.server().tick(21);
        assertTrue(target.getHealth() < afterThrust, "bleed from a concealed thrust");
        assertTrue(undead.onCoolDown(0));

        // The same mode 1 that started the concealment ends it, so the mode acts as an on/off
        // switch.
        skills(user).handleSkillPress(undead, 0, 1);
        assertFalse(user.isInvisible() || user.hasEffect(MobEffects.INVISIBILITY), "pressing again ends it");
        assertTrue(undead.onCoolDown(1));
    }
}
