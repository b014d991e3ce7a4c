package com.belrazo.binder.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Chronometer;

/** The popup shown while a voice message is held to record; it shows the time counted since start. */
public class TimerDialog extends Dialog {
    private final Chronometer chronometer;

    private TimerDialog(Context context) {
        super(context);
        chronometer = new Chronometer(context);
        chronometer.setGravity(Gravity.CENTER);
        setContentView(chronometer);
    }

    public static TimerDialog create(Context context) {
        return new TimerDialog(context);
    }

    /** Counts from zero again. */
    public void start() {
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
    }

    @Override
    public void dismiss() {
        chronometer.stop();
        super.dismiss();
    }
}
