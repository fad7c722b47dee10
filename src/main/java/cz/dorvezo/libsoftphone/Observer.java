/*
 * Callback set registered through Instance.setObserver; events carry ids or formatted strings, and
 * handleThrowable receives thrown errors.
 */
package cz.dorvezo.libsoftphone;

public interface Observer {
    void onRegistrationStateChanged(String registrationState);
    void onCallStateChanged(String callId);
    void onCallHoldStateChanged(String callId);
    void onCallRate(String ratePriceFormatted);
    void onIncomingCall(String accounId);
    void onBalance(String balance);
    void onDNSQueryDone(long requestId, DNSSRVRecord[] records);
    void handleThrowable(Throwable t);
}
