/*
 * A Button subclass that adds nothing; its two-argument constructor lets layouts inflate it from
 * XML attributes.
 */
package com.dravoro.freeapplocker.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's own button, used on the PIN pad for clearing the PIN and removing one digit.
 */
public class CustomButton extends Button {

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
