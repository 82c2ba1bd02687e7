// Stand-in for DragonMinez's race character config: only its form costs and form names.
package com.dragonminez.common.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class RaceCharacterConfig {

    public final Map<String, List<Integer>> formSkillsCosts = new TreeMap<>();
    public final List<String> forms = new ArrayList<>();

    // Replaces the costs of one form group in memory; the file is left as it is.
    public void setFormSkillTpCosts(String group, Integer[] costs) {
        formSkillsCosts.put(group, Arrays.asList(costs));
        System.out.println("[DragonMinez stand-in] Set " + group + " costs to " + formSkillsCosts.get(group));
    }
}
