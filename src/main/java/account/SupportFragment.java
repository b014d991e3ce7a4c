package account;

import supportui.ContactSupportFragment;

/**
 * The support screen opened full screen from the sign-in and password screens; it is the contact
 * support screen without tip-off.
 */
public class SupportFragment extends ContactSupportFragment {
}
