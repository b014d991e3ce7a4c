package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

/**
 * A contact read from the device's address book: name, phone number, email, the user it matches
 * and whether it was invited.
 */
@Parcel
public class LocalContact {
    String name;
    boolean invited;
    String phoneNum;
    String userId;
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

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
