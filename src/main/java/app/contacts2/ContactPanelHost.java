/*
 * Host callbacks for collapsing an action view and reporting completion.
 */
package app.contacts2;

public interface ContactPanelHost {
    void collapseActionView();

    void onDone();
}
