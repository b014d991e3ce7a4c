/*
 * Drives the add-file sheet's contact entry against a fake contacts provider registered under the
 * contacts authority. The provider answers a contact URI ending in "7" with a lookup key, and
 * opens a vCard stream only for that key. The pick helper opens the sheet, checks that the started
 * intent is a pick, and feeds a result back to the same request. The test compares the files
 * list's row count before and after a cancelled pick and a successful one.
 */
package app.workspace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepwl.bundle.AppDriver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A contact from the device's address book, picked from the add-file sheet: its vCard becomes a
 * file in the workspace's files, named by the contact; a pick left without a contact adds none.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ContactCardFlowTest {

    /** The device's address book: one contact, Bob Stone, with his vCard. */
    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Projection, selection and sort are ignored: the cursor always has only the
            // lookup-key column, and any other contact id gives an empty cursor.
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts.LOOKUP_KEY});
            if (uri.getLastPathSegment().equals("7")) {
                c.addRow(new Object[]{"bob-stone"});
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Only the key that query hands out opens; any other last segment throws
            // FileNotFoundException, the exception a resolver raises for a missing stream.
            if (!uri.getLastPathSegment().equals("bob-stone")) {
                throw new FileNotFoundException(uri.toString());
            }
            // The card is rewritten into the app's files directory on each open, so every read
            // gets the whole card. Its lines end in CRLF, as vCard uses.
            File card = new File(RuntimeEnvironment.getApplication().getFilesDir(), "address-book.vcf");
            try {
                Files.write(card.toPath(), ("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Bob Stone\r\nN:Stone;Bob;;;\r\n"
                        + "TEL:+1 555 0100\r\nEMAIL:bob@example.com\r\nEND:VCARD\r\n").getBytes());
            } catch (IOException e) {
                // A write failure is rethrown as FileNotFoundException because that is the only
                // checked exception openFile may declare.
                throw new FileNotFoundException(e.toString());
            }
            // The requested mode is ignored; the stream is always read-only.
            return ParcelFileDescriptor.open(card, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any URI, and the write methods below change nothing, so
            // the address book stays read-only.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactCard() throws Exception {
        AppDriver d = Workspaces.filesTab("Garden plan");
        // The provider must be registered before a pick result is delivered, because that result's
        // URI is resolved through it.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        // Granted before any pick, so any contacts permission check the app makes finds it held.
        shadowOf(d.app).grantPermissions(Manifest.permission.READ_CONTACTS);
        RecyclerView list = d.view("files_list");

        // The picker left without a contact: no file.
        int rows = list.getAdapter().getItemCount();
        // A cancelled result carries no data intent.
        pick(d, Activity.RESULT_CANCELED, null);
        assertEquals(rows, list.getAdapter().getItemCount());

        // The picked URI is the contacts content URI with "7" appended, so its last segment
        // matches the one row query returns.
        pick(d, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        d.screenshot("contact_card");
        assertEquals(rows + 1, list.getAdapter().getItemCount());
        FilesFlowTest.row(list, "Bob Stone");
    }

    private static void pick(AppDriver d, int result, Intent picked) {
        d.click("btn_add_file");
        FilesFlowTest.entry(d, "Label local contact");
        // The intent the sheet started for a result is taken back here, so the reply below is
        // routed to that same request.
        Intent picker = shadowOf(d.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(d.activity).receiveResult(picker, result, picked);
        // Runs the main looper so work posted while handling the result finishes before the caller
        // asserts.
        d.idle();
    }
}
