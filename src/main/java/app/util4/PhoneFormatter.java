/*
 * Formats phone numbers in international style with libphonenumber, returning the input unchanged
 * whenever it cannot be parsed as a valid number.
 */
package app.util4;

import android.text.TextUtils;

import app.chat.item.ContactInfo;
import app.model.UserProfile;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

public final class PhoneFormatter {
    public static String formatPhoneNumber(String str) {
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // With a null default region, only numbers written with a leading "+" country code can
            // parse. Others throw and are returned as given.
            PhoneNumber number = phoneUtil.parse(str, null);
            // A valid number such as "+14155552671" becomes "+1 415-555-2671". A parsed but
            // invalid number is returned unchanged.
            return phoneUtil.isValidNumber(number) ? phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL) : str;
        } catch (Exception unused) {
            return str;
        }
    }

    public static String formatContactPhone(ContactInfo contactInfo) {
        String phoneNumber = contactInfo.getPhoneNumber();
        // Null or empty numbers are passed back unchanged without formatting. The contact itself
        // must not be null.
        return TextUtils.isEmpty(phoneNumber) ? phoneNumber : formatPhoneNumber(phoneNumber);
    }

    public static String formatUserPhone(UserProfile userProfile) {
        String phoneNumber = userProfile.getPhoneNumber();
        return TextUtils.isEmpty(phoneNumber) ? phoneNumber : formatPhoneNumber(phoneNumber);
    }

    public static String format(String phoneNumber) {
        return formatPhoneNumber(phoneNumber);
    }
}
