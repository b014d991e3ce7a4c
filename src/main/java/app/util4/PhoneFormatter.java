package app.util4;

import android.text.TextUtils;

import app.chat.item.ContactInfo;
import app.model.UserProfile;

import fc.f_2;
import fc.k_2;

public final class PhoneFormatter {
    /**
     * Returns the number in international format only when the parse succeeds and the check
     * passes. Otherwise, including on any thrown exception, the input comes back unchanged.
     */
    public static String formatPhoneNumber(String str) {
        try {
            f_2 phoneUtil = f_2.v();
            k_2 number = phoneUtil.W(str, null);
            return phoneUtil.I(number) ? phoneUtil.m(number, f_2.b_2.INTERNATIONAL) : str;
        } catch (Exception unused) {
            return str;
        }
    }

    public static String formatContactPhone(ContactInfo contactInfo) {
        String phoneNumber = contactInfo.getPhoneNumber();
        // A null or empty number is returned as is, so callers may still receive null.
        return TextUtils.isEmpty(phoneNumber) ? phoneNumber : formatPhoneNumber(phoneNumber);
    }

    public static String formatUserPhone(UserProfile userProfile) {
        String phoneNumber = userProfile.getPhoneNumber();
        return TextUtils.isEmpty(phoneNumber) ? phoneNumber : formatPhoneNumber(phoneNumber);
    }
}
