package app.calendar;

import java.util.List;

import app.chat.item.ContactInfo;
import app.model.UserBinder;
import app.model.UserProfile;
import app.repository.Fetcher;
import app.ui.base.Presenter;
import com.belrazo.binder.ui.vo.EntityVO;

/**
 * Presenter of the roster a meet is started from: bound with the entities to choose from (binder
 * members and users), it lists them as contacts on its RosterView and starts the meet or call with
 * the chosen ones.
 */
public interface EntitySelectView extends Presenter<RosterView, List<EntityVO>> {

    void showEntities(List<ContactInfo> entities);

    /** The one-to-one meet already held with the user, if any. */
    UserBinder getMeetForEntity(UserProfile userObject);

    /** Starts a meet (or a call) titled title and invites the contacts. */
    void sendInvitation(String title, UserBinder binder, Fetcher.RequestOptions options, List<ContactInfo> contacts);

    List<UserProfile> getSelectedEntities();

    List<ContactInfo> getContacts();

    boolean isAllSelected();

    boolean hasEntities(List<ContactInfo> entityVOs);
}
