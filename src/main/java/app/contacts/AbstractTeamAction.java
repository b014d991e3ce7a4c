/*
 * Abstract base for contact-manager result callbacks that keeps a name and a ContactScope for
 * subclasses.
 */
package app.contacts;

import app.sync.ContactManager;

public abstract class AbstractTeamAction implements ContactManager.ResultCallback {

    String name;
    ContactScope callback;

    public AbstractTeamAction(String name, ContactScope callback) {
        this.name = name;
        this.callback = callback;
    }
}
