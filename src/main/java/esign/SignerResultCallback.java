/*
 * Carries the picked contact and picker result across the asynchronous assignee access check. On
 * success it hands them to SelectSignersFragment.addSigner; on error it shows the fragment's error
 * dialog.
 */
package esign;

import androidx.activity.result.ActivityResult;

import app.model.UserProfile;

import app.meet3.ResultListener;

class SignerResultCallback  implements ResultListener<Boolean> {
    final SelectSignersFragment fragment;
    final ActivityResult  result;
    final  UserProfile contact;

    SignerResultCallback(SelectSignersFragment fragment, ActivityResult  result, UserProfile contact) {
        this.fragment = fragment;
        this.result = result;
        this.contact = contact;
    }

    @Override
    public void onSuccess(Boolean result) {
        // The Boolean value passed in is ignored; any success adds the signer.
        fragment.addSigner(this.result, contact);
    }

    @Override
    public void onError2(int error, String message) {
        // Error code 3000 selects the quota wording.
        fragment.showError(error == 3000);
    }
}
