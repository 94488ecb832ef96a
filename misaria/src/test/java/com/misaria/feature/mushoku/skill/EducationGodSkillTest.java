/*
 * Checks the education-god skill on a player whose aura is zeroed, with an enemy ten blocks ahead
 * along +Z. Learning it grants mastered magic. Mode 2 lays a leyline that raises the enemy's cost
 * multiplier, and mode 0 refreshes the other cooldowns at a cost. Mode 1 toggles armor that drains
 * magicules, and mode 3 sets a ward against one magic hit.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.TestHost;
import com.misaria.registry.MisariaMagics;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

import static com.misaria.feature.mushoku.skill.MushokuSkillHost.*;
import static org.junit.jupiter.api.Assertions.*;

class EducationGodSkillTest {
    @Test
    void educationGodGrantsMagicAndRunsLeylineRefreshAndMagicArmor() {
        ServerPlayer user = TestHost.join(), enemy = TestHost.join();
        user.moveTo(13100.5, 100, 13100.5, 0, 0);
        enemy.moveTo(13100.5, 100, 13110.5, 0, 0);
        // Aura is zeroed in both the attribute and the storage, leaving magicule as the only
        // energy the later checks read.
        energise(user, 100_000).getAttribute(TensuraAttributes.MAX_AURA).setBaseValue(0);
        TensuraStorages.getExistenceFrom(user).setAura(0);
        SkillStorage skills = skills(user);
        assertTrue(skills.learnSkill(skill("education_god_quagmire")));
        ManasSkillInstance god = skills.getSkill(skill("education_god_quagmire")).orElseThrow();
        assertTrue(skills.getSkill(MisariaMagics.DETOXIFICATION.get()).orElseThrow().isMastered(user), "magic granted and mastered");
        // The void storage skill is expected not to come with the magic.
        assertTrue(skills.getSkill(skill("void_storage")).isEmpty());

        // The baseline is read before the cast, so the check holds whatever the enemy's own
        // multiplier was.
        double cost = enemy.getAttributeValue(TensuraAttributes.MAGIC_COST_MULTIPLIER);
        skills.handleSkillPress(god, 0, 2);
        assertTrue(god.onCoolDown(2));
        TestHost.server().tick(20);
        assertEquals(cost + 0.25, enemy.getAttributeValue(TensuraAttributes.MAGIC_COST_MULTIPLIER), 1e-9, "leyline raises enemy costs");

        skills.handleSkillPress(god, 0, 0);
        assertFalse(god.onCoolDown(2), "refresh resets the other cooldowns");
        assertTrue(god.onCoolDown(0));
        // 90,000 is expected, within 1, once the leyline and refresh presses have been paid.
        assertEquals(90_000, TensuraStorages.getExistenceFrom(user).getMagicule(), 1.0);
        assertTrue(user.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY)));

        double armor = user.getAttributeValue(Attributes.ARMOR);
        skills.handleSkillPress(god, 0, 1);
        // Adding 150 to the armor overshoots, so the result is pinned at 30.
        assertEquals(Math.min(30, armor + 150), user.getAttributeValue(Attributes.ARMOR), 1e-9, "capped at the game's 30");
        TestHost.server().tick(20);
        // Over 20 ticks the pool should fall by at least 2,500 from 90,000, allowing 1 for
        // rounding.
        assertTrue(TensuraStorages.getExistenceFrom(user).getMagicule() <= 90_000 - 2_500 + 1.0, "armor drains magicules");
        skills.handleSkillPress(god, 0, 1);
        // Pressing mode 1 again removes the armor bonus exactly and starts that mode's cooldown.
        assertEquals(armor, user.getAttributeValue(Attributes.ARMOR), 1e-9);
        assertTrue(god.onCoolDown(1));

        skills.handleSkillPress(god, 0, 3);
        user.setHealth(user.getMaxHealth());
        user.hurt(TensuraDamageTypes.getEntityDamageSource(enemy.level(), TensuraDamageTypes.MAGIC_GENERIC, enemy), 6);
        assertEquals(user.getMaxHealth(), user.getHealth(), "the counterspell ward takes the magic hit");
        // Invulnerability frames are cleared so the second magic hit is not ignored by the vanilla
        // damage cooldown, and so it truly tests that the ward is spent.
        user.invulnerableTime = 0;
        user.hurt(TensuraDamageTypes.getEntityDamageSource(enemy.level(), TensuraDamageTypes.MAGIC_GENERIC, enemy), 6);
        assertEquals(user.getMaxHealth() - 6, user.getHealth(), 1e-6, "but only one");
    }
}
