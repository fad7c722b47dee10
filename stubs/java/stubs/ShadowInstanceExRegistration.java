// Stand-in for the native softphone library, for Robolectric: natives of InstanceEx.Registration
// (balance and voicemail per account).
package stubs;

import cz.dorvezo.libsoftphone.Balance;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.Voicemail;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = InstanceEx.Registration.class, isInAndroidSdk = false)
public class ShadowInstanceExRegistration {

    /** Null until the voicemail box reported a count for the account. */
    @Implementation
    protected static Voicemail.Record getVoicemail(String accountId) {
        return Engine.getVoicemail(accountId);
    }

    /** Null until the provider reported a balance for the account. */
    @Implementation
    protected static Balance.Record getBalance(String accountId) {
        return Engine.getBalance(accountId);
    }
}
