package cz.dorvezo.libsoftphone;

public final class RegistrationState {

    /**
     * Registration state of an account. The order follows R.array.registration_states.
     */
    public enum Type {
        None,
        Discovering,
        Registering,
        Unregistering,
        Registered,
        NotRegistered,
        Error,
    }
}
