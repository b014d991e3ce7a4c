/*
 * The two factories store the invite type. onCreate reads it back and treats anything other than
 * "phone", including a missing extra, as email, then sets the field's hint and keyboard to match.
 * The done button returns the trimmed text under the extra named by the type and finishes. Blank
 * input leaves the screen open with no result set.
 */
package com.belrazo.mepsdk.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;

import com.talmelor.pestdaily.R;

import app.ui.base.BaseFragmentHostActivity;

/**
 * Takes one email address or phone number to invite; the result carries it under "email" or
 * "phone", as the invite type the intent was made for.
 */
public class InviteViaEmailActivity extends BaseFragmentHostActivity {

    private static final String EXTRA_INVITE_TYPE = "invite_type";

    public static Intent createEmailInviteIntent(Context context) {
        Intent intent = new Intent(context, InviteViaEmailActivity.class);
        intent.putExtra(EXTRA_INVITE_TYPE, "email");
        return intent;
    }

    public static Intent createPhoneInviteIntent(Context context) {
        Intent intent = new Intent(context, InviteViaEmailActivity.class);
        intent.putExtra(EXTRA_INVITE_TYPE, "phone");
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_via_email);
        final String type = "phone".equals(getIntent().getStringExtra(EXTRA_INVITE_TYPE)) ? "phone" : "email";
        final EditText addressView = findViewById(R.id.invite_address);
        if ("phone".equals(type)) {
            addressView.setHint(R.string.phone_hint);
            addressView.setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            addressView.setHint(R.string.email_hint);
            addressView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        Button doneButton = findViewById(R.id.invite_done);
        doneButton.setOnClickListener(v -> {
            // Trimming first means input of only spaces counts as empty and the tap does nothing.
            String address = addressView.getText().toString().trim();
            if (TextUtils.isEmpty(address)) {
                return;
            }
            Intent data = new Intent();
            // The extra's key is the type string itself, so callers read "email" or "phone".
            data.putExtra(type, address);
            setResult(Activity.RESULT_OK, data);
            finish();
        });
    }
}
