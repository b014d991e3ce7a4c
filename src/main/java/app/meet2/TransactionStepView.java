/*
 * Callbacks the presenter uses to hand the fragment its attachment list and each newly read item.
 */
package app.meet2;

import java.util.List;

import attachment.MandatoryReadAttachment;
import app.ui.base.BaseView;
import app.model.BinderTransaction;

public interface TransactionStepView extends BaseView {

    void showSteps(List<BinderTransaction.ReadAttachment> readAttachmentList);

    void addSelectedItem(MandatoryReadAttachment selectedItem);
}
