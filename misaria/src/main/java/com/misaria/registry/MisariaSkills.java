/*
 * Declares one deferred registry of skills under the "misaria" namespace and one holder per skill,
 * each built from a constructor reference when the registry fires. The static block runs after
 * every field initializer above it, because Java runs static initializers in textual order, so
 * REGISTER already exists when the aliases are added. The aliases map shorter paths onto the
 * longer paths now used by six holders. Nothing else in the class has state; the private
 * constructor keeps it a static-only holder.
 */
package com.misaria.registry;

import com.misaria.feature.konosuba.skill.AdventurerSkill;
import com.misaria.feature.konosuba.skill.ArchPriestSkill;
import com.misaria.feature.konosuba.skill.CrusaderSkill;
import com.misaria.feature.konosuba.skill.ExplosionGoddessSkill;
import com.misaria.feature.konosuba.skill.FortressGoddessSkill;
import com.misaria.feature.konosuba.skill.FortuneGodSkill;
import com.misaria.feature.konosuba.skill.WaterGoddessSkill;
import com.misaria.feature.konosuba.skill.WizardSkill;
import com.misaria.feature.mushoku.skill.DeathGodSkill;
import com.misaria.feature.mushoku.skill.DemonGodSkill;
import com.misaria.feature.mushoku.skill.DemonicSoulSkill;
import com.misaria.feature.mushoku.skill.DragonGodSkill;
import com.misaria.feature.mushoku.skill.DragonKingSkill;
import com.misaria.feature.mushoku.skill.EducationGodSkill;
import com.misaria.feature.mushoku.skill.FencerSkill;
import com.misaria.feature.mushoku.skill.FightingGodSkill;
import com.misaria.feature.mushoku.skill.GoldenShellSkill;
import com.misaria.feature.mushoku.skill.LaplaceSkill;
import com.misaria.feature.mushoku.skill.ManGodSkill;
import com.misaria.feature.mushoku.skill.ManipulatorSkill;
import com.misaria.feature.mushoku.skill.NorthGodKalmanSkill;
import com.misaria.feature.mushoku.skill.OriginatorSkill;
import com.misaria.feature.mushoku.skill.QuagmireSkill;
import com.misaria.feature.mushoku.skill.SwordGodGalFarionSkill;
import com.misaria.feature.mushoku.skill.TechniqueGodSkill;
import com.misaria.feature.mushoku.skill.TricksterSkill;
import com.misaria.feature.mushoku.skill.UndeadSkill;
import com.misaria.feature.voidstorage.skill.VoidStorageMagic;
import com.misaria.feature.water.skill.WaterGodReidaReiaSkill;
import com.misaria.feature.water.skill.WaterSaintSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds every skill registered under the "misaria" namespace. A holder's value can only be read
 * after the registry event has run for REGISTER.
 */
public final class MisariaSkills {
    /**
     * Each path below becomes the saved id "misaria:<path>". Renaming a path orphans stored
     * skills unless the old path is added as an alias.
     */
    public static final DeferredRegister<ManasSkill> REGISTER =
            DeferredRegister.create(SkillRegistry.KEY, "misaria");

    /**
     * Each holder pairs the registry's base type with the concrete skill class, so callers get the
     * exact type from the holder without a cast; the factory runs only when the registry creates
     * the entry.
     */
    public static final DeferredHolder<ManasSkill, QuagmireSkill> QUAGMIRE =
            REGISTER.register("quagmire", QuagmireSkill::new);

    public static final DeferredHolder<ManasSkill, DragonKingSkill> DRAGON_KING =
            REGISTER.register("dragon_king", DragonKingSkill::new);

    public static final DeferredHolder<ManasSkill, ManipulatorSkill> MANIPULATOR =
            REGISTER.register("manipulator", ManipulatorSkill::new);

    /**
     * The path here is longer than the field name; the static block maps the older
     * "misaria:education_god" onto this id, so a skill saved under the short id loads as this one.
     */
    public static final DeferredHolder<ManasSkill, EducationGodSkill> EDUCATION_GOD =
            REGISTER.register("education_god_quagmire", EducationGodSkill::new);

    /**
     * The static block aliases "misaria:dragon_god" to this id.
     */
    public static final DeferredHolder<ManasSkill, DragonGodSkill> DRAGON_GOD =
            REGISTER.register("dragon_god_orsted", DragonGodSkill::new);

    /**
     * The static block aliases "misaria:man_god" to this id.
     */
    public static final DeferredHolder<ManasSkill, ManGodSkill> MAN_GOD =
            REGISTER.register("man_god_hitogami", ManGodSkill::new);

    /**
     * The value type here is VoidStorageMagic, which the holder still types against the skill base
     * type.
     */
    public static final DeferredHolder<ManasSkill, VoidStorageMagic> VOID_STORAGE =
            REGISTER.register("void_storage", VoidStorageMagic::new);

    public static final DeferredHolder<ManasSkill, OriginatorSkill> ORIGINATOR =
            REGISTER.register("originator", OriginatorSkill::new);

    public static final DeferredHolder<ManasSkill, DemonicSoulSkill> DEMONIC_SOUL =
            REGISTER.register("demonic_soul", DemonicSoulSkill::new);

