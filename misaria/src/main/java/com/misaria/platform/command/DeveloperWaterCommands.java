/*
 * Builds the Brigadier command trees for developer tools. The "developer" root is gated by
 * authorized() and holds Dragon God adaptation editing and per-player progression counters. The
 * separate "water" root instead checks permission level 2 on each subcommand, and its subcommands
 * edit Water Art unlock and mastery masks. Every executor resolves the caller through player(),
 * which reports a failure and yields null for non-player sources, and returns 0 on failure or 1 on
 * success. Progress counters are routed to one of two stores by konosubaTracks(). Adaptation
 * writes are followed by syncAdaptations(). Water edits that remove arts also clear session and
 * discovery runtime state.
 */
package com.misaria.platform.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.misaria.feature.konosuba.data.KonosubaData;
import com.misaria.feature.mushoku.adaptation.data.AdaptationData;
import com.misaria.feature.mushoku.adaptation.menu.AdaptationRegistryMenu;
import com.misaria.feature.mushoku.skill.DragonGodSkill;
import com.misaria.feature.water.data.WaterDiscoveryRuntime;
import com.misaria.feature.water.data.WaterStyleData;
import com.misaria.feature.water.skill.WaterSaintSkill;
import com.misaria.platform.config.MisariaConfig;
import com.misaria.registry.MisariaSkills;
import com.misaria.shared.persistence.MisariaPlayerData;
import com.misaria.shared.progression.ContentAvailability;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * A static holder that cannot be instantiated; command() and waterCommand() each return an
 * independent root builder for a caller to register.
 */
final class DeveloperWaterCommands {
    /**
     * The requires predicate sits on the root literal, so Brigadier hides and rejects every child
     * under "developer" whenever authorized() returns false.
     */
    static LiteralArgumentBuilder<CommandSourceStack> command() {
        return Commands.literal("developer").requires(DeveloperWaterCommands::authorized).then(dragonGod()).then(progress());
    }
    /**
     * The "water" literal itself has no requirement; each of the eight children adds
     * hasPermission(2) separately, so the developer config flag and authorized() do not apply to
     * this tree.
     */
    static LiteralArgumentBuilder<CommandSourceStack> waterCommand() {
        LiteralArgumentBuilder<CommandSourceStack> water = Commands.literal("water");
        water.then(Commands.literal("status").requires(source -> source.hasPermission(2)).executes(c -> status(c.getSource())));
        water.then(Commands.literal("normalize").requires(source -> source.hasPermission(2)).executes(c -> normalize(c.getSource())));
        water.then(Commands.literal("reset").requires(source -> source.hasPermission(2)).executes(c -> reset(c.getSource())));
        water.then(Commands.literal("clearSessions").requires(source -> source.hasPermission(2)).executes(c -> clearSessions(c.getSource())));
        // When the word is "all", Brigadier picks the literal child rather than the art argument,
        // so findArt never receives "all". Suggestions come from artIds(), which includes the
        // "final" alias. The unlearn and master lines below follow the same shape.
        water.then(Commands.literal("unlock").requires(source -> source.hasPermission(2)).then(Commands.literal("all").executes(c -> unlockAll(c.getSource()))).then(Commands.argument("art", StringArgumentType.word()).suggests((c,b) -> SharedSuggestionProvider.suggest(artIds(), b)).executes(c -> unlock(c.getSource(), StringArgumentType.getString(c, "art")))));
        water.then(Commands.literal("unlearn").requires(source -> source.hasPermission(2)).then(Commands.literal("all").executes(c -> unlearnAll(c.getSource()))).then(Commands.argument("art", StringArgumentType.word()).suggests((c,b) -> SharedSuggestionProvider.suggest(artIds(), b)).executes(c -> unlearn(c.getSource(), StringArgumentType.getString(c, "art")))));
        water.then(Commands.literal("master").requires(source -> source.hasPermission(2)).then(Commands.literal("all").executes(c -> masterAll(c.getSource()))).then(Commands.argument("art", StringArgumentType.word()).suggests((c,b) -> SharedSuggestionProvider.suggest(artIds(), b)).executes(c -> master(c.getSource(), StringArgumentType.getString(c, "art")))));
        return water;
    }

