package dev.pelvino.tournament;

import java.util.UUID;

/** One pairing of a round. {@link Tournament} drives its state. */
public final class Match {

    public enum State { WAITING, IN_BATTLE, DONE }

    public final UUID a;
    public final UUID b;
    public State state = State.WAITING;

    /** Epoch millis: ready deadline, next reminder, next battle start attempt. */
    public long deadline;
    public long nextReminder;
    public long nextStartAttempt;

    /**
     * Set while the two are IN_BATTLE.
     */
    public UUID battleId;
    public int secondsWithoutBattle;
    public int startFailures;
    public int replays;
    /** The one extra minute after the deadline was given. */
    public boolean extended;
    public boolean readyA;
    public boolean readyB;
    /** Null while open, or when the match ended with no winner. */
    public UUID winner;

    public Match(UUID a, UUID b) {
        this.a = a;
        this.b = b;
    }

    public boolean involves(UUID id) {
        return a.equals(id) || b.equals(id);
    }

    public UUID other(UUID id) {
        // Any id that is not a returns a, even one outside this match.
        return a.equals(id) ? b : a;
    }

    public void setReady(UUID id) {
        // An id outside the match changes nothing.
        if (a.equals(id)) readyA = true;
        else if (b.equals(id)) readyB = true;
    }

    public boolean isReady(UUID id) {
        // False for an id that is neither player.
        return a.equals(id) ? readyA : b.equals(id) && readyB;
    }
}
