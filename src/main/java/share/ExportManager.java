/*
 * Drives export and share of one target object: dialogs let the user pick a link share, an image
 * export of pages or a file share, and each choice starts a PageExportTask, PageShareTask or
 * FileShareTask. Callers set up the process-wide singleton with setActivity, setBinder and
 * setTarget before calling showMenu or showShareDialog. Every dialog and export method returns
 * early while activity is null. The share tasks receive this instance as their DoneListener, so
 * onDone logs a download for the current target. release drops the activity and cancels whichever
 * tasks are still held.
 */
package share;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.widget.ArrayAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.binder.file.Lifecycle;
import app.kit.IntentActions;
import app.model.BinderItem;
import app.model.SignDocument;
import app.model.Feed;
import app.model.Page;
import app.model.Resource;
import app.res.FeatureFlags;
import app.res.StringRes;
import app.util4.ChatFileUtils;
import app.util4.PageDrawUtils;
import app.util4.PostActivityUtil;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.ChoiceDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import feature.FeatureToggles;
import app.util.FileNameUtils;

import java.util.Arrays;
import java.util.List;

/**
 * The type parameter only types setTarget; getInstance hands back the raw type, so one shared
 * instance serves every target kind and each method dispatches by instanceof checks at run time.
 */
public class ExportManager<T> implements DoneListener {
    /**
     * Used by showMenu to look up elements and marks, and passed into the page tasks for
     * rendering.
     */
    private Lifecycle binder;

    /**
     * Replaced by every setTarget call. Dialog listeners read this field when clicked, not when
     * shown, so a later setTarget changes what an open dialog acts on.
     */
    private T target;
    private Activity activity;

    /**
     * Hold the latest task of each kind so that release can cancel it; starting another export of
     * the same kind replaces the reference.
     */
    private PageExportTask imageTask;
    private PageShareTask downloadTask;
    private FileShareTask pdfTask;

    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a reference to a partly built instance.
     */
    private volatile static ExportManager instance;

    private ExportManager() {
    }

    /**
     * The first check avoids the lock once the instance exists; the second, under the class lock,
     * stops two threads that both saw null from each creating an instance.
     */
    public static ExportManager getInstance() {
        if (instance == null) {
            synchronized (ExportManager.class) {
                if (instance == null) {
                    instance = new ExportManager();
                }
            }
        }
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setBinder(Lifecycle binder) {
        this.binder = binder;
    }

    public void setTarget(T target) {
        this.target = target;
    }

    /**
     * Clearing the activity makes later dialog and export calls return early. cancel(true) may
     * interrupt running background work. binder and target are kept.
     */
    public void release() {
        this.activity = null;

        if (imageTask != null) {
            imageTask.cancel(true);
            imageTask = null;
        }

        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }

        if (pdfTask != null) {
            pdfTask.cancel(true);
            pdfTask = null;
        }
    }

    /**
     * Listener handed to the share tasks built in export. The target is mapped to a BinderItem: a
     * Feed through its first page's file, a Page through its file, and SignDocument or BinderItem
     * as themselves. A Resource target leaves the item null. The item is logged as downloaded only
     * when the task was not cancelled.
     */
    @Override
    public void onDone(boolean cancelled) {
        if (target == null) {
            return;
        }

        BinderItem file = null;

        if (!(target instanceof Resource)) {
            if (target instanceof Feed) {
                Page p1 = ((Feed) target).getFirstPage();
                if (p1 != null) {
                    file = p1.getFile();
                }
            } else if (target instanceof Page) {
                file = ((Page) target).getFile();
            } else if (target instanceof SignDocument) {
                file = (SignDocument) target;
            } else if (target instanceof BinderItem) {
                file = (BinderItem) target;
            }
        }

        if (!cancelled) {
            PostActivityUtil.logFileDownloaded(file);
        }
    }