    /**
     * "set" only accepts values of at least 0 through longArg(0), while "add" accepts any long,
     * including negatives. "clear <track>" reuses setProgress with 0 instead of having its own
     * writer.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> progress() {
        return Commands.literal("progress")
                .then(Commands.literal("status")
                        .executes(context -> progressStatus(context.getSource())))
                .then(Commands.literal("set")
                        .then(progressTrack()
                                .then(Commands.argument("value", LongArgumentType.longArg(0))
                                        .executes(context -> setProgress(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "track"),
                                                LongArgumentType.getLong(context, "value"))))))
                .then(Commands.literal("add")
                        .then(progressTrack()
                                .then(Commands.argument("value", LongArgumentType.longArg())
                                        .executes(context -> addProgress(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "track"),
                                                LongArgumentType.getLong(context, "value"))))))
                .then(Commands.literal("clear")
                        .then(Commands.literal("all")
                                .executes(context -> clearProgress(context.getSource())))
                        .then(progressTrack()
                                .executes(context -> setProgress(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "track"),
                                        0))));
    }

    /**
     * A fresh builder is returned on each call so that set, add and clear each get their own
     * "track" node. Any word parses here; validation against progressTracks() happens in the
     * executors.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> progressTrack() {
        return Commands.argument("track", StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(progressTracks(), builder));
    }

    /**
     * Sends one header line and then one line per track, in the order of progressTracks(), with
     * each value read through progressValue so it comes from the right store.
     */
    private static int progressStatus(CommandSourceStack source) {
        ServerPlayer player = player(source);
        if (player == null) return 0;
        source.sendSuccess(() -> Component.literal("Developer progression:"), false);
        for (String track : progressTracks()) {
            source.sendSuccess(() -> Component.literal("- " + track + ": " + progressValue(player, track)), false);
        }
        return 1;
    }

    /**
     * The track is checked against progressTracks() before any write. When the source is not a
     * player, player() has already reported that, so the unknown-track message is only sent for
     * real players. The confirmation reads the value back from the store instead of echoing the
     * argument.
     */
    private static int setProgress(CommandSourceStack source, String track, long value) {
        ServerPlayer player = player(source);
        if (player == null || !progressTracks().contains(track)) {
            if (player != null) source.sendFailure(Component.literal("Unknown developer progress track: " + track));
            return 0;
        }
        setProgressValue(player, track, value);
        source.sendSuccess(() -> Component.literal("Set " + track + " to " + progressValue(player, track) + "."), false);
        return 1;
    }

    private static int addProgress(CommandSourceStack source, String track, long value) {
        ServerPlayer player = player(source);
        if (player == null || !progressTracks().contains(track)) {
            if (player != null) source.sendFailure(Component.literal("Unknown developer progress track: " + track));
            return 0;
        }
        // The sum is clamped at 0. For example, a stored 5 plus -8 gives max(0, -3) = 0. A sum
        // that overflows long wraps negative and is therefore also stored as 0.
        setProgressValue(player, track, Math.max(0, progressValue(player, track) + value));
        source.sendSuccess(() -> Component.literal("Updated " + track + " to " + progressValue(player, track) + "."), false);
        return 1;
    }

    /**
     * Writes 0 to every listed track, which reaches both KonosubaData and MisariaPlayerData
     * through setProgressValue.
     */
    private static int clearProgress(CommandSourceStack source) {
        ServerPlayer player = player(source);
        if (player == null) return 0;
        for (String track : progressTracks()) setProgressValue(player, track, 0L);
        source.sendSuccess(() -> Component.literal("Cleared all developer progression counters."), false);
        return 1;
    }

    /**
     * These 36 names are the only tracks the set, add and clear commands accept, and they also
     * drive suggestions and the status order. Every name in konosubaTracks() appears here too.
     */
    private static List<String> progressTracks() {
        return List.of(
                "mastered_spells",
                "dragon_king_kills",
                "manipulation_tames",
                "originator_villager_kills",
                "trickster_victories",
                "dragon_bosses",
                "manipulator_powerful_targets",
                "north_bosses",
                "fencer_sword_kills",
                "fencer_sword_bosses",
                "undead_undetected_kills",
                "death_bosses",
                "fighting_bosses",
                "originator_copied",
                "originator_bosses",
                "demonic_disassembled",
                "demonic_bosses",
                "demonic_hostile_kills",
                "created_techniques",
                "created_magic",
                "magic_god_bosses",
                "physical_damage_survived",
                "skill_thefts",
                "total_thefts",
                "rear_kills",
                "priest_purifications",
                "priest_resurrections",
                "priest_arch_daemons",
                "priest_daemons",
                "explosion_kills",
                "explosion_bosses",
                "explosion_magicules",
                "crusader_damage",
                "crusader_protected",
                "crusader_bosses",
                "crusader_decoy_mobs"
        );
    }

