// Stand-in for Tensura's ability-creation screen on the server: the choices a creator skill offered a player, and the player's pick.
package io.github.manasmods.tensura.ability.subclass;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class SkillCreationOffers {
    public record Offer(IAbilityCreator creator, ManasSkillInstance instance, int mode, List<ResourceLocation> choices) {}

    private static final Map<UUID, Offer> OPEN = new ConcurrentHashMap<>();

    private SkillCreationOffers() {}

    static void open(ServerPlayer player, Offer offer) { OPEN.put(player.getUUID(), offer); }

    /** The offer open on the player's screen, if any. */
    public static Optional<Offer> offer(ServerPlayer player) { return Optional.ofNullable(OPEN.get(player.getUUID())); }

    /** The player picks an offered skill: the creator is told first, then the skill is learned for the creator's timer, and the creator's mode cools down (a cooldown of 0 leaves the mode's own) and gains mastery. */
    public static boolean pick(ServerPlayer player, ResourceLocation choice) {
        Offer offer = OPEN.get(player.getUUID());
        if (offer == null || !offer.choices().contains(choice)) return false;
        OPEN.remove(player.getUUID());
        ManasSkill skill = SkillAPI.getSkillRegistry().get(choice);
        ManasSkillInstance selected = skill.createDefaultInstance();
        offer.creator().onCreateAbility(offer.instance(), player, selected);
        SkillHelper.learnSkill(player, selected, offer.creator().getCreatedSkillTimer(offer.instance(), player));
        int cooldown = offer.creator().getCreationCooldown(offer.instance(), player);
        if (cooldown > 0) offer.instance().setCoolDown(cooldown, offer.mode());
        offer.creator().onGainingCreatingMastery(offer.instance(), player);
        return true;
    }
}
