/*
 * Provides an AppCompatAutoCompleteTextView subclass that adds no behaviour of its own; each of
 * its three constructors passes the context, attributes and default style straight to the
 * superclass so layouts can inflate it.
 */
package com.privezo.alto;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

/**
 * AutoCompleteTextView placed from layouts for the machine serial fields.
 */
public class AltoAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    public AltoAutoCompleteTextView(Context context) {
        super(context);
    }

    public AltoAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AltoAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
