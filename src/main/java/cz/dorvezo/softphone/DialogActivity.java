package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

/**
 * Shows the dialog numbered by the int extra "dialog" and finishes when it is closed.
 */
public class DialogActivity extends Activity
{
    /**
     * Shown after a call is placed on a "gv" account, which connects the call through its service
     * rather than through the call screen.
     */
    static final int DIALOG_GV_CALL = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int id = getIntent().getIntExtra("dialog", 0);
        if (id == DIALOG_GV_CALL)
        {
            showDialog(id);
        }
        else
        {
            finish();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_GV_CALL:
                return new AlertDialog.Builder(this)
                    .setMessage(R.string.dialog_gv_call)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            finish();
                        }
                    })
                    .create();

            default:
                return super.onCreateDialog(id);
        }
    }
}
