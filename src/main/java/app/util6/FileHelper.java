/*
 * Copies files into directories, derives a display name for a binder item, strips extensions, and
 * maps items to an icon type or an icon resource id. Both icon paths choose a name string first:
 * getExtension for a SignDocument, otherwise getDisplayName. They then match the whole string
 * case-insensitively against a table of extensions. When no extension matches, they fall back to
 * the type number of the item's first page. The two tables list the same extensions, except that
 * vcf, eml and html appear only in the resource-id table, so a change to one table usually needs a
 * matching change in the other.
 */
package app.util6;

import android.text.TextUtils;

import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;

import app.model.BinderItem;
import app.model.SignDocument;
import app.model.Page;
import app.model.Resource;

import app.util.FileNameUtils;

import app.sync.IconResources;

public class FileHelper {
    private static final String TAG = "c";

    /**
     * Returns the target File built from the directory and the source's name, for example
     * "/a/b.txt" into "/c" gives "/c/b.txt". An IOException is only logged, so the returned File
     * does not prove that the copy succeeded.
     */
    public static File copyFileToDirectory(final String filePath,
            final String toFileDirectory) {
        File file = new File(filePath);
        File toFile = new File(toFileDirectory, file.getName());

        // When source and target are the same path, nothing is copied, so a file is never copied
        // onto itself.
        if (file.getAbsolutePath().equals(toFile.getAbsolutePath())) {
            return toFile;
        }

        try {
            FileUtilsCompat.copyFile(file, toFile);
        } catch (IOException e) {
            Log.e(TAG, "copyFileToDirectory: ", e);
        }

        return toFile;
    }

    /**
     * Uses the original resource's name passed through FileNameUtils.getFileName. When that is
     * empty, it uses the MIME subtype instead, so "image/png" gives "png", which the icon tables
     * then match. A null document or null original resource gives null.
     */
    public static String getDisplayName(BinderItem document) {
        String displayName = null;
        Resource original = null;

        if (document != null) {
            original = document.getOriginalResource();
            if (original != null) {

                displayName = FileNameUtils.getFileName(original.getName());
                if (TextUtils.isEmpty(displayName)) {
                    String mime = original.getContentType();
                    // Without a slash the content type is ignored, and the empty name from above
                    // is returned as it is.
                    if (!TextUtils.isEmpty(mime) && mime.indexOf('/') != -1) {
                        displayName = mime.substring(mime.indexOf('/') + 1);
                    }
                }
            }
        }

        return displayName;
    }

