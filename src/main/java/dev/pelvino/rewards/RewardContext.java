package dev.pelvino.rewards;

import dev.pelvino.data.TourneyData;
import dev.pelvino.rules.RuleView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * The theme context a reward is rolled against. It can be stored on a PendingReward and rebuilt
 * later at claim time.
 */
public final class RewardContext {

    /** Theme types of the rule. */
    public final List<String> types;
    /** Themes of the rule. */
    public final Set<String> themes;
    public final int extraBonusRolls;
    public final String ruleName;

    public RewardContext(List<String> types, Set<String> themes, int extraBonusRolls, String ruleName) {
        // Both collections are defensive copies, so changes to the caller's lists do not leak in.
        // Null becomes empty, and the theme order is kept.
        this.types = types == null ? new ArrayList<>() : new ArrayList<>(types);
        this.themes = themes == null ? new LinkedHashSet<>() : new LinkedHashSet<>(themes);
        // A negative value is clamped to 0, so -2 becomes 0.
        this.extraBonusRolls = Math.max(0, extraBonusRolls);
        this.ruleName = ruleName == null ? "" : ruleName;
    }

    /** Capture a rule view as a context. */
    public static RewardContext of(RuleView view) {
        if (view == null) {
            return new RewardContext(null, null, 0, "");
        }
        // Takes a snapshot of the rule's themes at capture time, so later rule changes do not
        // affect stored rewards.
        return new RewardContext(view.themeTypes(), view.themes(), view.rule.extraBonusRolls, view.title());
    }

    /** Rebuild from a stored snapshot. */
    public static RewardContext of(TourneyData.PendingReward pending) {
        // Stored themes come back as a list, and the set drops duplicates while keeping order.
        return new RewardContext(pending.types, pending.themes == null ? null : new LinkedHashSet<>(pending.themes),
                pending.extraBonusRolls, pending.ruleName);
    }

    /** Store this context on a fresh pending reward entry. */
    public TourneyData.PendingReward toPending(String placement) {
        TourneyData.PendingReward p = new TourneyData.PendingReward();
        p.placement = placement;
        // Copies again, so the stored entry does not share lists with this context.
        p.types = new ArrayList<>(types);
        p.themes = new ArrayList<>(themes);
        p.extraBonusRolls = extraBonusRolls;
        p.ruleName = ruleName;
        return p;
    }

    /** A random theme type, or null if there are none. */
    public String randomType(Random rnd) {
        // Returns null for an empty types list instead of calling nextInt(0), which would throw.
        return types.isEmpty() ? null : types.get(rnd.nextInt(types.size()));
    }
}
