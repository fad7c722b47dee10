/*
 * Pairs the local and remote hold state of one call, as Instance.Calls.getHoldStates returns it.
 */
package cz.dorvezo.libsoftphone;

public final class HoldStates {
    public HoldStates(HoldState.Type local, HoldState.Type remote) {
        this.local = local;
        this.remote = remote;
    }

    public HoldState.Type local;
    public HoldState.Type remote;
}
