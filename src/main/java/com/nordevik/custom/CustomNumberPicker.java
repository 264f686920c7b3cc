/*
 * Adds a setOnValueChangedListener that takes this class's listener. It wraps that listener in a
 * framework one, which also passes the picker's text field, looked up again on every change.
 */
package com.nordevik.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

/**
 * A NumberPicker whose value listener also gets the picker's text field.
 */
public class CustomNumberPicker extends NumberPicker {

    public interface OnValueChangeListener {
        void onValueChange(CustomNumberPicker picker, int oldVal, int newVal, EditText inputText);
    }

    public CustomNumberPicker(Context context) {
        super(context);
    }

    public CustomNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * This overloads the framework method rather than overriding it; a null listener clears the
     * framework one.
     */
    public void setOnValueChangedListener(final OnValueChangeListener listener) {
        if (listener == null) {
            super.setOnValueChangedListener(null);
            return;
        }
        super.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                listener.onValueChange(CustomNumberPicker.this, oldVal, newVal, findInput(CustomNumberPicker.this));
            }
        });
    }

    private static EditText findInput(ViewGroup group) {
        // Only direct children are searched and the first EditText wins; the result is null when
        // none is found.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) {
                return (EditText) child;
            }
        }
        return null;
    }
}
