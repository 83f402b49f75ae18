/*
 * A TextView that underlines its text by OR-ing the underline flag into its paint flags, which
 * keeps the flags already set.
 */
package com.gartevo.player3.utils;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class UnderlinedTextView extends TextView {

    public UnderlinedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }
}
