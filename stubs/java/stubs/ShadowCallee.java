// Stand-in for the native softphone library, for Robolectric: natives of cz.dorvezo.jni.Callee
// (the number parser).
package stubs;

import cz.dorvezo.jni.Callee;
import cz.dorvezo.jni.CountryCodeRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = Callee.class, isInAndroidSdk = false)
public class ShadowCallee {

    @RealObject
    private Callee realCallee;

    private String number() {
        return ReflectionHelpers.getField(realCallee, "mNumber");
    }

    @Implementation
    protected CountryCodeRecord getCountryRecord() {
        return NumberParser.countryRecord(number());
    }

    @Implementation
    protected String humanReadable() {
        return NumberParser.humanReadable(number());
    }

    /** Nothing is held per number. */
    @Implementation
    protected void done() {
    }
}
