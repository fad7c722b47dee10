/*
 * A list screen that shows a back-to-call view while at least one non-terminal call exists;
 * tapping it cancels all transfers and opens CallActivity. The view is looked up in onStart. While
 * the screen is resumed, it is the call repository listener. Each update sets the view's
 * visibility and switches its text between the cancel-transfer and back-to-call strings.
 */
package cz.dorvezo.components;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.facebook.android.R;

import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.softphone.CallActivity;
import cz.dorvezo.util.Util;

public class BackToCallListActivity extends ListActivity
                                    implements View.OnClickListener,
                                               Softphone.CallRepositoryListener
{
    private View mBackToCallView;

    @Override
    protected void onStart()
    {
        super.onStart();
        // onStart runs again after every restart, so the lookup and click binding happen only the
        // first time. The layout must contain a view with id back_to_call, or the
        // setOnClickListener call fails.
        if (null == mBackToCallView)
        {
            mBackToCallView = findViewById(R.id.back_to_call);
            mBackToCallView.setOnClickListener(this);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The screen syncs with the current count before it registers, because changes made while
        // it was paused were never delivered to it.
        onCallRepositoryChanged(Softphone.Calls.getNonTerminalCallCount());
        Softphone.setCallRepositoryListener(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Clearing the registration means callbacks arrive only while resumed; onResume syncs
        // again.
        Softphone.setCallRepositoryListener(null);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.back_to_call:
                Util.cancelAllTransfers();
                startActivity(new Intent(this, CallActivity.class));
                break;
        }
    }

    @Override
    public void onCallRepositoryChanged(int nonTerminalCallCount)
    {
        mBackToCallView.setVisibility(nonTerminalCallCount > 0 ? View.VISIBLE : View.GONE);
        final boolean transfer = Util.getFirstCallBeeingTransfered() != null;
        
        Resources r = SoftphoneApplication.sInstance.getResources();
        try {
            // If the view is not a TextView, the failed cast is caught, so only its visibility is
            // updated.
            TextView tv = (TextView) mBackToCallView;
            tv.setText(transfer?r.getText(R.string.cancel_transfer):r.getText(R.string.back_to_call));
        } catch (ClassCastException e) {
        }
    }
}