    /**
     * Cuts at the last dot: "a.b.pdf" gives "a.b" and ".bashrc" gives "". A name with no dot, an
     * empty string or null is returned unchanged.
     */
    public static String removeExtension(final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            int pos = fileName.lastIndexOf('.');
            if (pos > -1 && pos < fileName.length()) {
                return fileName.substring(0, pos);
            }
        }
        return fileName;
    }

    /**
     * For SignDocument the name from getExtension is matched, otherwise the display name; either way
     * the whole string must equal an extension such as "pdf" for the table to match.
     */
    public static int getFileIconType(BinderItem document) {
        String fileName;

        // A null document gets the generic type straight away, with no page fallback.
        if (document == null) {
            return IconResources.fileTypeGeneric;
        }

        if (document instanceof SignDocument) {
            fileName = getExtension((SignDocument) document);
        } else {
            fileName = getDisplayName(document);
        }

        // The first page is passed in only for the fallback, used when the name matches no
        // extension.
        return getFileTypeByExtension(document.getFirstPage(), fileName);
    }

    /**
     * A null document gets the default icon and a folder gets the folder icon, both before any
     * name is examined. large selects the large variant throughout.
     */
    public static int getFileIconResId(BinderItem document, boolean large) {
        int resId = large ? IconResources.iconDefaultLarge : IconResources.iconDefault;
        String fileName;

        if (document == null)
            return resId;

        if (isFolder(document)) {
            return large ? IconResources.iconFolderLarge
                    : IconResources.iconFolder;
        }

        if (document instanceof SignDocument) {
            fileName = getExtension((SignDocument) document);
        } else {
            fileName = getDisplayName(document);
        }

        return getFileIconResIdByExtension(document.getFirstPage(), fileName, large);
    }

    /**
     * A null fileName matches none of the equalsIgnoreCase checks and goes to the page fallback.
     * For example, "PDF" gives fileTypePdf, and "vcf" gives the generic type unless the page type
     * maps it.
     */
    public static int getFileTypeByExtension(Page page, String fileName) {
        int id = IconResources.fileTypeGeneric;

        if ("docx".equalsIgnoreCase(fileName)
                || "doc".equalsIgnoreCase(fileName)
                || "pages".equalsIgnoreCase(fileName)
                || "txt".equalsIgnoreCase(fileName)) {
            return IconResources.fileTypeDoc;
        } else if ("jpg".equalsIgnoreCase(fileName)
                || "jpeg".equalsIgnoreCase(fileName)) {
            return IconResources.fileTypeImage;
        } else if ("wav".equalsIgnoreCase(fileName)
                || "mp3".equalsIgnoreCase(fileName)
                || "wma".equalsIgnoreCase(fileName)
                || "ra".equalsIgnoreCase(fileName)
                || "midi".equalsIgnoreCase(fileName)
                || "ogg".equalsIgnoreCase(fileName)
                || "ape".equalsIgnoreCase(fileName)
                || "flac".equalsIgnoreCase(fileName)) {
            return IconResources.fileTypeAudio;
        } else if ("mpg".equalsIgnoreCase(fileName)
                || "mpeg".equalsIgnoreCase(fileName)
                || "avi".equalsIgnoreCase(fileName)
                || "mov".equalsIgnoreCase(fileName)
                || "asf".equalsIgnoreCase(fileName)
                || "wmv".equalsIgnoreCase(fileName)
                || "navi".equalsIgnoreCase(fileName)
                || "3gp".equalsIgnoreCase(fileName)
                || "ram".equalsIgnoreCase(fileName)
                || "mkv".equalsIgnoreCase(fileName)
                || "flv".equalsIgnoreCase(fileName)
                || "f4v".equalsIgnoreCase(fileName)
                || "rmvb".equalsIgnoreCase(fileName)
                || "mp4".equalsIgnoreCase(fileName)
                || "m4v".equalsIgnoreCase(fileName)) {
            return IconResources.fileTypeVideo;
        } else if ("pdf".equalsIgnoreCase(fileName)) {
            return IconResources.fileTypePdf;
        } else if ("png".equalsIgnoreCase(fileName)) {
            return IconResources.fileTypeImage;
        } else if ("pptx".equalsIgnoreCase(fileName)
                || "ppt".equalsIgnoreCase(fileName)
                || "key".equalsIgnoreCase(fileName)) {
            return IconResources.fileTypePresentation;
        } else if ("xlsx".equalsIgnoreCase(fileName)
                || "xls".equalsIgnoreCase(fileName)
                || "numbers".equalsIgnoreCase(fileName)) {
            return IconResources.fileTypeSpreadsheet;
        } else if ("rar".equalsIgnoreCase(fileName)
                || "zip".equalsIgnoreCase(fileName)
                || "7z".equalsIgnoreCase(fileName)
                || "gz".equalsIgnoreCase(fileName)) {
            return IconResources.fileTypeArchive;
        } else {
            // fall back to the type of the first page
            if (page != null) {
                int pageType = page.getPageType();
                if (pageType == 10) {
                    id = IconResources.fileTypeImage;
                } else if (pageType == 30
                        || pageType == 70) {
                    id = IconResources.fileTypeVideo;
                } else if (pageType == 40) {
                    id = IconResources.fileTypeAudio;
                }
            }
        }

        return id;
    }

    /**
     * Uses the same matching as getFileTypeByExtension but returns drawable ids. eml and html have
     * no large variant, so both sizes get the same id.
     */
    public static int getFileIconResIdByExtension(Page page, String fileName, boolean large) {
        int id = large ? IconResources.iconDefaultLarge
                : IconResources.iconDefault;

        if ("docx".equalsIgnoreCase(fileName)
                || "doc".equalsIgnoreCase(fileName)
                || "pages".equalsIgnoreCase(fileName)
                || "txt".equalsIgnoreCase(fileName)) {
            return large ? IconResources.iconDocLarge
                    : IconResources.iconDoc;
        } else if ("jpg".equalsIgnoreCase(fileName)
                || "jpeg".equalsIgnoreCase(fileName)) {
            return large ? IconResources.iconImageLarge
                    : IconResources.iconImage;
        } else if ("wav".equalsIgnoreCase(fileName)
                || "mp3".equalsIgnoreCase(fileName)
                || "wma".equalsIgnoreCase(fileName)
                || "ra".equalsIgnoreCase(fileName)
                || "midi".equalsIgnoreCase(fileName)
                || "ogg".equalsIgnoreCase(fileName)
                || "ape".equalsIgnoreCase(fileName)
                || "flac".equalsIgnoreCase(fileName)) {
            return large ? IconResources.iconAudioLarge
                    : IconResources.iconAudio;
        } else if ("mpg".equalsIgnoreCase(fileName)
                || "mpeg".equalsIgnoreCase(fileName)
                || "avi".equalsIgnoreCase(fileName)
                || "mov".equalsIgnoreCase(fileName)
                || "asf".equalsIgnoreCase(fileName)
                || "wmv".equalsIgnoreCase(fileName)
                || "navi".equalsIgnoreCase(fileName)
                || "3gp".equalsIgnoreCase(fileName)
                || "ram".equalsIgnoreCase(fileName)
                || "mkv".equalsIgnoreCase(fileName)
                || "flv".equalsIgnoreCase(fileName)
                || "f4v".equalsIgnoreCase(fileName)
                || "rmvb".equalsIgnoreCase(fileName)
                || "mp4".equalsIgnoreCase(fileName)
                || "m4v".equalsIgnoreCase(fileName)) {
            return large ? IconResources.iconVideoLarge
                    : IconResources.iconVideo;
        } else if ("pdf".equalsIgnoreCase(fileName)) {
            return large ? IconResources.iconPdfLarge
                    : IconResources.iconPdf;
        } else if ("png".equalsIgnoreCase(fileName)) {
            return large ? IconResources.iconImageLarge
                    : IconResources.iconImage;
        } else if ("pptx".equalsIgnoreCase(fileName)
                || "ppt".equalsIgnoreCase(fileName)
                || "key".equalsIgnoreCase(fileName)) {
            return large ? IconResources.iconPresentationLarge
                    : IconResources.iconPresentation;
        } else if ("xlsx".equalsIgnoreCase(fileName)
                || "xls".equalsIgnoreCase(fileName)
                || "numbers".equalsIgnoreCase(fileName)) {
            return large ? IconResources.iconSpreadsheetLarge
                    : IconResources.iconSpreadsheet;
        } else if ("rar".equalsIgnoreCase(fileName)
                || "zip".equalsIgnoreCase(fileName)
                || "7z".equalsIgnoreCase(fileName)
                || "gz".equalsIgnoreCase(fileName)) {
            return large ? IconResources.iconArchiveLarge
                    : IconResources.iconArchive;
        } else if ("vcf".equalsIgnoreCase(fileName)) {
            return large ? IconResources.iconContactLarge
                    : IconResources.iconContact;
        } else if ("eml".equalsIgnoreCase(fileName)) {
            return IconResources.iconEmail;
        } else if ("html".equalsIgnoreCase(fileName)) {
            return IconResources.iconHtml;
        } else {
            // fall back to the type of the first page
            if (page != null) {
                int pageType = page.getPageType();
                if (pageType == 0) {
                    id = large ? IconResources.iconWhiteboardLarge
                            : IconResources.iconWhiteboard;
                } else if (pageType == 10) {
                    id = large ? IconResources.iconImageLarge
                            : IconResources.iconImage;
                } else if (pageType == 20) {
                    id = large ? IconResources.iconNoteLarge
                            : IconResources.iconNote;
                } else if (pageType == 30) {
                    id = large ? IconResources.iconVideoLarge
                            : IconResources.iconVideo;
                } else if (pageType == 40) {
                    id = large ? IconResources.iconAudioLarge
                            : IconResources.iconAudio;
                } else if (pageType == 60) {
                    id = large ? IconResources.iconScreenCaptureLarge
                            : IconResources.iconScreenCapture;
                } else if (pageType == 70) {
                    id = large ? IconResources.iconVideoLarge
                            : IconResources.iconVideo;
                }
            }
        }

        return id;
    }

    /**
     * Returns null for a null doc; otherwise FileNameUtils.getFileName applied to the display file
     * name.
     */
    public static String getExtension(SignDocument doc) {
        return doc != null ? FileNameUtils.getFileName(doc.getDisplayFileName())
                : null;
    }

    /**
     * Status 80 of getFileConvertStatus marks a folder; a null item is not a folder.
     */
    public static boolean isFolder(BinderItem pdoc) {
        return pdoc != null
                && pdoc.getFileConvertStatus() == 80;
    }
}
