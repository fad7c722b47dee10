package cz.dorvezo.util;

/**
 * A settings screen that saves what it shows when left with the Back key.
 */
public abstract class SaveOnBackKeyActivity extends SoftphoneActivity {

    /**
     * Writes the screen's values back to where they came from.
     */
    protected abstract void save();

    @Override
    public void onBackPressed() {
        save();
        finish();
    }
}
