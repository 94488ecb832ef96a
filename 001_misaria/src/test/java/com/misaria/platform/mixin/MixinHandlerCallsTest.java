package com.misaria.platform.mixin;

import com.misaria.TestHost;
import com.misaria.feature.mushoku.item.BoundFightingArmorItem;
import com.misaria.platform.config.MisariaConfig;
import com.misaria.platform.config.ServerBalanceConfig;
import com.misaria.registry.MisariaItems;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.lang.reflect.Method;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import static org.junit.jupiter.api.Assertions.*;

/** What the mixins' handlers call in the mod: chant annulment, mode costs and cooldowns, the armour lock. */
class MixinHandlerCallsTest {
    @Test
    void chantAnnulmentIsForcedWhileQuagmireIsToggledOrLaplaceIsLearnedAndOtherwiseLeftToTensura() throws ReflectiveOperationException {
        ServerPlayer player = TestHost.join();
        assertNull(annulment(player), "the native check runs");
        SkillAPI.getSkillsFrom(player).learnSkill(MisariaSkills.QUAGMIRE.get());
        assertNull(annulment(player), "learned but not toggled");
        SkillAPI.getSkillsFrom(player).getSkill(MisariaSkills.QUAGMIRE.get()).orElseThrow().setToggled(true);
        assertEquals(Boolean.TRUE, annulment(player));

        ServerPlayer other = TestHost.join();
        SkillAPI.getSkillsFrom(other).learnSkill(MisariaSkills.LAPLACE.get());
        assertEquals(Boolean.TRUE, annulment(other), "Laplace needs no toggle");
    }

    @Test
    void modeCostsAndCooldownsOfMisariaAbilitiesScaleByTheirConfiguredMultipliers() {
        TestHost.server();
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("misaria", "dragon_god_orsted");
        ServerBalanceConfig.Mode mode = ServerBalanceConfig.mode(id, 0);
        var global = MisariaConfig.VALUES.globalCooldownMultiplier;
        var family = MisariaConfig.VALUES.dragonGod.cooldownMultiplier;
        try {
            mode.nativeAuraCostMultiplier.set(2.0D);
            mode.nativeMagiculeCostMultiplier.set(0.5D);
            mode.cooldownMultiplier.set(2.0D);
            global.set(0.5D);
            family.set(1.2D);
            assertEquals(200.0D, ServerBalanceConfig.nativeCost(id, 0, 100.0D, true));
            assertEquals(50.0D, ServerBalanceConfig.nativeCost(id, 0, 100.0D, false));
            assertEquals(100.0D, ServerBalanceConfig.nativeCost(ResourceLocation.fromNamespaceAndPath("tensura", "dragon_god_orsted"), 0, 100.0D, true));
            assertEquals(27, MisariaConfig.cooldown(45, id), "45 x 0.5 x 1.2");
            assertEquals(54, ServerBalanceConfig.cooldown(id, 0, 27));
            assertEquals(27, ServerBalanceConfig.cooldown(id, 999, 27), "no such mode");
            global.set(0.0D);
            assertEquals(0, MisariaConfig.cooldown(45, id), "zero turns cooldowns off");
        } finally {
            mode.nativeAuraCostMultiplier.set(1.0D);
            mode.nativeMagiculeCostMultiplier.set(1.0D);
            mode.cooldownMultiplier.set(1.0D);
            global.set(1.0D);
            family.set(1.0D);
        }
    }

    @Test
    void onlyImmortalArmourCountsAsBoundForTheSlotLock() {
        TestHost.server();
        assertTrue(BoundFightingArmorItem.isBound(BoundFightingArmorItem.bind(MisariaItems.IMMORTAL_ARMOR_CHESTPLATE.get(), java.util.UUID.randomUUID())));
        assertFalse(BoundFightingArmorItem.isBound(new ItemStack(Items.IRON_SWORD)));
        assertFalse(BoundFightingArmorItem.isBound(ItemStack.EMPTY));
    }

    /** Runs the chant-annulment handler as Tensura's MagicUtils.hasChantAnnulment would at its head; null when it leaves the result alone. */
    private static Boolean annulment(LivingEntity entity) throws ReflectiveOperationException {
        Method handler = MagicUtilsMixin.class.getDeclaredMethod("misaria$quagmireChantAnnulment", LivingEntity.class, CallbackInfoReturnable.class);
        handler.setAccessible(true);
        CallbackInfoReturnable<Boolean> callback = new CallbackInfoReturnable<>("hasChantAnnulment", true);
        handler.invoke(null, entity, callback);
        return callback.isCancelled() ? callback.getReturnValue() : null;
    }
}