    public static final DeferredHolder<ManasSkill, TricksterSkill> TRICKSTER =
            REGISTER.register("trickster", TricksterSkill::new);

    public static final DeferredHolder<ManasSkill, NorthGodKalmanSkill> NORTH_GOD =
            REGISTER.register("north_god_kalman", NorthGodKalmanSkill::new);

    public static final DeferredHolder<ManasSkill, FencerSkill> FENCER =
            REGISTER.register("fencer", FencerSkill::new);

    public static final DeferredHolder<ManasSkill, SwordGodGalFarionSkill> SWORD_GOD =
            REGISTER.register("sword_god_gal_farion", SwordGodGalFarionSkill::new);

    public static final DeferredHolder<ManasSkill, UndeadSkill> UNDEAD =
            REGISTER.register("undead", UndeadSkill::new);

    public static final DeferredHolder<ManasSkill, DeathGodSkill> DEATH_GOD =
            REGISTER.register("death_god_randolph", DeathGodSkill::new);

    public static final DeferredHolder<ManasSkill, GoldenShellSkill> GOLDEN_SHELL =
            REGISTER.register("golden_shell", GoldenShellSkill::new);

    public static final DeferredHolder<ManasSkill, FightingGodSkill> FIGHTING_GOD =
            REGISTER.register("fighting_god_badigadi", FightingGodSkill::new);

    /**
     * This path and the next two all end in "_laplace" but stay distinct ids; each has its own
     * alias from a different short path.
     */
    public static final DeferredHolder<ManasSkill, TechniqueGodSkill> TECHNIQUE_GOD =
            REGISTER.register("technique_god_laplace", TechniqueGodSkill::new);

    /**
     * The static block aliases "misaria:demon_god" to this id.
     */
    public static final DeferredHolder<ManasSkill, DemonGodSkill> DEMON_GOD =
            REGISTER.register("demon_god_laplace", DemonGodSkill::new);

    /**
     * The field name matches the short alias "laplace", while the stored id is
     * "misaria:magic_god_laplace".
     */
    public static final DeferredHolder<ManasSkill, LaplaceSkill> LAPLACE =
            REGISTER.register("magic_god_laplace", LaplaceSkill::new);

    public static final DeferredHolder<ManasSkill, AdventurerSkill> ADVENTURER =
            REGISTER.register("adventurer", AdventurerSkill::new);

    /**
     * No alias maps any older path to this id or to the other suffixed paths that follow.
     */
    public static final DeferredHolder<ManasSkill, FortuneGodSkill> FORTUNE_GOD =
            REGISTER.register("fortune_god_kazuma", FortuneGodSkill::new);

    public static final DeferredHolder<ManasSkill, ArchPriestSkill> ARCH_PRIEST =
            REGISTER.register("arch_priest", ArchPriestSkill::new);

    public static final DeferredHolder<ManasSkill, WaterGoddessSkill> WATER_GODDESS =
            REGISTER.register("water_god_aqua", WaterGoddessSkill::new);

    public static final DeferredHolder<ManasSkill, WizardSkill> WIZARD =
            REGISTER.register("wizard", WizardSkill::new);

    public static final DeferredHolder<ManasSkill, ExplosionGoddessSkill> EXPLOSION_GODDESS =
            REGISTER.register("explosion_god_megumin", ExplosionGoddessSkill::new);

    public static final DeferredHolder<ManasSkill, CrusaderSkill> CRUSADER =
            REGISTER.register("crusader", CrusaderSkill::new);

    public static final DeferredHolder<ManasSkill, FortressGoddessSkill> FORTRESS_GODDESS =
            REGISTER.register("fortress_god_darkness", FortressGoddessSkill::new);

    public static final DeferredHolder<ManasSkill, WaterSaintSkill> WATER_SAINT =
            REGISTER.register("water_saint", WaterSaintSkill::new);

    /**
     * The last holder; any alias for it would have to be added in the static block below, which
     * runs after this line.
     */
    public static final DeferredHolder<ManasSkill, WaterGodReidaReiaSkill> WATER_GOD_REIDA_REIA =
            REGISTER.register("water_god_reida_reia", WaterGodReidaReiaSkill::new);

    static {
        // Each call maps a short path onto its current one; for example a stored
        // "misaria:dragon_god" resolves to "misaria:dragon_god_orsted". The old path must not also
        // be registered as its own entry, or the two ids would clash.
        alias("education_god", "education_god_quagmire");
        alias("dragon_god", "dragon_god_orsted");
        alias("man_god", "man_god_hitogami");
        alias("technique_god", "technique_god_laplace");
        alias("demon_god", "demon_god_laplace");
        alias("laplace", "magic_god_laplace");
    }

    /**
     * Both ids are built in the "misaria" namespace, so this helper cannot alias entries across
     * namespaces.
     */
    private static void alias(String oldPath, String newPath) {
        // Both locations go to the register's alias table, with the old id first and the id it now
        // resolves to second.
        REGISTER.addAlias(
                ResourceLocation.fromNamespaceAndPath("misaria", oldPath),
                ResourceLocation.fromNamespaceAndPath("misaria", newPath));
    }

    /**
     * Private so the class is never instantiated; all access is through the static holders.
     */
    private MisariaSkills() {
    }
}
