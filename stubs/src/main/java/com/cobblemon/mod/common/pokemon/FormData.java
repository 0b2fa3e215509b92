// Stand-in for Cobblemon's FormData: a form's labels and base stats; not the real mod.
package com.cobblemon.mod.common.pokemon;

import java.util.Map;
import java.util.Set;

public class FormData {
    private final Set<String> labels;
    private final Map<String, Integer> baseStats;

    public FormData(Set<String> labels, Map<String, Integer> baseStats) {
        this.labels = labels;
        this.baseStats = baseStats;
    }

    public Set<String> getLabels() {
        return labels;
    }

    public Map<String, Integer> getBaseStats() {
        return baseStats;
    }
}
