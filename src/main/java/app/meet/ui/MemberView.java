package app.meet.ui;

import java.util.List;

import app.ui.base.BaseView;

/** The screen listing a meeting's members, their presence, and leaving once its binder is gone. */
public interface MemberView extends BaseView {
    void showMembers(List<MemberItem> members);

    void onPresenceChanged(List<MemberItem> members);

    void onBinderDeleted();
}
