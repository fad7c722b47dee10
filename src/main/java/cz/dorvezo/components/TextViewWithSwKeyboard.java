/*
 * A dial-number widget that stacks a display TextView and an EditText, showing only one at a time.
 * The raw text lives in mText while not editing and in the EditText while editing. setText,
 * addChar, deleteChar and edit-mode changes each call changedInternal. changedInternal formats the
 * number through Callee, shows that formatted form, passes the raw text and a country flag to the
 * listener, and refits the font. Font size is searched one pixel at a time until the text fits 90%
 * of the width and a fixed height.
 */
package cz.dorvezo.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.R;

import cz.dorvezo.jni.Callee;
import cz.dorvezo.jni.CountryCodeRecord;

public class TextViewWithSwKeyboard extends LinearLayout
{
    /**
     * EditText is used during editing, TextView when not editing
     */
    EditText mEditText;
    /**
     * While editing, mText may be stale; getText and leaving edit mode copy the EditText contents
     * into it.
     */
    TextView mTextView;
    //text is here only to store the state while not editing.
    private String mText;
    /**
     * True while the EditText is the visible child.
     */
    private boolean mEditing;
    private ChangeInterface mChangedInterface;

    public TextViewWithSwKeyboard(Context context)
    {
        super(context);
        init();
    }

    public TextViewWithSwKeyboard(Context context, AttributeSet attrs)
    {
        super(context,attrs);
        init();
    }

