package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An org's single sign-on options: the login (primary) and sign-up (secondary) entries, the
 * identity provider ids and the SSO urls, with the time they were read.
 */
public class SsoOption implements Parcelable {
    public String title;
    public String url;
    public String secondaryTitle;
    public String secondaryUrl;
    public long updateTime;
    public String idpId;
    public String internalIdpId;
    public String clientIdpId;
    public String ssoUrl;
    public String hostSsoUrl;
    public String memberSsoUrl;
    public String employeeSsoUrl;

    public SsoOption() {
    }

    public SsoOption(String title, String url, String secondaryTitle, String secondaryUrl, long updateTime) {
        this.title = title;
        this.url = url;
        this.secondaryTitle = secondaryTitle;
        this.secondaryUrl = secondaryUrl;
        this.updateTime = updateTime;
        // The login entry's url is the org's identity provider for its users (READ_SSO_OPTIONS'
        // normal role idp_id, kept as the login entry's url), which the portal page reads as idpId
        // and the login screen's SSO button as ssoUrl (handed on as the idp id).
        this.idpId = url;
        this.ssoUrl = url;
    }

    protected SsoOption(Parcel in) {
        title = in.readString();
        url = in.readString();
        secondaryTitle = in.readString();
        secondaryUrl = in.readString();
        updateTime = in.readLong();
        idpId = in.readString();
        internalIdpId = in.readString();
        clientIdpId = in.readString();
        ssoUrl = in.readString();
        hostSsoUrl = in.readString();
        memberSsoUrl = in.readString();
        employeeSsoUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(secondaryTitle);
        dest.writeString(secondaryUrl);
        dest.writeLong(updateTime);
        dest.writeString(idpId);
        dest.writeString(internalIdpId);
        dest.writeString(clientIdpId);
        dest.writeString(ssoUrl);
        dest.writeString(hostSsoUrl);
        dest.writeString(memberSsoUrl);
        dest.writeString(employeeSsoUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SsoOption> CREATOR = new Creator<SsoOption>() {
        @Override
        public SsoOption createFromParcel(Parcel in) {
            return new SsoOption(in);
        }

        @Override
        public SsoOption[] newArray(int size) {
            return new SsoOption[size];
        }
    };
}
