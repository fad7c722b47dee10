package cz.dorvezo.softphone;

import cz.dorvezo.libsoftphone.CallState;

import java.util.List;

/**
 * Supplies the call screen's control sets. CallActivity implements it itself; a whitelabel build
 * may provide its own cz.dorvezo.softphone.WhitelabelCallActivity instead.
 */
public interface IWhitelabelCallActivity
{
    /**
     * Which controls the call screen shows; a false field hides that control.
     */
    public static class CallStateFunctions
    {
        public boolean main;
        public boolean mute;
        public boolean speaker;
        public boolean keypad;
        public boolean hold;
        public boolean record;
        public boolean group;
        public boolean transfer;
        public boolean close;
        public boolean workspace;
        public boolean answer;
        public boolean ignore;
        public boolean reject;
        public boolean retry;
        public boolean hangup;
    }

    /**
     * Controls for a selected group (conference).
     */
    public CallStateFunctions getGroupStateFunctions();

    /**
     * Controls for a single call in the given state; null leaves the controls unchanged.
     */
    public CallStateFunctions getCallStateFunctions(CallState.Type state, List<?> calls);
}