    /**
     * A track in konosubaTracks() is read from KonosubaData and every other track from
     * MisariaPlayerData. setProgressValue uses the same split, so both methods must keep
     * checking the same list.
     */
    private static long progressValue(ServerPlayer player, String track) {
        return konosubaTracks().contains(track)
                ? KonosubaData.count(player, track)
                : MisariaPlayerData.progress(player, track);
    }

    private static void setProgressValue(ServerPlayer player, String track, long value) {
        if (konosubaTracks().contains(track)) {
            KonosubaData.setCount(player, track, value);
        } else {
            MisariaPlayerData.setProgress(player, track, value);
        }
    }

    /**
     * These 14 names are routed to KonosubaData. The remaining 22 names from progressTracks() go
     * to MisariaPlayerData.
     */
    private static List<String> konosubaTracks() {
        return List.of(
                "skill_thefts","total_thefts","rear_kills","priest_purifications","priest_resurrections","priest_arch_daemons","priest_daemons",
                "explosion_kills","explosion_bosses","explosion_magicules","crusader_damage","crusader_protected","crusader_bosses","crusader_decoy_mobs");
    }

    /**
     * In the adaptation subtree, "set" allows 0 or more hits and "add" requires at least 1.
     * "complete" jumps straight to the configured immunity hit count. "clear" takes either "all"
     * or a single identity. "resetRebirth" sits beside "adaptation" under the same "dragonGod"
     * literal.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> dragonGod() {
        LiteralArgumentBuilder<CommandSourceStack> adaptation = Commands.literal("adaptation")
                .then(Commands.literal("status")
                        .executes(context -> adaptationStatus(context.getSource())))
                .then(Commands.literal("set")
                        .then(adaptationIdentity()
                                .then(Commands.argument("hits", IntegerArgumentType.integer(0))
                                        .executes(context -> setAdaptation(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "identity"),
                                                IntegerArgumentType.getInteger(context, "hits"))))))
                .then(Commands.literal("add")
                        .then(adaptationIdentity()
                                .then(Commands.argument("hits", IntegerArgumentType.integer(1))
                                        .executes(context -> addAdaptation(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "identity"),
                                                IntegerArgumentType.getInteger(context, "hits"))))))
                .then(Commands.literal("complete")
                        .then(adaptationIdentity()
                                .executes(context -> completeAdaptation(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "identity")))))
                .then(Commands.literal("clear")
                        .then(Commands.literal("all")
                                .executes(context -> clearAdaptations(context.getSource())))
                        .then(adaptationIdentity()
                                .executes(context -> clearAdaptation(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "identity")))));
        return Commands.literal("dragonGod")
                .then(adaptation)
                .then(Commands.literal("resetRebirth")
                        .executes(context -> resetDragonGodRebirth(context.getSource())));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> adaptationIdentity() {
        // Suggestions list the caller's current adaptation identities. A source with no player
        // gets an empty stream instead of an error. The argument itself still accepts any single
        // word, not only the suggested ones.
        return Commands.argument("identity", StringArgumentType.word())
                .suggests((context, builder) -> {
                    ServerPlayer player = context.getSource().getPlayer();
                    return SharedSuggestionProvider.suggest(
                            player == null ? Stream.empty() : AdaptationData.entries(player).keySet().stream(),
                            builder);
                });
    }

    private static int adaptationStatus(CommandSourceStack source) {
        ServerPlayer player = player(source);
        if (player == null) return 0;
        Map<String, Integer> entries = AdaptationData.entries(player);
        // An entry counts as complete when its reduction is at least 0.9999, so a float result
        // just below 1.0 still counts as full reduction.
        int complete = (int) entries.values().stream().filter(hits -> AdaptationData.reductionForHits(hits) >= 0.9999F).count();
        source.sendSuccess(() -> Component.literal("Dragon God adaptations: " + entries.size() + " total, " + complete + " complete"), false);
        // Shows at most 12 entries, highest hit counts first. The percentage is the reduction
        // times 100, rounded; for example, 0.456 prints as 46%.
        entries.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(12).forEach(entry ->
                source.sendSuccess(() -> Component.literal("- " + entry.getKey() + ": " + entry.getValue() + " hits (" + Math.round(AdaptationData.reductionForHits(entry.getValue()) * 100.0F) + "%)"), false));
        return 1;
    }

    private static int setAdaptation(CommandSourceStack source, String identity, int hits) {
        ServerPlayer player = player(source);
        if (player == null) return 0;
        AdaptationData.setHits(player, identity, hits);
        // Every adaptation write in this class calls syncAdaptations() right after changing
        // AdaptationData and before replying.
        syncAdaptations(player);
        source.sendSuccess(() -> Component.literal("Set adaptation " + identity + " to " + hits + " hits (" + Math.round(AdaptationData.reductionForHits(hits) * 100.0F) + "%)."), false);
        return 1;
    }

    private static int addAdaptation(CommandSourceStack source, String identity, int hits) {
        ServerPlayer player = player(source);
        if (player == null) return 0;
        int updated;
        // If addHits throws ArithmeticException on overflow, the count saturates at
        // Integer.MAX_VALUE and is stored explicitly. For example, MAX_VALUE - 5 plus 10 ends up
        // as MAX_VALUE.
        try {
            updated = AdaptationData.addHits(player, identity, hits);
        } catch (ArithmeticException ignored) {
            updated = Integer.MAX_VALUE;
            AdaptationData.setHits(player, identity, updated);
        }
        syncAdaptations(player);
        // Copies updated into an effectively final local, because the message lambda cannot
        // capture a variable that is assigned in two branches.
        final int finalHits = updated;
        source.sendSuccess(() -> Component.literal("Added adaptation hits to " + identity + ": " + finalHits + " total (" + Math.round(AdaptationData.reductionForHits(finalHits) * 100.0F) + "%)."), false);
        return 1;
    }

    private static int completeAdaptation(CommandSourceStack source, String identity) {
        // Delegates to setAdaptation with the configured immunity hit count, so the player check,
        // the sync and the reply are exactly the same as for "set".
        return setAdaptation(source, identity, MisariaConfig.VALUES.adaptationImmunityHits.get());
    }

    private static int clearAdaptation(CommandSourceStack source, String identity) {
        ServerPlayer player = player(source);
        if (player == null) return 0;
        AdaptationData.remove(player, identity);
        syncAdaptations(player);
        source.sendSuccess(() -> Component.literal("Cleared adaptation " + identity + "."), false);
        return 1;
    }

    private static int clearAdaptations(CommandSourceStack source) {
        ServerPlayer player = player(source);
        if (player == null) return 0;
        AdaptationData.clear(player);
        syncAdaptations(player);
        source.sendSuccess(() -> Component.literal("Cleared all Dragon God adaptations."), false);
        return 1;
    }

    private static int resetDragonGodRebirth(CommandSourceStack source) {
        ServerPlayer player = player(source);
        if (player == null) return 0;
        // Ownership of the Dragon God skill is checked first. Without it, the reset is refused and
        // returns 0, and DragonGodSkill is never called.
        if (SkillAPI.getSkillsFrom(player).getSkill(MisariaSkills.DRAGON_GOD.get()).isEmpty()) {
            source.sendFailure(Component.literal("Dragon God is not owned; no rebirth state exists to reset."));
            return 0;
        }
        DragonGodSkill.resetRebirthAfterRespawn(player);
        source.sendSuccess(() -> Component.literal("Reset Dragon God rebirth charges and cycle."), false);
        return 1;
    }

    private static void syncAdaptations(ServerPlayer player) {
        AdaptationRegistryMenu.onProgressUpdated(player);
    }

    /**
     * Both the config flag and permission level 4 are required for any source. An entity source
     * additionally has to be a ServerPlayer that ContentAvailability allows, so commands run as
     * another entity fail.
     */
    static boolean authorized(CommandSourceStack source) {
        if (!MisariaConfig.VALUES.enableDeveloperCommands.get() || !source.hasPermission(4)) return false;
        if (source.getEntity() == null) return true; // non-entity sources such as the console
        return source.getEntity() instanceof ServerPlayer player && ContentAvailability.canUse(player);
    }

