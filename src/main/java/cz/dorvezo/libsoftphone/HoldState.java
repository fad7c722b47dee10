/*
 * Namespaces the Type enum used for local and remote hold states.
 */
package cz.dorvezo.libsoftphone;

public final class HoldState {

    public enum Type {
        None,
        Active,
        Pending,
        Held,
    }
}
