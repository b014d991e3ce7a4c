/*
 * Shows a contact card stored in a vCard file. onCreate unwraps the BinderFileVO argument into a
 * BinderFile, and onViewCreated sets up the toolbar and looks up the views. loadCardFile then
 * starts a VCardLoadTask on the thread pool with the file's content path. Its listener calls
 * showCard, which fills in the name, organization, photo or initials, and one row per phone, email
 * and address, then hides the progress bar. The parsed VCard is kept for the share action, and
 * onDestroy cancels a load that has not finished.
 */
package com.belrazo.binder.ui.page;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ui.base.BaseViewFragment;

import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.MenuButton;

import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.ListProperty;
import ezvcard.property.SimpleProperty;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

import java.util.List;

import app.media.VCardLoadTask;

import app.model.BinderFile;
import app.model.Resource;

import org.parceler.Parcels;

import res.Ids;
import res.Layouts;
import res.Menus;
import res.Strings;

import app.util4.ActorNameUtils;
import app.util4.VCardExporter;

public class ContactCardFragment extends BaseViewFragment implements View.OnClickListener {

    /**
     * The view references are assigned in onViewCreated before the load starts. showCard
     * null-checks each one, because findViewById returns null for an id that is absent from the
     * layout.
     */
    private MXAvatarImageView avatarView;
    private ImageView photoView;
    private TextView nameView;
    private TextView organizationView;
    private LinearLayout phoneContainer;
    private LinearLayout emailContainer;
    private LinearLayout addressContainer;

    private ProgressBar progressBar;
    /**
     * Kept so that onDestroy can cancel a load that is still running.
     */
    private VCardLoadTask loadTask;

    /**
     * Built in onCreate from the fragment argument. It stays null when no arguments were given,
     * and then loadCardFile does nothing.
     */
    private BinderFile binderFile;
    /**
     * Set only by showCard, so it stays null until a card loads and sharing is ignored before
     * then.
     */
    private VCard vCard;

    /**
     * The row is inflated without a parent and then appended with addView, so rows follow the
     * order of the card's properties.
     */
    private void addInfoRow(ViewGroup parent, String title, String info) {
        View v = LayoutInflater.from(getActivity()).inflate(Layouts.vcard_info_item, null, false);
        TextView titleView = v.findViewById(Ids.info_title);
        TextView valueView = v.findViewById(Ids.info_value);
        if (titleView != null) {
            titleView.setText(title);
        }
        if (valueView != null) {
            valueView.setText(info);
        }

        parent.addView(v);
    }

    private void shareCard() {
        if (vCard == null) {
            return;
        }

        VCardExporter.shareVCard(getActivity(), vCard);
    }