    /**
     * Picks between the full-resolution/share menu and a direct share. The menu is shown only when
     * the target has annotations or marks; otherwise pages go out at normal resolution. Targets
     * that are not a Feed, BinderItem or Page do nothing.
     */
    public void showMenu() {
        if (target instanceof Feed) {
            Page page = ((Feed) target).getFirstPage();
            // Only the first page of a Feed is checked, and any non-empty result from
            // subscribeElements counts. A Feed with no first page exports directly.
            boolean hasAnno = page != null && this.binder.subscribeElements(page).size() > 0;
            if (hasAnno) {
                showExportMenu(ExportManager.MODE_PAGES);
            } else {
                exportPages(false);
            }
        } else if (target instanceof BinderItem) {
            // A SignDocument is assignable to BinderItem, so it takes this branch as well.
            if (ChatFileUtils.hasBinderMarks(binder, (BinderItem) target)) {
                showExportMenu(ExportManager.MODE_PAGES);
            } else {
                exportPages(false);
            }
        } else if (target instanceof Page) {
            if (PageDrawUtils.hasMarks(binder, (Page) target)) {
                showExportMenu(ExportManager.MODE_PAGES);
            } else {
                exportPages(false);
            }
        }
    }

    /**
     * Menu ids are the SparseIntArray keys mapped to label resources; the click handlers read the
     * clicked item's id back and compare it with these.
     */
    private static final int MENU_SHARE_LINK = 101;
    private static final int MENU_EXPORT_ALL = 102;
    private static final int MENU_EXPORT_ORIGINAL = 103;
    private static final int MENU_SHARE = 104;
    private static final int MENU_COPY_EMAIL_PUBLIC_LINK = 107;
    private static final int MENU_INVITE_USER = 108;
    private static final int MENU_SHARE_EMAIL_PUBLIC_LINK = 109;

    /**
     * The mode tells showExportMenu where its two choices lead: MODE_PAGES goes to exportPages and
     * MODE_PDF to export, with the export choice passing true and the share choice false.
     */
    private static final int MODE_PAGES = 105;
    private static final int MODE_PDF = 106;

