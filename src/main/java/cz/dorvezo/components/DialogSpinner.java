package cz.dorvezo.components;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that, once given a DialogProvider, opens the provider's dialog instead of its own
 * choice list when clicked.
 */
public class DialogSpinner extends Spinner
{
    public interface DialogProvider
    {
        /**
         * A new dialog for each click; the spinner shows it.
         */
        Dialog getDialog();
    }

    private DialogProvider mDialogProvider;

    public DialogSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Null brings back the Spinner's own choice list.
     */
    public void setDialogProvider(DialogProvider provider)
    {
        mDialogProvider = provider;
    }

    @Override
    public boolean performClick()
    {
        if (mDialogProvider == null)
        {
            return super.performClick();
        }

        Dialog dialog = mDialogProvider.getDialog();
        if (dialog != null)
        {
            dialog.show();
        }
        return true;
    }
}
