package cz.dorvezo.libsoftphone2;

public final class RecordState {

    /**
     * Recording state of one call; Initial until recording first starts.
     */
    public enum Type {
        Initial,
        Recording,
        Paused,
    }
}
