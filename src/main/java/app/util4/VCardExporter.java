package app.util4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import ezvcard.Ezvcard;
import ezvcard.VCard;

/** Contacts as vCard text: saved to a .vcf file for upload, shared, or offered to the address book. */
public class VCardExporter {
    private static final String TAG = "VCardExporter";

    /** Builds a vCard from the contact row's display name and writes it to a file; returns its path or null. */
    public static String buildContactVCard(Context context, Cursor cursor) {
        int idx = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        String name = idx == -1 ? null : cursor.getString(idx);
        if (name == null) {
            return null;
        }
        VCard vCard = new VCard();
        vCard.setFormattedName(name);
        return save(context, name, Ezvcard.write(vCard).go());
    }

    /** Exports the picked contact's own vCard to a file named by its formatted name; null when that fails. */
    public static String saveContactVCard(Activity activity, Uri contactUri) {
        try (Cursor cursor = activity.getContentResolver().query(contactUri, new String[]{ContactsContract.Contacts.LOOKUP_KEY}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, cursor.getString(0));
            String text;
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                text = new String(in.readAllBytes());
            }
            VCard vCard = Ezvcard.parse(text).first();
            return save(activity, vCard.getFormattedName().getValue(), text);
        } catch (Exception e) {
            Log.e(TAG, "saveContactVCard", e);
            return null;
        }
    }

    public static void shareVCard(Activity activity, VCard vCard) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/x-vcard")
                .putExtra(Intent.EXTRA_TEXT, Ezvcard.write(vCard).go());
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /** Opens the address book's new-contact screen filled with the card's name, first phone, email and company. */
    public static void saveToContacts(Activity activity, VCard vCard) {
        if (vCard == null) {
            return;
        }
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION).setType(ContactsContract.RawContacts.CONTENT_TYPE);
        if (vCard.getFormattedName() != null) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, vCard.getFormattedName().getValue());
        }
        if (!vCard.getTelephoneNumbers().isEmpty()) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, vCard.getTelephoneNumbers().get(0).getText());
        }
        if (!vCard.getEmails().isEmpty()) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, vCard.getEmails().get(0).getValue());
        }
        if (vCard.getOrganization() != null && !vCard.getOrganization().getValues().isEmpty()) {
            intent.putExtra(ContactsContract.Intents.Insert.COMPANY, vCard.getOrganization().getValues().get(0));
        }
        activity.startActivity(intent);
    }

    // The name comes from the contact, so only its last path part is used, keeping the file in the cache dir.
    private static String save(Context context, String name, String text) {
        File file = new File(context.getCacheDir(), new File(name + ".vcf").getName());
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
            return file.getPath();
        } catch (Exception e) {
            Log.e(TAG, "save", e);
            return null;
        }
    }
}
