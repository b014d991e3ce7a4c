package app.attach;

import java.util.List;

import app.files.FileInfo;
import app.model.UserBoard;
import app.ui.base.BaseView;
import app.ui.base.Presenter;

/**
 * Contract of the create-service-request screen: the view shows the request channels and the
 * outcome of creating a request and uploading its attachments; the presenter (SRCreatePresenter)
 * creates the request in a channel and uploads the attachments into it.
 */
public interface BinderMember {

    interface ItemActionListener extends BaseView {

        /**
         * The channels a request can be created in.
         */
        void onItemsChanged(List<UserBoard> channels);

        void onError(int errorCode, String message);

        /**
         * The attachments exceed the size limit.
         */
        void onEmpty();

        /**
         * Creating the request, and uploading its attachments, has ended.
         */
        void onFinished();

        /**
         * The last outstanding attachment upload has ended.
         */
        void onLoading();

        /**
         * The content is too large to be sent.
         */
        void onComplete();

        /**
         * The content type is not accepted.
         */
        void onRetry();
    }

    interface BinderItemListener extends Presenter<ItemActionListener, Void> {

        void createSRBinder(UserBoard channel, String name, String description, List<FileInfo> files);
    }
}
