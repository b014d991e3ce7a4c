package app.util4;

import com.belrazo.mepwl.login.BaseLoginFragment;

import java.util.List;

import app.model.Binder3;
import app.model.Binder4;
import app.model.BinderEntity;
import app.model.Page;

/**
 * Utility methods for the reference files of a {@link Binder4}.
 */
public class PageListUtils {

    /**
     * Check if all pages are ready or not.
     *
     * @param binder1 a {@link Binder4}.
     */
    public static boolean allPagesReady(Binder4 binder1) {
        // The first file whose creator is not accessible stops the check. A page without a file
        // counts as ready.
        List<BinderEntity> references = binder1.fetchReferenceFiles();
        for (BinderEntity file : references) {
            boolean isReady = true;
            if (file instanceof Binder3) {
                isReady = (((Binder3) file).getCreator().isAccessible());
            } else if (file instanceof Page) {
                Page page3 = (Page) file;
                Binder3 holder = page3.getFile();
                if (holder != null) {
                    isReady = (holder.getCreator().isAccessible());
                }
            }
            if (!isReady) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check if all pages are valid or not.
     *
     * @param binder a {@link Binder4}.
     */
    public static boolean allPagesValid(Binder4 binder) {
        List<BinderEntity> references = binder.fetchReferenceFiles();
        // A file counts as valid only if every one of its pages has a supported type. A file with
        // no pages fails.
        for (BinderEntity file : references) {
            boolean isValid = true;
            if (file instanceof Page) {
                isValid = PageDrawUtils.isSupportedType((Page) file);
            } else if (file instanceof Binder3) {
                isValid = PageDrawUtils.allSupported(((Binder3) file).getPages());
            }
            if (!isValid) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get the title of the first page.
     *
     * @param binder a {@link Binder4}.
     */
    public static String getFirstPageText(Binder4 binder) {
        if (binder == null) {
            return "";
        }
        List<BinderEntity> references = binder.fetchReferenceFiles();
        if (references == null || references.isEmpty()) {
            return "";
        }
        BinderEntity file = references.get(0);
        String text = null;
        if (file == null) {
            return "";
        }
        if (file instanceof Binder3) {
            text = ChatFileUtils.getDisplayName(file);
        } else if (file instanceof Page) {
            text = PageDrawUtils.getItemTitle((Page) file);
        }
        // This can be null when the first entry is neither a file nor a page.
        return text;
    }

    public static boolean isSaveSupported(Binder4 binder) {
        return allPagesReady(binder);
    }

    public static boolean isLinkSupported(Binder4 binder) {
        return allPagesValid(binder);
    }
}
