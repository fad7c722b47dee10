package cz.dorvezo.libsoftphone;

/**
 * Status code and reason phrase of a SIP response.
 */
public final class ResponseStatusLine {
    public ResponseStatusLine(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public int code;
    public String reason;
}
