/*
 * Pins how AutoFlowState turns session and farm inputs into a dashboard Stage, the primary Action
 * for that stage, and the time of the next discovery. Each case passes resolve a fixed NOW. check
 * then compares the resolved stage, the action primaryAction gives for it, and the label the local
 * retry table gives for its ordinal. Because that table switches on ordinals, reordering the Stage
 * constants changes the expected labels even if resolve is untouched.
 */
package com.talnotia.skazkanexus.farm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AutoFlowStateTest {
    /**
     * Fixed clock in milliseconds; times in the cases are offsets from it, for example NOW -
     * 600_000L is ten minutes earlier.
     */
    private static final long NOW = 10_000_000L;

    /** What MainActivity.retryAutoFlowNow does for a stage's ordinal. */
    private static String retry(AutoFlowState.Stage stage) {
        // Ordinals 3, 4 and 5, and any ordinal above 11, fall through to passive.
        return switch (stage.ordinal()) {
            case 0 -> "session step";
            case 1, 2 -> "retry session";
            case 6 -> "resubmit plan";
            case 7, 9 -> "start farming";
            case 8 -> "discover now";
            case 10, 11 -> "discover or retry session";
            default -> "passive";
        };
    }

    /**
     * Every assertion carries why, so a failure names its case. Action and retry label are
     * computed from the resolved stage, not the expected one, so a wrong stage fails at the first
     * assertion.
     */
    private static void check(String why, AutoFlowState.Stage stage, AutoFlowState.Action action,
            String retry, AutoFlowState.Stage resolved) {
        assertEquals(why, stage, resolved);
        assertEquals(why, action, AutoFlowState.primaryAction(resolved));
        assertEquals(why, retry, retry(resolved));
    }

    @Test
    public void everyDashboardStateGetsItsNextStep() {
        FarmMode run = FarmMode.RUNNING;
        check("signed out", AutoFlowState.Stage.NEED_AUTH, AutoFlowState.Action.SIGN_IN, "session step",
                AutoFlowState.resolve(false, false, "stopped", false, run, false, true, 0L, "", 0L, NOW));
        check("sign-in demanded", AutoFlowState.Stage.NEED_AUTH, AutoFlowState.Action.SIGN_IN, "session step",
                AutoFlowState.resolve(true, true, "auth_required", false, run, false, true, 0L, "", NOW, NOW));
        // Starting with a timestamp five seconds old stays CONNECTING, while the next case,
        // connecting with one ten minutes old, is ATTENTION.
        check("starting", AutoFlowState.Stage.CONNECTING, AutoFlowState.Action.WAIT, "retry session",
                AutoFlowState.resolve(true, true, "starting", false, run, false, true, 0L, "", NOW - 5_000L, NOW));
        check("connect stuck", AutoFlowState.Stage.ATTENTION, AutoFlowState.Action.RETRY,
                "discover or retry session",
                AutoFlowState.resolve(true, true, "connecting", false, run, false, true, 0L, "", NOW - 600_000L, NOW));
        // Reconnecting with network_retry stays RECONNECTING although its timestamp is ten minutes
        // old.
        check("reconnecting", AutoFlowState.Stage.RECONNECTING, AutoFlowState.Action.RETRY, "retry session",
                AutoFlowState.resolve(true, true, "reconnecting", false, run, false, false, 0L, "network_retry",
                        NOW - 600_000L, NOW));
        check("interrupted", AutoFlowState.Stage.RECONNECTING, AutoFlowState.Action.RETRY, "retry session",
                AutoFlowState.resolve(true, true, "interrupted", false, run, false, false, 0L, "", NOW, NOW));
        check("conflict", AutoFlowState.Stage.ATTENTION, AutoFlowState.Action.RETRY, "discover or retry session",
                AutoFlowState.resolve(true, true, "session_conflict", false, run, false, false, 0L,
                        "steam_result_6", NOW, NOW));
        check("playing elsewhere", AutoFlowState.Stage.ATTENTION, AutoFlowState.Action.RETRY,
                "discover or retry session",
                AutoFlowState.resolve(true, true, "playing_blocked", false, run, false, false, 0L, "", NOW, NOW));
        check("discovering", AutoFlowState.Stage.DISCOVERING, AutoFlowState.Action.WAIT, "passive",
                AutoFlowState.resolve(true, true, "connected", true, run, false, true, 0L, "", NOW, NOW));
        // Differs from the discovering case only in the seventh argument true and the eighth
        // false, which turns WAIT into PAUSE.
        check("discovering while farming", AutoFlowState.Stage.FARMING_REFRESHING, AutoFlowState.Action.PAUSE,
                "passive", AutoFlowState.resolve(true, true, "connected", true, run, true, false, 0L, "", NOW, NOW));
        check("farming", AutoFlowState.Stage.FARMING, AutoFlowState.Action.PAUSE, "passive",
                AutoFlowState.resolve(true, true, "connected", false, run, true, false, NOW, "", NOW, NOW));
        // Identical to the farming case except the seventh argument is false, which yields
        // QUEUEING and a plan resubmit.
        check("queue not applied", AutoFlowState.Stage.QUEUEING, AutoFlowState.Action.RETRY, "resubmit plan",
                AutoFlowState.resolve(true, true, "connected", false, run, false, false, NOW, "", NOW, NOW));
        // Differs from the not-yet-discovered case only in the network_retry string, which moves
        // WAITING to ATTENTION.
        check("discovery retry pending", AutoFlowState.Stage.ATTENTION, AutoFlowState.Action.RETRY,
                "discover or retry session",
                AutoFlowState.resolve(true, true, "connected", false, run, false, true, 0L, "network_retry", NOW, NOW));
        // Differs from the not-yet-discovered case only in the ninth argument, NOW instead of 0L,
        // which gives IDLE instead of WAITING.
        check("nothing to farm", AutoFlowState.Stage.IDLE, AutoFlowState.Action.CHECK_NOW, "discover now",
                AutoFlowState.resolve(true, true, "connected", false, run, false, true, NOW, "", NOW, NOW));
        check("not yet discovered", AutoFlowState.Stage.WAITING, AutoFlowState.Action.CHECK_NOW,
                "discover or retry session",
                AutoFlowState.resolve(true, true, "connected", false, run, false, true, 0L, "", NOW, NOW));
        // With the same inputs, FarmMode PAUSED gives RESUME while STOPPED gives START; both retry
        // by starting the farm.
        check("paused", AutoFlowState.Stage.PAUSED, AutoFlowState.Action.RESUME, "start farming",
                AutoFlowState.resolve(true, true, "connected", false, FarmMode.PAUSED, false, false, NOW, "", NOW, NOW));
        check("stopped farm", AutoFlowState.Stage.STOPPED, AutoFlowState.Action.START, "start farming",
                AutoFlowState.resolve(true, true, "connected", false, FarmMode.STOPPED, false, false, NOW, "", NOW, NOW));
        // Differs from the last case only in the second argument; false gives STOPPED, true gives
        // WAITING.
        check("session off", AutoFlowState.Stage.STOPPED, AutoFlowState.Action.START, "start farming",
                AutoFlowState.resolve(true, false, "stopped", false, run, false, false, NOW, "", NOW, NOW));
        check("session wanted but down", AutoFlowState.Stage.WAITING, AutoFlowState.Action.CHECK_NOW,
                "discover or retry session",
                AutoFlowState.resolve(true, true, "stopped", false, run, false, false, NOW, "", NOW, NOW));
    }

    @Test
    public void nextDiscoveryPrefersPendingAttemptThenRediscoveryThenNow() {
        // A pending time is returned as is; 0L in the first argument falls back to NOW plus
        // REDISCOVERY_MS, and with both zero the result is 0L rather than REDISCOVERY_MS.
        assertEquals(NOW + 60_000L, AutoFlowState.nextDiscoveryAt(NOW + 60_000L, NOW));
        assertEquals(NOW + AutoFlowState.REDISCOVERY_MS, AutoFlowState.nextDiscoveryAt(0L, NOW));
        assertEquals(0L, AutoFlowState.nextDiscoveryAt(0L, 0L));
    }
}
