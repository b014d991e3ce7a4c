/*
 * Checks the reference files of a ReferenceEntry as a group and picks a title for the first of
 * them. Each check calls fetchReferenceFiles and treats every entry as a BinderItem or a Page,
 * consulting the creator's accessibility or the PageDrawUtils type predicates; the save and link
 * helpers simply rename those checks.
 */
package app.util4;

import com.belrazo.mepwl.login.BaseLoginFragment;

import java.util.List;

import app.model.BinderItem;
import app.model.ReferenceEntry;
import app.model.BinderEntity;
import app.model.Page;

/**
 * Utility methods for the reference files of a {@link ReferenceEntry}.
 */
public class PageListUtils {

    /**
     * Check if all pages are ready or not.
     *
     * @param binder1 a {@link ReferenceEntry}.
     */
    public static boolean allPagesReady(ReferenceEntry binder1) {
        // The entry must be non-null. A BinderItem is ready when its creator is accessible, and a
        // Page uses its owning file's creator. A Page without a file, or any other entity, counts
        // as ready, and an empty list gives true.
        List<BinderEntity> references = binder1.fetchReferenceFiles();
        for (BinderEntity file : references) {
            boolean isReady = true;
            if (file instanceof BinderItem) {
                isReady = (((BinderItem) file).getCreator().isAccessible());
            } else if (file instanceof Page) {
                Page page3 = (Page) file;
                BinderItem holder = page3.getFile();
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
     * @param binder a {@link ReferenceEntry}.
     */
    public static boolean allPagesValid(ReferenceEntry binder) {
        // A Page must be a supported type, and a BinderItem needs every one of its pages
        // supported, so a BinderItem with no pages fails. Other entities pass.
        List<BinderEntity> references = binder.fetchReferenceFiles();
        for (BinderEntity file : references) {
            boolean isValid = true;
            if (file instanceof Page) {
                isValid = PageDrawUtils.isSupportedType((Page) file);
            } else if (file instanceof BinderItem) {
                isValid = PageDrawUtils.allSupported(((BinderItem) file).getPages());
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
     * @param binder a {@link ReferenceEntry}.
     */
    public static String getFirstPageText(ReferenceEntry binder) {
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
        // A BinderItem is named through ChatFileUtils.getDisplayName and a Page through
        // getItemTitle; any other entity type returns null rather than an empty string.
        if (file instanceof BinderItem) {
            text = ChatFileUtils.getDisplayName(file);
        } else if (file instanceof Page) {
            text = PageDrawUtils.getItemTitle((Page) file);
        }
        return text;
    }

    public static boolean isSaveSupported(ReferenceEntry binder) {
        return allPagesReady(binder);
    }

    public static boolean isLinkSupported(ReferenceEntry binder) {
        return allPagesValid(binder);
    }
}
