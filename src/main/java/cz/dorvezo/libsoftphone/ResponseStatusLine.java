package cz.dorvezo.libsoftphone;

/**
 * Status line of a SIP response, as returned by Calls.getInviteResponseStatusLine.
 */
public final class ResponseStatusLine {
}