    /**
     * Called from the load listener once parsing ends. It ignores a null card and a destroyed
     * activity, because the result can arrive after the screen is gone.
     */
    private void showCard(VCard vCard) {
        if (vCard == null) {
            return;
        }

        if (getActivity().isDestroyed()) {
            return;
        }

        this.vCard = vCard;

        // Empty defaults leave the name view blank, and build the initials from empty parts, when
        // the card lacks these properties.
        String name = "";
        String familyName = "";
        String givenName = "";

        SimpleProperty formatedName = vCard.getFormattedName();
        if (formatedName != null) {
            name = (String) formatedName.getValue();
        }

        StructuredName structuredName = vCard.getStructuredName();
        if (structuredName != null) {
            givenName = structuredName.getGiven();
            familyName = structuredName.getFamily();
        }

        List<ezvcard.property.Photo> photos = vCard.getPhotos();
        // Only the first photo is used, and only when it has embedded bytes. Otherwise the avatar
        // falls back to initials built from the given and family names.
        if (photos != null && !photos.isEmpty() && photos.get(0).getData() != null) {
            ezvcard.property.Photo cardPhoto = photos.get(0);
            byte[] data = cardPhoto.getData();
            // The same bytes go to the avatar view as raw data and to the photo view as a decoded
            // bitmap.
            Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (avatarView != null) {
                String initialName = ActorNameUtils.buildInitials(givenName, familyName);
                avatarView.setAvatarBytes(data, initialName);
            }
            if (photoView != null) {
                photoView.setImageBitmap(bm);
            }
        } else {
            if (avatarView != null) {
                String initialName = ActorNameUtils.buildInitials(givenName, familyName);
                avatarView.showAvatarImage(null, initialName);
            }
        }

        if (nameView != null) {
            nameView.setText(name);
        }

        ListProperty organization = vCard.getOrganization();
        if (organization != null) {
            // Only the first organization value is shown, so the values ["Org", "Dept"] display as
            // Org.
            List<?> values = organization.getValues();
            if (values != null && !values.isEmpty()) {
                if (organizationView != null) {
                    organizationView.setText(values.get(0).toString());
                }
            }
        }

        List<Telephone> telephones = vCard.getTelephoneNumbers();
        if (telephones != null) {
            for (Telephone t : telephones) {
                String title = "";
                // The label follows the first type only, so a number typed [WORK, CELL] is
                // labelled as a work phone.
                if (t.getTypes() != null && t.getTypes().size() > 0) {
                    if (t.getTypes().get(0) == TelephoneType.CELL) {
                        title = getString(Strings.mobile);
                    } else if (t.getTypes().get(0) == TelephoneType.WORK) {
                        title = getString(Strings.work_phone);
                    } else if (t.getTypes().get(0) == TelephoneType.HOME) {
                        title = getString(Strings.home);
                    } else {
                        title = getString(Strings.other);
                    }
                    addInfoRow(phoneContainer, title, t.getText());
                }
            }
        }

        List<Email> emails = vCard.getEmails();
        if (emails != null) {
            for (Email e : emails) {
                String title = "";
                List<EmailType> types = e.getTypes();
                // An email with no types, or with a first type other than home or work, is
                // labelled other.
                if (types != null && types.size() > 0) {
                    if (types.get(0) == EmailType.HOME) {
                        title = getString(Strings.home);
                    } else if (types.get(0) == EmailType.WORK) {
                        title = getString(Strings.work);
                    } else {
                        title = getString(Strings.other);
                    }
                } else {
                    title = getString(Strings.other);
                }
                addInfoRow(emailContainer, title, e.getValue());
            }
        }

        List<Address> addresses = vCard.getAddresses();
        if (addresses != null) {
            for (Address a : addresses) {
                String title = "";
                // Only the first type decides the label; an address with no types shows as other.
                if (!a.getTypes().isEmpty() && a.getTypes().get(0) == AddressType.HOME) {
                    title = getString(Strings.home);
                } else if (!a.getTypes().isEmpty() && a.getTypes().get(0) == AddressType.WORK) {
                    title = getString(Strings.work);
                } else {
                    title = getString(Strings.other);
                }
                // Only the street part of each address is shown.
                addInfoRow(addressContainer, title, a.getStreetAddress());
            }
        }

        // Reached only after a non-null card has been shown.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Returns without loading when the file, its original resource or the content path is missing,
     * which leaves the card views unfilled.
     */
    private void loadCardFile() {
        if (binderFile == null) {
            return;
        }

        Resource r = binderFile.getOriginalResource();
        if (r == null) {
            return;
        }

        String path = r.getContentPath();
        if (path == null) {
            return;
        }

        // The first argument is true when the content length exceeds 64000, so 70000 gives true
        // and exactly 64000 gives false.
        loadTask = new VCardLoadTask(
                r.getContentLength() > 64000, new VCardLoadTask.VCardLoadListener() {
            @Override
            public void onLoaded(VCard vCard) {
                showCard(vCard);
            }
        });
        // Runs on the shared thread pool, so the load does not wait behind other tasks on the
        // serial default executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(Layouts.vcard_fragment, container, false);
        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects a Parceler-wrapped BinderFileVO under the key "BinderFileVO"; Parcels.unwrap
        // restores it before it is converted.
        if (super.getArguments() != null) {
            Parcelable p = super.getArguments().getParcelable("BinderFileVO");
            BinderFileVO binderFileVO = (BinderFileVO) Parcels.unwrap(p);
            binderFile = binderFileVO.toBinderFile();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(Menus.vcard_menu, menu);

        // The share item shows a custom MenuButton as its action view. Taps on that button reach
        // shareCard through the button's own listener, while onOptionsItemSelected covers
        // selection of the item itself.
        MenuItem shareMenu = menu.findItem(Ids.menu_share);
        MenuButton b = new MenuButton(this.getContext());
        b.setText(getString(Strings.share));
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCard();
            }
        });

        shareMenu.setActionView(b);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling with interruption allowed stops a load that outlives the fragment. showCard
        // also checks for a destroyed activity in case a result is still delivered.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Ids.menu_share) {
            shareCard();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fragment's toolbar becomes the activity's support action bar, and the options menu
        // is requested only if that yields an action bar.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            Toolbar toolbar = (Toolbar) view.findViewById(Ids.toolbar);
            activity.setSupportActionBar(toolbar);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }

            // The navigation icon acts as back. getActivity is checked again because the click can
            // arrive after the fragment is detached.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });
        }

        // Views are looked up from contentView, which onCreateView set.
        progressBar = (ProgressBar) contentView.findViewById(Ids.progress_bar);

        avatarView = (MXAvatarImageView) contentView.findViewById(Ids.avatar);
        photoView = (ImageView) contentView.findViewById(Ids.photo);
        nameView = (TextView) contentView.findViewById(Ids.name);
        organizationView = (TextView) contentView.findViewById(Ids.organization);
        phoneContainer = (LinearLayout) contentView.findViewById(Ids.phone_list);
        emailContainer = (LinearLayout) contentView.findViewById(Ids.email_list);
        addressContainer = (LinearLayout) contentView.findViewById(Ids.address_list);

        // Started last so that every view field is assigned before showCard can run.
        loadCardFile();
    }

    @Override
    public void onClick(View v) {

    }
}
