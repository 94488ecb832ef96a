// Stand-in for Tensura's mod class: registers its content and its handlers when the loader constructs it.
package io.github.manasmods.tensura;

import io.github.manasmods.tensura.handler.AttributeHandler;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.registry.entity.TensuraEntityTypes;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.registry.magic.AspectualMagics;
import io.github.manasmods.tensura.registry.magic.SpiritualMagics;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.registry.recipe.TensuraRecipes;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.world.TensuraGameRules;
import net.neoforged.fml.common.Mod;

@Mod("tensura")
public final class Tensura {
    public Tensura() {
        TensuraAttributes.init();
        TensuraMobEffects.init();
        TensuraParticleTypes.init();
        TensuraSoundEvents.init();
        TensuraEntityTypes.init();
        HumanEntityTypes.init();
        TensuraMobDropItems.init();
        TensuraRecipes.init();
        CommonSkills.init();
        ExtraSkills.init();
        IntrinsicSkills.init();
        ResistanceSkills.init();
        UniqueSkills.init();
        AspectualMagics.init();
        SpiritualMagics.init();
        TensuraRaces.init();
        TensuraGameRules.init();
        AttributeHandler.init();
    }
}
