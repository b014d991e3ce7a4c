/*
 * Checks file-type rules by extension: images preview, docx is supported but not previewed, and
 * zip is neither.
 */
package app.util4;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlagsTest {

    @Test
    public void imagesPreviewDocumentsConvertOthersAreUnsupported() {
        assertTrue(Flags.isPreviewable("PNG"));
        assertTrue(Flags.isSupportedExtension("docx"));
        assertFalse(Flags.isPreviewable("docx"));
        // A leading path, an extra dot in the name and a capitalised extension still count as a
        // document.
        assertTrue(Flags.isDocumentName("/files/Report.Final.PDF"));
        assertFalse(Flags.isDocumentName("photo.jpg"));
        assertFalse(Flags.isSupportedExtension("zip"));
    }
}
