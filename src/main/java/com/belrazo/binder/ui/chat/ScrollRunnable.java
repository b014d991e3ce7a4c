/*
 * Scrolls the fragment's list to the position stored in its ScrollOnLayoutListener, centring the
 * row vertically when its measured height leaves room.
 */
package com.belrazo.binder.ui.chat;

import android.view.View;
import android.widget.ListAdapter;

class ScrollRunnable implements Runnable {
    final ScrollOnLayoutListener listener;

    ScrollRunnable(ScrollOnLayoutListener listener) {
        this.listener = listener;
    }

    public void run() {
        if (listener.fragment.chatAdapter != null) {
            int positionOffset = 0;    //距列表顶部的偏移
            // Position 0 skips measuring and goes straight to setSelection.
            if (listener.position > 0) {
                //获取要定位的View
                ListAdapter adapter = listener.fragment.listView.getAdapter();
                // A fresh row is built with no convertView only to measure it; it is never added
                // to the list.
                View view = adapter.getView(listener.position, null, listener.fragment.listView);
                //获得要定位内容在列表中的高度
                if (view != null) {
                    int width = listener.fragment.listView.getWidth();
                    final int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
                    final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    view.measure(widthSpec, heightSpec);
                    // Example: a list 1000 px high and a row 200 px high give an offset of 400,
                    // which centres the row. A row as tall as the list or taller gives 0 or less,
                    // and the code falls back to setSelection.
                    positionOffset = (listener.fragment.listView.getHeight() - view.getMeasuredHeight()) / 2;
                }
            }
            if (positionOffset > 0) {
                listener.fragment.listView.setSelectionFromTop(listener.position, positionOffset);    //选择要定位的位置
            } else {
                listener.fragment.listView.setSelection(listener.position);
            }
        }
    }
}
