/*
 * Builds a clickable LinearLayout row whose first child is a title TextView made in code. init
 * takes the title's text and hint from android:text and android:hint, and lets the styleable title
 * attribute replace the text when the layout sets it. It then inserts the title at index 0, so
 * children inflated from XML follow it; setTitle changes the text later.
 */
package com.cyvazo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A clickable row whose first child is a title TextView. The title starts with the XML's
 * android:text (or app:title) and shows android:hint while it is empty; child views from XML follow it.
 */
public class TextListLayout extends LinearLayout {

    private TextView titleView;

    public TextListLayout(Context context) {
        super(context);
        init(context, null);
    }

    public TextListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TextListLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        titleView = new TextView(context);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text, android.R.attr.hint});
        titleView.setText(a.getText(0));
        titleView.setHint(a.getText(1));
        a.recycle();
        a = context.obtainStyledAttributes(attrs, com.cyvazo.R.styleable.TextListLayout);
        if (a.hasValue(com.cyvazo.R.styleable.TextListLayout_title))
            titleView.setText(a.getText(com.cyvazo.R.styleable.TextListLayout_title));
        a.recycle();
        // The LinearLayout constructor has already read the orientation here, and it is read only
        // this once. Horizontally the title gets zero width and weight 1, so it takes whatever
        // space the other children leave; a later setOrientation keeps these params.
        addView(titleView, 0, getOrientation() == HORIZONTAL
                ? new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setClickable(true);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
