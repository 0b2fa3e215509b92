package dev.pelvino.rewards;

import dev.pelvino.config.RewardsConfig;

/** One weighted pool candidate plus its resolved reward. */
record Candidate(RewardsConfig.Entry entry, RewardService.Resolved resolved,
                 double weight, boolean recent) {
}
