/*
 * Sizes itself to fit itemCount dots of 3 dp radius with 8 dp gaps, and draws the dot at position
 * dark grey and the rest light grey. Count and position come from setItemCountAndPosition.
 * attachRecyclerView then moves position as the list scrolls, using the first visible item.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A row of dots, one per page, the current page's dot filled; attached to a horizontal list it
 * follows the list's first fully shown item.
 */
public class HorizontalPagingIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;
    private int itemCount;
    private int position;

    public HorizontalPagingIndicator(Context context) {
        this(context, null);
    }

    public HorizontalPagingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 3 * density;
        spacing = 8 * density;
    }

    /**
     * Layout is requested as well as a redraw because the measured width depends on the count.
     */
    public void setItemCountAndPosition(int itemCount, int position) {
        this.itemCount = itemCount;
        this.position = position;
        requestLayout();
        invalidate();
    }

    public void attachRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                RecyclerView.LayoutManager lm = rv.getLayoutManager();
                // Only linear layout managers are followed; with others, position stays as it is.
                if (lm instanceof LinearLayoutManager) {
                    int first = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
                    // Ignored when there is no visible item, when it lies past itemCount or when
                    // it is unchanged. A redraw is enough, as the width depends only on the count.
                    if (first >= 0 && first < itemCount && first != position) {
                        position = first;
                        invalidate();
                    }
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: 4 items at density 2 give radius 6 and spacing 16, so 4*12 + 3*16 = 96 px plus
        // padding; zero items give padding alone.
        int width = (int) (itemCount * 2 * radius + Math.max(0, itemCount - 1) * spacing) + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getPaddingTop() + radius;
        for (int i = 0; i < itemCount; i++) {
            // Each dot steps right by its diameter plus the spacing, starting at the left padding.
            float cx = getPaddingLeft() + radius + i * (2 * radius + spacing);
            paint.setColor(i == position ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawCircle(cx, cy, radius, paint);
        }
    }
}
