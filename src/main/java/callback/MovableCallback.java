package callback;

import android.view.MotionEvent;

import app.annotation.element.TextAreaElement;

/**
 * What a tool asks of the page view's inline text editor while a text element moves or is edited.
 */
public interface MovableCallback {
    void editTextElement(TextAreaElement element);

    void forwardTouchEvent(MotionEvent ev);

    void clearEditState();

    void disableEditing();
}
