// Stand-in for Tensura's ReincarnationConfig: the skill and race pools a reincarnation draws from.
package io.github.manasmods.tensura.config;

import java.util.ArrayList;
import java.util.List;

public class ReincarnationConfig {
    public SkillPools Skills = new SkillPools();
    public RacePools Races = new RacePools();

    public static class SkillPools {
        public List<String> startingSkills = new ArrayList<>();
        public List<String> secondSkills = new ArrayList<>();
    }

    public static class RacePools {
        public List<String> startingRaces = new ArrayList<>();
        public List<String> randomRaces = new ArrayList<>();
        public List<String> reincarnationRaces = new ArrayList<>();
        public List<String> reincarnationRandomRaces = new ArrayList<>();
        public List<String> reincarnationRacesMastered = new ArrayList<>();
        public List<String> reincarnationRandomRacesMastered = new ArrayList<>();
    }
}
