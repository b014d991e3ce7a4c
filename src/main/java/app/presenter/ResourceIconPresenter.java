/*
 * Fills a resource detail view from one ListItem and loads its icon. bindModel stores the item and
 * must run before attachView, which reads it immediately to populate every text field. attachView
 * then reduces the image URL to its file name and hands that to loadIcon. The icon is resolved
 * asynchronously through a board download or a name lookup, and it is shown only if a view is
 * still attached.
 */
package app.presenter;

import android.text.TextUtils;

import app.actions.ListItem;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.ui.base.Presenter;
import app.util4.BoardMeetUtil;

import com.belrazo.util.Log;

public class ResourceIconPresenter implements Presenter<ResourceIconView, ListItem> {
    private ResourceIconView view;
    private ListItem resource;


    @Override
    public void destroy() {

    }

    /**
     * Board items need a non-empty board id to be downloaded from that board. Group items resolve
     * through a name lookup instead, and any other item gets no icon. Errors are ignored, leaving
     * the icon unset.
     */
    private void loadIcon(String picUrl) {
        if(ListItem.isBoardPath(resource)
                && !TextUtils.isEmpty(resource.getBoardId())) {
            Log.d("Presenter", "loadIcon: board resource");
            BoardMeetUtil.downloadBinderResource(resource.getBoardId(), picUrl, new ResultListener<String>() {
                @Override
                public void onSuccess(String url) {
                    if(view != null){
                        view.showIcon(url);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {

                }
            });
        } else if(ListItem.isGroupPath(resource)) {
            Log.d("Presenter", "loadIcon: group resource");
            MyProfileInteractorImpl.getInstance().lookupName(picUrl, new ResultListener<String>() {
                @Override
                public void onSuccess(String url) {
                    if(view != null){
                        view.showIcon(url);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {

                }
            });
        }
    }

    @Override
    public void attachView(ResourceIconView v) {
        this.view = v;
        this.view.showAvatarName(resource.getName());
        this.view.showDescription(null);
        this.view.showMembers(resource.getItems(), resource.getDescription());
        this.view.showSize(resource.getTimestamp());
        this.view.showDescription(resource.getSourceId());
        this.view.showEmail(resource.getTargetId());
        this.view.showTitle(resource.getSubtitle());
        String picUrl = resource.getImage();
        if(!TextUtils.isEmpty(picUrl)) {
            // Takes the text after the last slash, up to the first '?' after it. Example: in
            // "a/b/icon.png?x=1" the last slash is at 3, so pos is 4 and posEnd is 12, giving
            // "icon.png". A URL with no slash starts from index 0.
            int slashPos = picUrl.lastIndexOf("/");
            int pos = slashPos + 1;
            int posEnd = picUrl.indexOf("?", pos);
            // pos is never negative, so this only rejects a trailing slash, which leaves no file
            // name.
            if(pos >= 0 && pos < picUrl.length()){
                if(posEnd != -1) {
                    picUrl = picUrl.substring(pos, posEnd);
                } else {
                    picUrl = picUrl.substring(pos);
                }
                loadIcon(picUrl);
            }
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void bindModel(ListItem resource){
        this.resource = resource;
    }
}