    /**
     * Any exception from getPlayerOrException becomes a translatable failure message and a null
     * return. Callers treat null as "return 0" without sending a second player message.
     */
    private static ServerPlayer player(CommandSourceStack source) {
        try { return source.getPlayerOrException(); }
        catch (Exception ignored) { source.sendFailure(Component.translatable("command.misaria.player_only")); return null; }
    }
    /**
     * Prints two lines: the stored schema, the art and mastered masks and the two initialized
     * flags, then which carrier skills the player owns. When both skills are owned, the carrier
     * line is yellow and notes that Water God takes precedence.
     */
    private static int status(CommandSourceStack source) {
        ServerPlayer player = player(source); if (player == null) return 0;
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        boolean unique = skills.getSkill(MisariaSkills.WATER_SAINT.get()).isPresent();
        boolean ultimate = skills.getSkill(MisariaSkills.WATER_GOD_REIDA_REIA.get()).isPresent();
        source.sendSuccess(() -> Component.literal("Water schema " + WaterStyleData.schemaVersion(player) + ", arts=" + WaterStyleData.artMask(player) + ", mastered=" + WaterStyleData.masteredMask(player) + ", uniqueInitialized=" + WaterStyleData.uniqueInitialized(player) + ", ultimateInitialized=" + WaterStyleData.ultimateInitialized(player)), false);
        source.sendSuccess(() -> Component.literal("Carriers: Water Style=" + unique + ", Water God=" + ultimate + (unique && ultimate ? " (conflict: Water God is authoritative)" : "")).withStyle(unique && ultimate ? ChatFormatting.YELLOW : ChatFormatting.GRAY), false);
        return 1;
    }
    private static int normalize(CommandSourceStack source) {
        ServerPlayer player = player(source); if (player == null) return 0;
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        // Ownership of both skills is read from the live skill storage and handed to
        // reconcileOwnership, which brings the stored Water data in line with what the player
        // actually holds.
        WaterStyleData.reconcileOwnership(player, skills.getSkill(MisariaSkills.WATER_SAINT.get()).isPresent(), skills.getSkill(MisariaSkills.WATER_GOD_REIDA_REIA.get()).isPresent());
        source.sendSuccess(() -> Component.literal("Water progression ownership normalized."), false);
        // Returns the result of status(), so a normalize, and through it a reset, ends by printing
        // the state after the change.
        return status(source);
    }
    private static int reset(CommandSourceStack source) {
        ServerPlayer player = player(source); if (player == null) return 0;
        // Clears active sessions, discovery runtime state and stored Water data, then normalizes
        // against the owned skills. That normalize call also prints status.
        clearEditedProgressRuntime(player); WaterStyleData.clear(player); return normalize(source);
    }
    private static int unlock(CommandSourceStack source, String id) {
        // findArt runs before the player null check. A non-player source that also gives an
        // unknown art therefore receives two failure messages.
        ServerPlayer player = player(source); WaterStyleData.Art art = findArt(id);
        if (player == null || art == null) { if (art == null) source.sendFailure(Component.literal("Unknown Water Art: " + id)); return 0; }
        WaterStyleData.grant(player, art); source.sendSuccess(() -> Component.literal("Unlocked " + art.id()), false); return 1;
    }
    private static int unlockAll(CommandSourceStack source) {
        ServerPlayer player = player(source); if (player == null) return 0;
        // Sets the low n bits, one per Art constant. With 5 constants, for example, (1 << 5) - 1 =
        // 31, which is binary 11111. The mastered mask is left as it was.
        WaterStyleData.setArtMask(player, (1 << WaterStyleData.Art.values().length) - 1);
        source.sendSuccess(() -> Component.literal("Unlocked all Water Arts"), false); return 1;
    }
    private static int unlearn(CommandSourceStack source, String id) {
        ServerPlayer player = player(source); WaterStyleData.Art art = findArt(id);
        if (player == null || art == null) { if (art == null) source.sendFailure(Component.literal("Unknown Water Art: " + id)); return 0; }
        // This is captured before revoke, so it records whether the final art was held beforehand.
        // It is always false when the final art itself is the one being unlearned.
        boolean removedFinal = art != WaterStyleData.Art.DEPRIVATION_SWORD_KINGDOM && WaterStyleData.hasArt(player, WaterStyleData.Art.DEPRIVATION_SWORD_KINGDOM);
        // A false result means nothing was revoked. The command then returns 0 and leaves the
        // runtime state untouched.
        if (!WaterStyleData.revoke(player, art)) {
            source.sendFailure(Component.literal(art.id() + " is not learned or mastered."));
            return 0;
        }
        // Runtime state is cleared only after a successful revoke, so active sessions and
        // discovery state cannot keep referring to arts the player no longer has.
        clearEditedProgressRuntime(player);
        source.sendSuccess(() -> Component.literal("Unlearned " + art.id() + (removedFinal ? " and revoked dependent deprivation_sword_kingdom progression." : ".")), false); return 1;
    }
    private static int unlearnAll(CommandSourceStack source) {
        ServerPlayer player = player(source); if (player == null) return 0;
        // Unlike unlearn, this always clears the runtime and returns 1. The changed flag only
        // selects which message is sent.
        boolean changed = WaterStyleData.revokeAll(player);
        clearEditedProgressRuntime(player);
        source.sendSuccess(() -> Component.literal(changed ? "Unlearned all Water Arts and cleared dependent progression." : "Water Art progression was already empty."), false); return 1;
    }
    /**
     * Clears both the active Water sessions and the discovery runtime. reset, unlearn and
     * unlearnAll all call this, whereas clearSessions clears only the first of the two.
     */
    private static void clearEditedProgressRuntime(ServerPlayer player) {
        WaterSaintSkill.clearRuntime(player);
        WaterDiscoveryRuntime.clear(player);
    }
    private static int master(CommandSourceStack source, String id) {
        ServerPlayer player = player(source); WaterStyleData.Art art = findArt(id);
        if (player == null || art == null) { if (art == null) source.sendFailure(Component.literal("Unknown Water Art: " + id)); return 0; }
        // Grants the art first and then ORs its bit into the existing mastered mask, so arts that
        // were already mastered stay mastered.
        WaterStyleData.grant(player, art); WaterStyleData.setMasteredMask(player, WaterStyleData.masteredMask(player) | art.bit());
        source.sendSuccess(() -> Component.literal("Mastered " + art.id()), false); return 1;
    }
    private static int masterAll(CommandSourceStack source) {
        ServerPlayer player = player(source); if (player == null) return 0;
        // Writes the same all-bits value to both masks, so every art ends up both learned and
        // mastered, whatever the earlier state was.
        int all = (1 << WaterStyleData.Art.values().length) - 1; WaterStyleData.setArtMask(player, all); WaterStyleData.setMasteredMask(player, all);
        source.sendSuccess(() -> Component.literal("Mastered all Water Arts"), false); return 1;
    }
    private static int clearSessions(CommandSourceStack source) {
        ServerPlayer player = player(source); if (player == null) return 0;
        // Clears only the WaterSaintSkill sessions. Discovery runtime and stored progression are
        // left unchanged.
        WaterSaintSkill.clearRuntime(player); source.sendSuccess(() -> Component.literal("Cleared active Water sessions"), false); return 1;
    }
    private static List<String> artIds() {
        // The stream's toList() result cannot be modified, so it is copied into an ArrayList
        // before the "final" alias is appended after the real art ids.
        ArrayList<String> ids = new ArrayList<>(Arrays.stream(WaterStyleData.Art.values()).map(WaterStyleData.Art::id).toList());
        ids.add("final");
        return ids;
    }
    private static WaterStyleData.Art findArt(String id) {
        // Lowercasing with Locale.ROOT makes matching case-insensitive and independent of the
        // server locale. "final" maps to DEPRIVATION_SWORD_KINGDOM, and any unmatched id gives
        // null, which every caller reports as an unknown Water Art.
        String normalized = id.toLowerCase(Locale.ROOT);
        return normalized.equals("final") ? WaterStyleData.Art.DEPRIVATION_SWORD_KINGDOM : Arrays.stream(WaterStyleData.Art.values())
            .filter(art -> art.id().equals(normalized)).findFirst().orElse(null);
    }
    private DeveloperWaterCommands() {}
}
