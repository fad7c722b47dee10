package cz.dorvezo.libsoftphone;

/**
 * The remote party of a call, as returned by Calls.getContact.
 */
public final class Contact {
    public Contact(String title, String username) {
        this.title = title;
        this.username = username;
    }

    public String title;
    public String username;
}