    public String getText()
    {
        if(mEditing)
        {
            mText = mEditText.getText().toString();
        }
        return mText;
    }
    /**
     * Both views get the raw text, but changedInternal then replaces the TextView's text with the
     * formatted number.
     */
    public void setText(String text)
    {
        mText = text;
        mEditText.setText(mText);
        mTextView.setText(mText);
        changedInternal();
    }
    public void setEditing(boolean editing)
    {
        setEditingInternal(editing, true);
    }
    /**
     * callListener lets addChar skip the notification here, because it sends its own after
     * appending. A call with the current state does nothing.
     */
    private void setEditingInternal(boolean editing, boolean callListener)
    {
        if(editing != mEditing)
        {
            if(mEditing) 
            {
                // The typed text must be captured before the EditText is hidden; the soft keyboard
                // is then hidden through the TextView's window token.
                mText = mEditText.getText().toString();
                mTextView.setText(mText);
                mEditText.setVisibility(View.GONE);
                mTextView.setVisibility(View.VISIBLE);
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mTextView.getWindowToken(), 0);
            }
            else
            {
                mEditText.setText(mText);
                mEditText.setVisibility(View.VISIBLE);
                mTextView.setVisibility(View.GONE);
                // Focus moves to the EditText so keyboard input reaches it.
                mEditText.requestFocus();
            }
            // The flag is set before notifying, so the listener sees the new mode.
            mEditing = editing;
            if(callListener)
                changedInternal();
        }
    }
    public void addChar(char c)
    {
        // Leaving edit mode first pulls any typed text into mText. For example, if the EditText
        // holds "12", addChar('3') gives "123".
        setEditingInternal(false, false);
        mText = mText + c;
        mTextView.setText(mText);
        changedInternal();
    }
    public void deleteChar()
    {
        // Unlike addChar, this goes through setEditing, so leaving edit mode notifies once and the
        // deletion notifies again. Empty text is left as it is.
        setEditing(false);
        int length = mText.length();
        if(length != 0)
        {
            mText = mText.substring(0,length-1);
            mTextView.setText(mText);
            changedInternal();
        }
    }
    
    ////////////////////// Implementation
    
    private void init()
    {
        setOrientation(LinearLayout.VERTICAL);
        mText = "";
        Context c = getContext();
        int textColor = c.getResources().getColor(R.color.dialing_text_color);
        
        mTextView = new TextView(c,null,0);
        mTextView.setText(mText);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setTextColor(textColor);
        
        LinearLayout.LayoutParams ll = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        addView(mTextView, ll);
        
        mEditText = new EditText(c, null, 0);
        mEditText.setFocusable(true);
        mEditText.setFocusableInTouchMode(true);
        mEditText.setClickable(true); 
        mEditText.setGravity(Gravity.CENTER);
        mEditText.setTextColor(textColor);
        // The EditText's font is refitted on every edit, so long numbers shrink while typing.
        mEditText.addTextChangedListener(new TextWatcher()
        {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count){}
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override public void afterTextChanged(Editable s)
            {
                updateFontSize(mEditText);
            }
        });
        mEditText.setText(mText);
        addView(mEditText,ll);
        // Starting from true makes the next call take the branch that hides the EditText and shows
        // the TextView; if it were false, the equal-state check would skip that.
        mEditing = true; //to force setEditing(false) change view.
        setEditingInternal(false,false);
        // Tapping the widget switches to edit mode.
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setEditing(true);
            }
        });
        mChangedInterface = null;
    }
    /**
     * Text fits only if its bounds are strictly smaller than both limits; a size equal to a limit
     * counts as too big.
     */
    private static boolean fits(TextPaint tp, int w, int h, String s)
    {
        Rect bounds = new Rect();
        tp.getTextBounds(s,0,s.length(),bounds);
        if (bounds.bottom - bounds.top >= h)
        {
            return false;
        }
        if (bounds.right - bounds.left >= w)
        {
            return false;
        }
        return true;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        updateFontSize(mTextView);
        updateFontSize(mEditText);
    }
    private void updateFontSize(TextView tv)
    {
        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay(); 
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        
        // Before layout, the width is 0, so two thirds of the display width is used instead. The
        // height is 36.8 dp; at density 2, that is 73 px.
        final int w = (int) (0.9 * getWidth());
        int width = w != 0 ? w : 2 * display.getWidth()/3;
        int height = (int) (46 * 0.8 * dm.density);
        Typeface origTypeface = tv.getTypeface();
        float originalSize = tv.getTextSize();
        TextPaint tp = new TextPaint();
        tp.setTypeface(origTypeface);
        tp.setTextSize(originalSize);
        String text = tv.getText().toString();
        // Grows the font while the text still fits and the size stays below the height, then steps
        // back one. From 30 px, if 41 px is the first size that fails, the result is 40.
        if(fits(tp, width, height, text))
        {
            do {
                originalSize += 1.0f;
                tp.setTextSize(originalSize);
            }
            while (originalSize < height && fits(tp, width, height, text));
            originalSize -= 1.0f;
        }
        else
        {
            // Shrinks the font until the text fits or the size reaches 2 px.
            do {
                originalSize -= 1.0f;
                tp.setTextSize(originalSize);
            }
            while(!fits(tp, width, height, text) && originalSize > 2.0f);
        }
        // getTextSize returns pixels, while setTextSize(float) takes sp, so the size is divided by
        // scaledDensity to convert it back.
        originalSize /= dm.scaledDensity ;
        tv.setTextSize(originalSize);
    }
    private void changedInternal()
    {
        String updatedNumber;
        String countryFlag;
        Callee callee = new Callee(mText);
        CountryCodeRecord country = callee.getCountryRecord();
        // A flag shorter than two characters is treated as no flag, and null is passed on.
        if (country != null && country.mFlag != null && country.mFlag.length() >= 2) {
            countryFlag = country.mFlag;
        }
        else
            countryFlag = null;
        // The flag and the formatted text are both read before callee.done().
        updatedNumber = callee.humanReadable();
        callee.done();
        mTextView.setText(updatedNumber);
        if (mChangedInterface != null)
            mChangedInterface.changed(mEditing, mText, countryFlag);
        // The font is refitted because the formatted text can be longer than the raw one.
        updateFontSize(mTextView);
    }
    public void setChangeListener(ChangeInterface listener)
    {
        mChangedInterface = listener;
    }
    
    public EditText getEditText() { return mEditText; }
    /**
     * The listener may receive a null flag.
     */
    public static interface ChangeInterface
    {
        /**
         * text receives the unformatted text.
         */
        public void changed(boolean editing, String text, String flag);
    }
}
