/*
 * Stand-in for the com.github.angads25 toggle library's LabeledSwitch, which no registry serves.
 * A TextView that shows "ON" on green or "OFF" on grey, flips on a click and then tells its
 * OnToggledListener; setOn changes the state without telling the listener.
 */
package com.github.angads25.toggle.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class LabeledSwitch extends TextView {

    public interface OnToggledListener {
        void onSwitched(LabeledSwitch labeledSwitch, boolean isOn);
    }

    private boolean isOn;
    private OnToggledListener onToggledListener;

    public LabeledSwitch(Context context) {
        this(context, null);
    }

    public LabeledSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setOnClickListener(view -> {
            setOn(!isOn);
            if (onToggledListener != null) onToggledListener.onSwitched(this, isOn);
        });
        setOn(false);
    }

    public void setOn(boolean on) {
        isOn = on;
        setText(on ? "ON" : "OFF");
        setBackgroundColor(on ? 0xFF4CAF50 : 0xFF9E9E9E);
    }

    public boolean isOn() {
        return isOn;
    }

    public void setOnToggledListener(OnToggledListener onToggledListener) {
        this.onToggledListener = onToggledListener;
    }
}
