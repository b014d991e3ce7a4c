package overlay;

/**
 * Held by the page viewer as a field; no member of it is used there.
 */
public class OverlayController {
}
