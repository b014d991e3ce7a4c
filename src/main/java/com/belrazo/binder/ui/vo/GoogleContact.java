package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

/**
 * A contact read from the user's Google account: name, email and whether it was invited.
 */
@Parcel
public class GoogleContact {
    String name;
    boolean invited;
    String email;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isInvited() {
        return invited;
    }

    public void setInvited(boolean invited) {
        this.invited = invited;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
