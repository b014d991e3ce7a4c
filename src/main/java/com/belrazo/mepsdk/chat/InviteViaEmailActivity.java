package com.belrazo.mepsdk.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.res.StringRes;
import app.ui.base.BaseActivity2;

/**
 * Asks for one email address, or one phone number, to invite. The entry comes back to the caller
 * as the "email" or "phone" extra of an OK result.
 */
public class InviteViaEmailActivity extends BaseActivity2 {
    private static final String EXTRA_PHONE = "invite_by_phone";

    public static Intent createEmailInviteIntent(Context context) {
        return new Intent(context, InviteViaEmailActivity.class);
    }

    public static Intent createPhoneInviteIntent(Context context) {
        Intent intent = new Intent(context, InviteViaEmailActivity.class);
        intent.putExtra(EXTRA_PHONE, true);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean byPhone = getIntent().getBooleanExtra(EXTRA_PHONE, false);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText input = new EditText(this);
        input.setHint(byPhone ? StringRes.phone_hint : StringRes.email_hint);
        input.setInputType(byPhone ? InputType.TYPE_CLASS_PHONE
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Button done = new Button(this);
        done.setText(StringRes.Done);
        done.setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra(byPhone ? "phone" : "email", input.getText().toString().trim());
            setResult(Activity.RESULT_OK, data);
            finish();
        });
        layout.addView(input);
        layout.addView(done);
        setContentView(layout);
    }
}
