/*
 * Builds a tab caption as a vertical stack, with an icon sized to the given width and height above
 * a text label inflated from a layout, both centred horizontally and pushed to the bottom.
 */
package cz.dorvezo.controlls;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.R;

public class TabCaptionView extends LinearLayout {

    public TabCaptionView(Context context, final String caption, final Drawable iconDrawable, final int width, final int height) {

        super(context);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);

        ImageView iconView = new ImageView(context);
        iconView.setImageDrawable(iconDrawable);
        LayoutParams iconLP = new LayoutParams(width, height);
        // The context is cast to Activity to reach its layout inflater, so any other Context type
        // fails here with a ClassCastException.
        TextView textView = (TextView)((Activity)context).getLayoutInflater().inflate(R.layout.top_tab_text_view, null);
        // The dimension's pixel size is used unscaled.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.top_tab_font_size));
        textView.setText(caption);
        LayoutParams textLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The margin uses integer division of the icon height, so a height of 48 gives a 4-pixel
        // bottom margin and heights under 10 give none.
        textLP.bottomMargin = height / 10;

        addView(iconView, iconLP);
        addView(textView, textLP);
    }

}
