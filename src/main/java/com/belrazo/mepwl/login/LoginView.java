package com.belrazo.mepwl.login;

/** Host of the portal-address help pages: told when a contact is entered and when the flow ends. */
public interface LoginView {
    void onCredentialsReady(String account, String contact, boolean isEmail);

    void onLoginFinished();
}