    /**
     * exportAll adds the export-all item. exportFlatten decides whether that item opens the export
     * menu in MODE_PDF or shares at once with layered false. link and linkType matter only if the
     * link item is picked.
     */
    public void showShareDialog(boolean exportAll, boolean exportFlatten,
                                final String link, final int linkType) {
        if (activity == null) {
            return;
        }

        // A List target is offered its link only.
        if (target instanceof List) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setTitle(StringRes.SHARE_DIALOG_TITLE);
            SparseIntArray array = new SparseIntArray();
            array.put(MENU_SHARE_LINK, StringRes.SHARE_LINK);
            final ArrayAdapter adapter = AndroidUtils.createChoiceAdapter(activity, array);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int menuId = (int) adapter.getItemId(which);
                    if (menuId == MENU_SHARE_LINK) {
                        shareLink(link, linkType);
                    }
                }
            });
            builder.setNegativeButton(StringRes.CANCEL, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            if (array.size() > 0) {
                builder.show();
            }
        } else {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setTitle(StringRes.SHARE_DIALOG_TITLE);

            SparseIntArray array = new SparseIntArray();
            array.put(MENU_SHARE_LINK, StringRes.SHARE_LINK);
            // With exportAll true the dialog holds two items, keys 101 for the link and 102 for
            // export all; with false it holds only the link item.
            if (exportAll) {
                array.put(MENU_EXPORT_ALL, StringRes.EXPORT_ALL);
            }

            final ArrayAdapter adapter = AndroidUtils.createChoiceAdapter(activity, array);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int menuId = (int) adapter.getItemId(which);
                    if (menuId == MENU_SHARE_LINK) {
                        shareLink(link, linkType);
                    } else if (menuId == MENU_EXPORT_ALL) {
                        // Example: with exportFlatten true, picking the export option in the next
                        // menu calls export(true) and picking share calls export(false).
                        if (exportFlatten) {
                            showExportMenu(ExportManager.MODE_PDF);
                        } else {
                            export(false);
                        }
                    }
                }
            });
            builder.setNegativeButton(StringRes.CANCEL, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            if (array.size() > 0) {
                builder.show();
            }
        }
    }

    /**
     * fullResolution is passed to the task's execute and decides how PageDrawUtils renders each
     * page bitmap. A Feed exports all its fetched pages, a BinderItem (a SignDocument included)
     * all its pages, and a single Page a one-element list. Other targets start nothing.
     */
    private void exportPages(boolean fullResolution) {
        if (this.activity == null || this.target == null) {
            return;
        }

        if (this.target instanceof Feed) {
            imageTask = new PageExportTask(activity, binder, ((Feed) target).fetchPages());
            imageTask.execute(fullResolution);
        } else if (this.target instanceof BinderItem) {
            List<Page> list = ((BinderItem) this.target).getPages();
            imageTask = new PageExportTask(activity, binder, list);
            imageTask.execute(fullResolution);
        } else if (this.target instanceof Page) {
            List<Page> list = Arrays.asList((Page) target);
            imageTask = new PageExportTask(activity, binder, list);
            imageTask.execute(fullResolution);
        }
    }

    /**
     * layered is forwarded to the share tasks. A SignDocument with a PDF choice defers the work to
     * the user's pick in ChoiceDialog. Otherwise the converted PDF is preferred, falling back to
     * the original resource.
     */
    private void export(boolean layered) {
        if (this.activity == null || this.target == null) {
            return;
        }

        // A Resource target is shared as that file, and no file name is set on the task here.
        if (this.target instanceof Resource) {
            pdfTask = new FileShareTask(activity, (Resource) target, layered, this);
            pdfTask.execute();
        } else if (this.target instanceof Feed) {
            Page p1 = ((Feed) target).getFirstPage();
            // A Feed without a first page starts no task, so onDone is not reached.
            if (p1 != null) {
                downloadTask = new PageShareTask(activity, this.binder, p1, this);
                downloadTask.execute(layered);
            }
        } else if (this.target instanceof Page) {
            downloadTask = new PageShareTask(activity, this.binder, (Page) target, this);
            downloadTask.execute(layered);
        } else if (target instanceof SignDocument) {
            if (ChatFileUtils.hasPdfChoice((SignDocument) target)) {
                ChoiceDialog dialog = new ChoiceDialog(activity);
                // The first choice shares the converted PDF and the second the resource from
                // getConvertedPdfWithCocResource. Both are named with the display name's base plus
                // .pdf, and a null resource starts nothing.
                dialog.setListener(new ChoiceDialog.ChoiceListener() {
                    @Override
                    public void onFirstChosen() {
                        Resource resource = ((SignDocument) target).getConvertedPdf();
                        if (resource != null) {
                            pdfTask = new FileShareTask(activity, resource, layered, ExportManager.this);
                            pdfTask.setFileName(FileNameUtils.getBaseName(((SignDocument) target).getDisplayFileName()) + ".pdf");
                            pdfTask.execute();
                        }
                    }

                    @Override
                    public void onSecondChosen() {
                        Resource resource = ((SignDocument) target).getConvertedPdfWithCocResource();
                        if (resource != null) {
                            pdfTask = new FileShareTask(activity, resource, layered, ExportManager.this);
                            pdfTask.setFileName(FileNameUtils.getBaseName(((SignDocument) target).getDisplayFileName()) + ".pdf");
                            pdfTask.execute();
                        }
                    }
                });
                dialog.show();
            } else {
                Resource resource = ((SignDocument) target).getConvertedPdf();
                if (resource == null) {
                    resource = ((SignDocument) target).getOriginalResource();
                }

                if (resource != null) {
                    pdfTask = new FileShareTask(activity, resource, layered, this);
                    String fileName = null;
                    // The .pdf name is used only when the document is signed and the converted PDF
                    // exists. The original resource used as a fallback keeps its own name, and so
                    // does the converted PDF of an unsigned document.
                    if (((SignDocument) target).isSigned() && ((SignDocument) target).getConvertedPdf() != null) {
                        fileName = FileNameUtils.getBaseName(((SignDocument) target).getDisplayFileName()) + ".pdf";
                    } else {
                        fileName = resource.getName();
                    }
                    pdfTask.setFileName(fileName);
                    pdfTask.execute();
                }
            }
        } else if (this.target instanceof BinderItem) {
            // A BinderItem without an original resource is shared as its first page. That page is
            // passed on even when it is null.
            Resource resource = ((BinderItem) target).getOriginalResource();
            if (resource != null) {
                pdfTask = new FileShareTask(activity, resource, layered, this);
                pdfTask.execute();
            } else {
                Page p1 = ((BinderItem) this.target).getFirstPage();
                downloadTask = new PageShareTask(activity, this.binder, p1, this);
                downloadTask.execute(layered);
            }
        }
    }

    /**
     * A null or empty link does nothing. With ENABLE_TEXT_SHARE on, the link goes straight to the
     * system share sheet; otherwise the user first chooses in showLinkOptions.
     */
    private void shareLink(String link, int linkType) {
        if (TextUtils.isEmpty(link)) {
            return;
        }

        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.ENABLE_TEXT_SHARE)) {
            TextShareHelper.shareText(link);
        } else {
            showLinkOptions(link, linkType);
        }
    }

    /**
     * mode must be MODE_PAGES or MODE_PDF. Any other value still shows the menu, but neither
     * choice does anything.
     */
    private void showExportMenu(int mode) {
        if (activity == null) {
            return;
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

        SparseIntArray array = new SparseIntArray();
        array.put(MENU_EXPORT_ORIGINAL, StringRes.EXPORT_OPTION);
        array.put(MENU_SHARE, StringRes.SHARE_OPTION);

        final ArrayAdapter adapter = AndroidUtils.createChoiceAdapter(activity, array);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int menuId = (int) adapter.getItemId(which);
                if (menuId == MENU_EXPORT_ORIGINAL) {
                    // The export choice asks for full-resolution pages or a layered file; the
                    // share choice takes the normal path.
                    if (mode == MODE_PAGES) {
                        exportPages(true);
                    } else if (mode == MODE_PDF) {
                        export(true);
                    }
                } else if (menuId == MENU_SHARE) {
                    if (mode == MODE_PAGES) {
                        exportPages(false);
                    } else if (mode == MODE_PDF) {
                        export(false);
                    }
                }
            }
        });
        builder.setNegativeButton(StringRes.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public void showLinkOptions(final String link, final int linkType) {
        if (activity == null) {
            return;
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(StringRes.SHARE_LINK_TITLE);

        SparseIntArray array = new SparseIntArray();
        array.put(MENU_COPY_EMAIL_PUBLIC_LINK, StringRes.COPY_LINK);
        // The invite item is offered only while ENABLE_INVITE_BY_EMAIL is on; copy and share are
        // always present.
        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.ENABLE_INVITE_BY_EMAIL)) {
            array.put(MENU_INVITE_USER, StringRes.INVITE_BY_EMAIL);
        }
        array.put(MENU_SHARE_EMAIL_PUBLIC_LINK, StringRes.SHARE_LINK);

        final ArrayAdapter adapter = AndroidUtils.createChoiceAdapter(activity, array);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int menuId = (int) adapter.getItemId(which);

                switch (menuId) {
                case MENU_COPY_EMAIL_PUBLIC_LINK:
                    TextShareHelper.copyText(link);
                    break;

                case MENU_SHARE_EMAIL_PUBLIC_LINK:
                    TextShareHelper.shareText(link);
                    break;

                case MENU_INVITE_USER:
                    // Sent through LocalBroadcastManager, so only receivers registered in this
                    // process get it; the extras carry the link and its type unchanged.
                    Intent intent = new Intent(IntentActions.ACTION_INVITE_PEOPLE);
                    intent.putExtra("invite_type", 9);
                    intent.putExtra("email_public_link_type", linkType);
                    intent.putExtra("email_public_link_url", link);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    break;

                default:
                    break;
                }
            }
        });
        builder.setNegativeButton(StringRes.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
