/*
 * Holds default per-account behaviour as overridable hooks. Most methods return their input
 * unchanged, return false or do nothing. A few answer real questions: the account-count rules come
 * from Settings.whitelabel, and balances are read through JNI.
 */
package cz.dorvezo.forms.data;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.rate.RateCache;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;

import java.util.Map;

public class AccountManagement {

    public interface RateCallback {

        public void onRate(String rate, String balance);

    }

    public AccountManagement( ) {
    }

    public String saveValue(String key, String value) {

        return value;
    }

    public String loadValue(String key, String value) {
        return value;
    }

    //allows to modify account before it is saved
    public void changeAccountSave(Map<String, Node> values) {


    }

    /**
     * Only two results exist: 1 when whitelabel is set, otherwise -1.
     */
    public int getMaxAccountCount() {
        if (Settings.whitelabel) {
            return 1;
        }

        return -1;
    }

    public boolean allowSwitchAccounts() {
        // Any value other than exactly 1, including -1, allows switching.
        return (this.getMaxAccountCount()!=1);
    }

    public String getBalance(String accountId) {
        return JNI.getBalanceForAccount(accountId);
    }

    public String getInCallBalance(String accountId, String number, RateCache.RateQueryCallcack callback, RateCache rateCache) {
        // The number, callback and rate cache are ignored, and the plain account balance is
        // returned.
        return getBalance(accountId) ;
    }

    public void handleContactButton(SoftphoneActivity activity) {

    }

    public boolean getNumberRate(String number, RateCallback callback) {

        return false;
    }

    //adapts number if needed before formatting
    public String changeStringBeforeFormatting(String number) {
        return number;
    }

    public String changeOpenWebButtonUrl(String url) {
        return url;
    }

    public void couponRequest(Context context) {

    }

    //adapts some details for some buttons
    public void adaptImageButton(View rl, View button) {

    }

    public void addEditTextToForm(TableRow parent, EditText et, TextView tv) {
        TableRow.LayoutParams labelLP = new TableRow.LayoutParams();
        // Layout margins are in pixels, so this keeps the label 5 pixels from the edit field.
        labelLP.rightMargin = 5;
        TableRow.LayoutParams editTextLP = new TableRow.LayoutParams();
        // Weight 1 lets the edit field take the row's remaining width after the label.
        editTextLP.weight = 1;
        parent.addView(tv, labelLP);
        parent.addView(et, editTextLP);
    }

    public boolean isUsernameEmpty(String name) {
        // A string made only of spaces is not treated as empty.
        return (name == null || name.equals(""));
    }
}
