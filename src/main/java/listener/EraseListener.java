package listener;

/** Told the page point where the eraser removed an annotation. */
public interface EraseListener {
    void onErase(float x, float y);
}
