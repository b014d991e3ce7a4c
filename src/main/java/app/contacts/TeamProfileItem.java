package app.contacts;

import com.belrazo.mepsdk.profile.UserProfileContract;

/**
 * Team profile presenter that adds nothing to its base.
 */
public class TeamProfileItem extends UserProfileContract.UserProfilePresenter {


}
