/*
 * A RadioGroup that adds nothing of its own; its one constructor passes its arguments to
 * RadioGroup.
 */
package com.gartevo.player3.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class SegmentedRadioGroup extends RadioGroup {

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
