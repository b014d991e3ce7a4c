/*
 * Profile presenter that binds the view on attach and initializes from the user profile on
 * bindModel, passing both to UserProfilePresenter.
 */
package app.contacts;

import com.belrazo.mepsdk.profile.UserProfileContract;

import app.model.UserProfile;

public class TeamProfileItem extends UserProfileContract.UserProfilePresenter {

    @Override
    public void attachView(UserProfileContract.UserProfileView view) {
        bindView(view);
    }

    @Override
    public void bindModel(UserProfile model) {
        initialize(model);
    }
}
