/*
 * Boots the shared host once and checks the mod's content after loading. It counts each registry's
 * entries under the "misaria" namespace, checks that alias ids resolve, and reads a joining
 * player's attribute defaults. It also counts the config files written to the world and checks the
 * feedback of one player command and one console command.
 */
package com.misaria.bootstrap;

import com.misaria.TestHost;
import com.misaria.feature.mushoku.skill.LaplaceSkill;
import com.misaria.feature.mushoku.skill.OriginatorSkill;
import com.misaria.registry.MisariaAttributes;

import io.github.manasmods.manascore.race.impl.RaceRegistry;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StartTest {
    @Test
    void theStartRegistersTheModsContentWritesItsConfigsAndAnswersCommands() throws IOException {
        TestHost.server();
        // Only ids in the "misaria" namespace are counted (see count), so base-game and other
        // mods' skills don't change the total.
        assertEquals(45, count(SkillAPI.getSkillRegistry()), "30 skills and 15 magics");
        assertInstanceOf(OriginatorSkill.class, SkillAPI.getSkillRegistry().get(id("originator")));
        // The old id "laplace" must resolve to a LaplaceSkill.
        assertInstanceOf(LaplaceSkill.class, SkillAPI.getSkillRegistry().get(id("laplace")), "aliases point at the new id");
        // assertSame: both ids must lead to one registered object, not two equal copies.
        assertSame(SkillAPI.getSkillRegistry().get(id("planetary_devastation")), SkillAPI.getSkillRegistry().get(id("almighty_pull")));
        assertEquals(7, count(RaceRegistry.RACES));
        assertEquals(4, count(BuiltInRegistries.ITEM));
        assertEquals(3, count(BuiltInRegistries.MOB_EFFECT));
        assertEquals(3, count(BuiltInRegistries.MENU));
        assertEquals(2, count(BuiltInRegistries.ENTITY_TYPE));
        assertEquals(2, count(BuiltInRegistries.PARTICLE_TYPE));
        assertEquals(2, count(BuiltInRegistries.ATTRIBUTE));

        ServerPlayer player = TestHost.join();
        assertEquals(1.0D, player.getAttributeValue(MisariaAttributes.LEARNING_SPEED));
        // sanitizeValue clamps to the attribute's range, so 5.0E6 coming back unchanged shows the
        // maximum health cap is at least 5.0E6.
        assertEquals(5.0E6D, ((RangedAttribute) Attributes.MAX_HEALTH.value()).sanitizeValue(5.0E6D), "health cap raised");

        // Walks the world's serverconfig folder recursively, subfolders included.
        try (Stream<Path> files = Files.walk(TestHost.server().getWorldPath(new net.minecraft.world.level.storage.LevelResource("serverconfig")))) {
            // Any path containing "backups" is left out, so only live .toml files count; 34
            // matches the count the reload reports below.
            assertEquals(34, files.filter(path -> path.toString().endsWith(".toml") && !path.toString().contains("backups")).count());
        }
        // A newly joined player starts with no allies.
        assertEquals("You have no allies.", TestHost.run(player, "misaria ally list"));
        assertEquals("Reloaded 34 MisaRia config files.", TestHost.console("misaria reload"));
    }

    private static long count(Registry<?> registry) {
        // Filters on the key's namespace rather than the value's type.
        return registry.keySet().stream().filter(key -> key.getNamespace().equals("misaria")).count();
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("misaria", path);
    }
}
