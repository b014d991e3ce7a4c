/*
 * Runs the document-scan flow under two Robolectric shadows. One is a camera whose picture
 * callback receives a drawn JPEG. The other is a PDF writer that keeps each page as a bitmap and,
 * when written, emits a small PDF holding every page as a JPEG image. The test opens the scanner
 * from the files tab and takes two pages. It answers the leave prompt and crops twice, once
 * leaving by the bar's arrow. Then it renames the document, finishes, and hands the scanner's
 * result back to the files screen. waitFor polls between steps because the scanner also works off
 * the main thread.
 */
package app.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepwl.bundle.AppDriver;
import com.talmelor.pestdaily.R;

import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/**
 * A document scanned into a workspace's files: two pages taken with the camera, one cropped (then
 * cropped again and left at once by the bar's arrow), the document renamed, and its PDF uploaded.
 * Back with pages taken asks before leaving.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = {DocScanFlowTest.DeviceCamera.class, DocScanFlowTest.DevicePdfWriter.class})
public class DocScanFlowTest {

    /** The device's back camera: a picture taken is a JPEG of a printed page on a desk. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * The shadowed Camera itself, passed back to the picture callback as the camera that took
         * it.
         */
        @RealObject
        private Camera camera;

        /**
         * Only the jpeg callback is called, synchronously; shutter and raw are never invoked.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            // A 640x480 dark grey frame with a white 400x400 rectangle from (120,40) to (520,440)
            // and a line of black text near its top.
            Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(photo);
            canvas.drawColor(Color.DKGRAY);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            canvas.drawRect(120, 40, 520, 440, paint);
            paint.setColor(Color.BLACK);
            paint.setTextSize(24);
            canvas.drawText("Site survey", 150, 100, paint);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    /** The device's PDF writer (native on a device): each page is drawn on a bitmap and written as an image. */
    @Implements(PdfDocument.class)
    public static class DevicePdfWriter {
        /**
         * Parallel lists: index i of each holds the bitmap and page info of the i-th started page,
         * kept per shadowed document.
         */
        private final List<Bitmap> pages = new ArrayList<>();
        private final List<PdfDocument.PageInfo> infos = new ArrayList<>();

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
            // Each page starts as a white bitmap of the requested size, which the app then draws
            // on.
            Bitmap page = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
            page.eraseColor(Color.WHITE);
            pages.add(page);
            infos.add(info);
            // The Page constructor is not public, so it is reached by reflection. The page's
            // canvas draws straight into the stored bitmap.
            Constructor<PdfDocument.Page> make = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
            make.setAccessible(true);
            return make.newInstance(new Canvas(page), info);
        }

        /**
         * Nothing to flush: drawing already landed in the bitmap. close likewise does nothing.
         */
        @Implementation
        protected void finishPage(PdfDocument.Page page) {
        }

        @Implementation
        protected List<PdfDocument.PageInfo> getPages() {
            return infos;
        }

        /**
         * Object 1 is the catalog and object 2 the page tree. Page i then takes three objects
         * numbered from n = 3 + 3i: the page, its content stream and its image. With two pages
         * that gives objects 3, 4, 5 and 6, 7, 8, Kids "3 0 R 6 0 R ", eight objects and nine xref
         * entries.
         */
        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            List<Integer> offsets = new ArrayList<>();
            StringBuilder kids = new StringBuilder();
            for (int i = 0; i < pages.size(); i++) {
                // Kids is built first because the page tree is written before any page object.
                kids.append(3 + 3 * i).append(" 0 R ");
            }
            write(pdf, "%PDF-1.4\n");
            object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
            object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
            for (int i = 0; i < pages.size(); i++) {
                Bitmap page = pages.get(i);
                int w = page.getWidth();
                int h = page.getHeight();
                int n = 3 + 3 * i;
                object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im" + i
                        + " " + (n + 2) + " 0 R >> >> /Contents " + (n + 1) + " 0 R >>");
                // The cm matrix scales the image's unit square to w by h before drawing it. Length
                // counts characters, which equals bytes here.
                String draw = "q " + w + " 0 0 " + h + " 0 0 cm /Im" + i + " Do Q";
                object(pdf, offsets, "<< /Length " + draw.length() + " >>\nstream\n" + draw + "\nendstream");
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                page.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                // The image object is written by hand because its stream holds binary JPEG bytes.
                // Its number, offsets.size() after the add, is n + 2 because objects are written
                // in number order.
                offsets.add(pdf.size());
                write(pdf, (offsets.size()) + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                        + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.size() + " >>\nstream\n");
                jpeg.writeTo(pdf);
                write(pdf, "\nendstream\nendobj\n");
            }
            // Byte position of the cross-reference table, written after startxref.
            int xref = pdf.size();
            // Entry 0 is the free-list head. Each entry is exactly 20 bytes: a 10-digit offset, a
            // 5-digit generation, a flag, a space and a newline.
            write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
            for (int offset : offsets) {
                // Locale.ROOT keeps the zero-padded offset digits ASCII in any default locale.
                write(pdf, String.format(Locale.ROOT, "%010d 00000 n \n", offset));
            }
            // Size counts object 0 too, so it is one more than the number of written objects.
            write(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
            pdf.writeTo(out);
        }

        @Implementation
        protected void close() {
        }

        /**
         * The offset is recorded before writing, so an object's number equals its position in
         * offsets. Callers must therefore write objects in number order.
         */
        private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) throws IOException {
            offsets.add(pdf.size());
            write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
        }

        private static void write(ByteArrayOutputStream pdf, String text) throws IOException {
            // ISO-8859-1 maps each character to one byte, so string lengths and stream sizes agree
            // as byte offsets.
            pdf.write(text.getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    public void scanIntoFiles() throws Exception {
        AppDriver d = Workspaces.filesTab("Site survey");
        // The device has a back camera, and the user lets the app use it.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registered as camera id 0 so the scanner finds a back-facing camera.
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(d.app).grantPermissions(Manifest.permission.CAMERA);

        Activity files = d.activity;
        RecyclerView list = d.view("files_list");

        d.click("btn_add_file");
        FilesFlowTest.entry(d, "Label scan document");
        // The scan intent the files screen started for a result; it is reused below to deliver the
        // scanner's answer to that request.
        Intent scan = shadowOf(files).getNextStartedActivityForResult().intent;
        d.open(scan);
        Activity scanner = d.activity;
        d.screenshot("docscan_camera");

        // Two pages: each capture leads to the pages taken so far; Add page goes back to the camera.
        d.click("scanCaptureButton");
        // The pages screen appears only after the capture's off-thread work, so the test polls
        // rather than idling once.
        waitFor(d, () -> d.view("doc_pager").isShown());
        assertEquals(d.app.getString(R.string.page_indicator_format, 1, 1), d.text("page_indicator"));
        d.click("btn_add_page");
        d.click("scanCaptureButton");
        // The second capture is known to be done once the indicator's text ends in ", 2"; it then
        // reads position 1 of 2.
        waitFor(d, () -> d.view("doc_pager").isShown() && d.text("page_indicator").endsWith(", 2"));
        assertEquals(d.app.getString(R.string.page_indicator_format, 1, 2), d.text("page_indicator"));

        // Back with pages taken asks first; staying keeps the pages.
        scanner.onBackPressed();
        d.idle();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // The negative button is the one that stays on the scanner.
        d.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(d.app.getString(R.string.page_indicator_format, 1, 2), d.text("page_indicator"));

        // The first page cropped, the document renamed.
        d.click("btn_crop");
        d.screenshot("docscan_crop");
        d.click("action_button");
        waitFor(d, () -> d.view("doc_pager").isShown());
        d.screenshot("docscan_pages");
        // A crop confirmed and left at once by the bar's arrow: once it is done the pages still show.
        d.click("btn_crop");
        // performClick then the back arrow with no idle in between, so the arrow is pressed while
        // the confirmed crop is still pending.
        d.view("action_button").performClick();
        d.back("crop_toolbar");
        waitFor(d, () -> d.view("doc_pager").isShown());
        assertEquals(d.app.getString(R.string.page_indicator_format, 1, 2), d.text("page_indicator"));
        d.click("doc_name");
        Dialog rename = ShadowDialog.getLatestDialog();
        ((TextView) rename.findViewById(R.id.rename_edit_text)).setText("Survey notes");
        d.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Survey notes", d.text("doc_name"));

        // Done: the PDF comes back to the files tab, is uploaded and shows there.
        d.click("action_button");
        waitFor(d, scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The scanner's result intent is handed to the files screen against the original scan
        // intent, so it reaches that request's result handler.
        shadowOf(files).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        d.activity = files;
        d.idle();
        FilesFlowTest.row(list, "Survey notes");
    }

    /** Lets the main thread and the scanner's worker run until the condition holds. */
    static void waitFor(AppDriver d, BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds with a 50 ms sleep each, about five seconds plus idle time, before
        // giving up.
        for (int i = 0; i < 100; i++) {
            d.idle();
            try {
                // A condition that throws AssertionError, such as a view lookup that finds nothing
                // yet, counts as not done.
                if (done.getAsBoolean()) {
                    return;
                }
            } catch (AssertionError notYet) {
                // the screen is not there yet
            }
            // Real sleeping gives the scanner's worker thread time to progress between looper
            // runs.
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
