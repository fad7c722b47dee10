package cz.dorvezo.libsoftphone;

public final class NetworkType {

    /**
     * The network the calls and the registration go through.
     */
    public enum Type {
        None,
        Mobile,
        Wifi,
    }
}
