/*
 * Checks DISTURB_MAGIC. Released while looking at another caster's magic circle, it removes the
 * circle, gives the circle's owner ANTI_MAGIC, spends 10,000 magicule and sets a cooldown of 3.
 * Learning it is refused below 400,000 maximum magicule. Casting time and cost depend on the
 * circle in view: with a time formula such as DIVINATION or TIME_STOP it takes 40 ticks and
 * 400,000, otherwise 1 tick and 10,000. Short chants against a time formula do nothing. The static
 * helpers at the end are reused by other magic tests in this package.
 */
package com.misaria.feature.mushoku.magic;

import com.misaria.TestHost;
import com.misaria.registry.MisariaMagics;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DisturbMagicTest {
    @Test
    void disturbDispelsTheLookedAtCastingCircleAndSilencesItsCaster() {
        ServerPlayer owner = energised(TestHost.join(), 1_000_000);
        // The owner stands 10 blocks along +z facing back; the caster at z 0 faces +z, so the
        // circle in front of the owner is in the caster's view.
        owner.moveTo(200, 64, 10, 180, 0);
        ServerPlayer caster = energised(TestHost.join(), 1_000_000);
        caster.moveTo(200, 64, 0, 0, 0);

        // The owner starts chanting Detoxification: its casting circle floats in front of it.
        ManasSkillInstance detox = learn(owner, MisariaMagics.DETOXIFICATION.get());
        skills(owner).handleSkillPress(detox, 0, 0);
        // Three ticks of chanting without release are enough for the owner's circle to exist.
        TestHost.server().tick(3);
        // Takes the first circle within 20 blocks of the caster, which here is the owner's.
        MagicCircle circle = circles(caster).stream().findFirst().orElseThrow();
        assertSame(owner, circle.getOwner());

        ManasSkillInstance disturb = learn(caster, MisariaMagics.DISTURB_MAGIC.get());
        skills(caster).handleSkillPress(disturb, 0, 0);
        // Two ticks cover the 1-tick casting time against a circle without a time formula.
        TestHost.server().tick(2);
        skills(caster).handleSkillRelease(disturb, 0, 0, false);

        assertTrue(circle.isRemoved());
        assertTrue(owner.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_MAGIC)));
        // 1,000,000 − 10,000: the ordinary cost.
        assertEquals(1_000_000 - 10_000, TensuraStorages.getExistenceFrom(caster).getMagicule(), 1e-6);
        assertEquals(3, skills(caster).getSkill(disturb.getSkill()).orElseThrow().getCoolDown(0));
    }

    @Test
    void theEpGateRefusesWeakLearnersAndATimeFormulaNeedsTheLongerCostlierChant() {
        ServerPlayer weak = energised(TestHost.join(), 399_999);
        // One below 400,000 is refused; the 500,000 caster below learns it.
        assertFalse(skills(weak).learnSkill(MisariaMagics.DISTURB_MAGIC.get()));
        assertEquals("You are too weak to learn this magic.", weak.getReceivedMessages().getLast().getString());

        ServerPlayer owner = TestHost.join();
        owner.moveTo(220, 64, 10, 180, 0);
        // The circle is cast directly with a DIVINATION instance, so the owner needs no chant and
        // the circle persists while the costs are read.
        MagicCircle circle = MagicCircle.castMagicCircle(0.75F, 400, MagicCircleVariant.MISC, false, owner, new CompoundTag(),
                0.75F, Vec3.ZERO, MisariaMagics.DIVINATION.get().createDefaultInstance(), 0, Pair.of(0.0D, 0.0D));
        ServerPlayer caster = energised(TestHost.join(), 500_000);
        caster.moveTo(220, 64, 0, 0, 0);
        ManasSkillInstance disturb = learn(caster, MisariaMagics.DISTURB_MAGIC.get());

        DisturbMagic magic = MisariaMagics.DISTURB_MAGIC.get();
        // With this circle in view, casting time is 40 and the cost 400,000.
        assertEquals(40, magic.getCastingTime(disturb, caster), "a time formula");
        assertEquals(400_000, magic.getMagiculeCost(caster, disturb, 0));
        // Once the circle is gone, the same calls fall back to 1 tick and 10,000, so both values
        // are read from whatever circle is present.
        circle.discard();
        assertEquals(1, magic.getCastingTime(disturb, caster));
        assertEquals(10_000, magic.getMagiculeCost(caster, disturb, 0));
    }

    @Test
    void heldAtAnotherCastersTimeFormulaItWaitsForTheTimeChantAndSparesTheCastersOwnCircle() {
        ServerPlayer caster = energised(TestHost.join(), 2_000_000);
        caster.moveTo(240, 64, 0, 0, 0);
        // The villager stands 9 blocks along +z facing the caster and owns the TIME_STOP circle
        // cast next.
        Villager villager = EntityType.VILLAGER.create(caster.level());
        villager.moveTo(240, 64, 9, 180, 0);
        caster.level().addFreshEntity(villager);
        MagicCircle circle = MagicCircle.castMagicCircle(0.75F, 400, MagicCircleVariant.MISC, false, villager, new CompoundTag(),
                0.75F, Vec3.ZERO, MisariaMagics.TIME_STOP.get().createDefaultInstance(), 0, Pair.of(0.0D, 0.0D));
        ManasSkillInstance disturb = learn(caster, MisariaMagics.DISTURB_MAGIC.get());
        var antiMagic = TensuraMobEffects.getReference(TensuraMobEffects.ANTI_MAGIC);

        skills(caster).handleSkillPress(disturb, 0, 0);
        // 5 ticks is below the 40 the time formula needs: the release removes nothing, silences no
        // one and spends nothing.
        TestHost.server().tick(5);
        skills(caster).handleSkillRelease(disturb, 0, 0, false);
        assertFalse(circle.isRemoved());
        assertFalse(villager.hasEffect(antiMagic) || caster.hasEffect(antiMagic));
        assertEquals(2_000_000, TensuraStorages.getExistenceFrom(caster).getMagicule(), 1e-6);

        skills(caster).handleSkillPress(disturb, 0, 0);
        // 45 ticks passes 40: the circle goes, and 2,000,000 − 400,000 = 1,600,000 magicule
        // remains.
        TestHost.server().tick(45);
        skills(caster).handleSkillRelease(disturb, 0, 0, false);
        assertTrue(circle.isRemoved());
        assertTrue(villager.hasEffect(antiMagic));
        // Only the villager, the circle's owner, is silenced; the caster is not.
        assertFalse(caster.hasEffect(antiMagic));
        assertEquals(2_000_000 - 400_000, TensuraStorages.getExistenceFrom(caster).getMagicule(), 1e-6);
    }

    /** Shared by the other magic tests of this package. */
    static ServerPlayer energised(ServerPlayer player, double magicule) {
        // Sets maximum and current magicule to the same value, so the player starts full and the
        // maximum-based gates see it.
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(magicule);
        TensuraStorages.getExistenceFrom(player).setMagicule(magicule);
        return player;
    }

    /**
     * Casts to SkillStorage because the tests call handleSkillPress and handleSkillRelease on it.
     */
    static SkillStorage skills(ServerPlayer player) {
        return (SkillStorage) SkillAPI.getSkillsFrom(player);
    }

    /**
     * Fails the test if learning is refused, then returns the learned instance.
     */
    static ManasSkillInstance learn(ServerPlayer player, ManasSkill skill) {
        assertTrue(skills(player).learnSkill(skill));
        return skills(player).getSkill(skill).orElseThrow();
    }

    /**
     * Every magic circle within 20 blocks of the player's block, with no other filter.
     */
    private static List<MagicCircle> circles(ServerPlayer near) {
        return near.level().getEntitiesOfClass(MagicCircle.class, new AABB(near.blockPosition()).inflate(20), c -> true);
    }
}
