/*
 * Callbacks that TransactionPresenter uses to push the transaction, step changes, attachments,
 * bus-event id lists, conflicts and errors to the screen. onPermissionsUpdated has an empty
 * default, so only screens that show step permissions override it.
 */
package app.meet2;

import app.actionobject.FeedView;
import app.chat.item.ContactInfo;
import app.fenvaria.CreateFenvaRia;
import app.fenvaria.MrAvailability;
import app.model.ReferenceEntry;
import app.model.BinderTransaction;
import app.model.UserBinder;

import java.util.List;

public interface TransactionView extends FeedView {
    void showAttachments(List<ReferenceEntry> attachments);

    void refreshSteps(List<BinderTransaction.Step> deletedSteps);

    void showMemberIds(List<Long> memberIds);

    void showDeletedIds(List<Long> deletedIds);

    void showTransaction(BinderTransaction transaction);

    void showStepUpdates(List<BinderTransaction.Step> steps);

    void showConflictError();

    void refreshHeader();

    /**
     * loadFenvaRia passes the parsed meeting request and the free times found for its host and
     * assignee, with null for userBinder and cards and false for every flag.
     */
    void openTransactionEditor(CreateFenvaRia request, List<MrAvailability> availability, UserBinder userBinder, boolean editMode, boolean outdated, List<ContactInfo> cards, boolean share_availability);

    void showStepChanges(List<BinderTransaction.Step> insertedSteps);

    /** Called when the step permissions of the shown transaction have been read again. */
    default void onPermissionsUpdated() {
    }
}
