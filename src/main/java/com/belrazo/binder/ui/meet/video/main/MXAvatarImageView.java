/*
 * Draws a text label centered over whatever image the view already shows, scaling the text with
 * the view's width. setRoster builds the label from the participant's name and audio and presenter
 * flags, then invalidates so onDraw repaints it.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.meet.video.VideoParticipant;
import app.res.StringRes;

public class MXAvatarImageView extends AppCompatImageView {
    private static Typeface typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    private TextPaint textPaint;

    private String label;

    public MXAvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaint();
    }

    private void initPaint() {
        textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(typeface);
        float scale = getResources().getDisplayMetrics().density;
        // This is only a starting size, because onDraw recomputes the size from the width on every
        // pass.
        textPaint.setTextSize(9 * scale);

        label = "";
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int x = getWidth()/2;
        // Keeps the text at 9 px per 160 px of width, so a 320 px wide view draws 18 px text.
        float textSize = getWidth() / 160f * 9f;
        textPaint.setTextSize(textSize);
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // and centers the glyphs vertically.
        int y = (int)(getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f);

        // Leaves 10 px of slack and cuts the tail with an ellipsis when the label is wider than
        // that.
        CharSequence textToDraw = TextUtils.ellipsize(label, textPaint, getWidth() - 10, TextUtils.TruncateAt.END);
        canvas.drawText(textToDraw.toString(), x, y, textPaint);
    }

    public void setRoster(VideoParticipant roster) {
        label = roster.getName();

        if (roster.isAudioEnabled()) {
            if (roster.isPresenter()) {
                // With audio on, a presenter gets a suffix appended, and anyone else gets the name
                // formatted into a string with a leading space.
                label += (" " + getContext().getString(StringRes.audio_presenter_suffix));
            } else {
                label = (" " + getContext().getString(StringRes.audio_roster_label, label));
            }
        } else {
            if (roster.isPresenter()) {
                label = (" " + getContext().getString(StringRes.presenter_roster_label, label));
            }
        }
        invalidate();
    }
}
