/*
 * A tab host variant that keeps a list of back-to-call views instead of one. onCreate creates the
 * list, onStart adds the layout's own back_to_call view, and addBackToCallView lets more views
 * join. Every view added shares this activity as its click listener. While resumed, the activity
 * listens for call repository changes and applies the same visibility and text to each view in the
 * list.
 */
package cz.dorvezo.components;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.android.R;

import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.softphone.CallActivity;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

public class BackToCallTabActivity extends TabActivity
                                   implements View.OnClickListener,
                                              Softphone.CallRepositoryListener
{
    private List<View>  mBackToCallViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list must exist before onStart or any addBackToCallView call, since both append to
        // it.
        if (null == mBackToCallViews)
        {
            mBackToCallViews = new ArrayList<View>();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Each onStart appends the view it finds, with no check for one already in the list; a
        // repeated entry just gets the same update twice.
        addBackToCallView(findViewById(R.id.back_to_call));
    }

    public void addBackToCallView(View button)
    {
        // Null is ignored, so a findViewById result can be passed straight in when the layout has
        // no such view.
        if (null != button)
        {
            mBackToCallViews.add(button);
            button.setOnClickListener(this);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The activity syncs with the current count before registering, because changes made while
        // paused were not delivered.
        onCallRepositoryChanged(Softphone.Calls.getNonTerminalCallCount());
        Softphone.setCallRepositoryListener(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Softphone.setCallRepositoryListener(null);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            // Only views whose id is back_to_call react; views added with another id get the
            // listener but their clicks do nothing.
            case R.id.back_to_call:
                Util.cancelAllTransfers();
                startActivity(new Intent(this, CallActivity.class));
                break;
        }
    }

    @Override
    public void onCallRepositoryChanged(int nonTerminalCallCount)
    {
        // Visibility and transfer state are worked out once and shared by every view in the loop.
        final int state = nonTerminalCallCount > 0 ? View.VISIBLE : View.GONE;
        final boolean transfer = Util.getFirstCallBeeingTransfered()!=null;

        for (View v : mBackToCallViews)
        {
            try {
                Resources r = SoftphoneApplication.sInstance.getResources();
                TextView tv = (TextView) v;
                tv.setText(transfer?r.getText(R.string.cancel_transfer):r.getText(R.string.back_to_call));
            } catch (ClassCastException e) {
                
            }
            // This call sits outside the try, so a view that is not a TextView skips the text
            // change but still gets its visibility.
            v.setVisibility(state);
        }
    }
}
