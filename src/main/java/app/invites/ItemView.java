/*
 * View side the presenter drives: it receives rows and member relations, each row's invite
 * outcome, retry prompts with an error code, and requests to open a relation's detail.
 */
package app.invites;

import java.util.List;

import app.model.BizGroupMember;
import app.model.UserRelation;
import app.ui.base.BaseView;

public interface ItemView extends BaseView {
    void showItems(List<ResultItem> items);

    void updateItemState(ResultItem resultItem, boolean isSuccessful);

    void openRelationDetail(UserRelation relation);

    void showRemoveConfirm(int errorCode, ResultItem resultItem);

    void showRelations(List<BizGroupMember> relations);

}
