/*
 * Shows a tech-support form and submits it to the "support" Firebase callable function. onCreate
 * sets the layout and a centred custom action-bar title; the send menu item calls sendMessage,
 * which checks the address, appends device details to the message and calls the function with the
 * family key. The sending flag blocks repeat submissions until the success or failure listener
 * clears it, and success closes the screen.
 */
package com.norleren.gl;

import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.geoloc.R;

import cc.Toasts;

import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import ee.Lazy;
import ee.LazyKt;
import ee.TuplesKt;

import fe.MapsKt;

import oe.Function0;

import pe.Intrinsics;
import pe.Lambda;

import ye.StringsKt;

import zb.AppUtils;

public final class SupportActivity extends AppCompatActivity {
    /**
     * Both fields are resolved lazily because the constructor runs before onCreate's
     * setContentView, and findViewById only finds them after it.
     */
    private final Lazy fromField;
    private final Lazy messageField;
    /**
     * True from the moment a call is made until one of its listeners runs.
     */
    private boolean sending;

    public SupportActivity() {
        // Looks up the sender address field on first use
        final class FromFieldLoader extends Lambda<EditText> implements Function0<EditText> {
            FromFieldLoader() {
                super(0);
            }

            @Override
            public final EditText invoke() {
                return (EditText) SupportActivity.this.findViewById(R.id.from_field);
            }
        }
        fromField = LazyKt.lazy(new FromFieldLoader());
        // Looks up the message field on first use
        final class MessageFieldLoader extends Lambda<EditText> implements Function0<EditText> {
            MessageFieldLoader() {
                super(0);
            }

            @Override
            public final EditText invoke() {
                return (EditText) SupportActivity.this.findViewById(R.id.message_field);
            }
        }
        messageField = LazyKt.lazy(new MessageFieldLoader());
    }

    private final EditText getFromField() {
        return (EditText) this.fromField.getValue();
    }

    private final EditText getMessageField() {
        return (EditText) this.messageField.getValue();
    }

    private final void sendMessage() {
        // Taps while a request is in flight are ignored.
        if (this.sending) {
            return;
        }
        String email = getFromField().getText().toString();
        // An empty address and one failing Patterns.EMAIL_ADDRESS both end at the invalid-address
        // toast; nothing is sent and sending stays false.
        boolean isEmpty = false;
        if (email.length() == 0) {
            isEmpty = true;
        }
        if (!isEmpty && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            this.sending = true;
            // Message text followed by device details, with CRLF line endings
            String message = StringsKt.r(getMessageField().getText()
                    + StringsKt.e("\n            |\n            |\n            |\n            |---------------------------------------\n            |API level: "
                    + Build.VERSION.SDK_INT + "\n            |Device: " + Build.DEVICE + "\n            |Model: "
                    + Build.MODEL + "\n            |Product: " + Build.PRODUCT, null, 1, null), "\n", "\r\n", false, 4,
                    null);
            Toasts.show(this, "Sending request, please wait");
            // The address goes under both email and name, along with the family key from AppUtils
            // and a fixed ver string.
            FirebaseFunctions.getInstance().getHttpsCallable("support")
                    .call(MapsKt.f(TuplesKt.to("email", email), TuplesKt.to("name", email), TuplesKt.to("message", message),
                    TuplesKt.to("famkey", AppUtils.getFamily(this).getFamKey()), TuplesKt.to("ver", "6.2.0")))
                    .addOnSuccessListener(result -> onMessageSent(this, result))
                    .addOnFailureListener(e -> onSendFailed(this, e));
            return;
        }
        Toasts.show(this, "Invalid email address");
    }

    /**
     * Runs as the Task's success listener; finish closes the form and the flag is then reset.
     */
    private static final void onMessageSent(SupportActivity this$0, HttpsCallableResult it) {
        Intrinsics.g(this$0, "this$0");
        Toasts.show(this$0, "Message sent");
        this$0.finish();
        this$0.sending = false;
    }

    /**
     * Shows the exception message, or Unknown error when it has none, and re-enables sending so
     * the user can retry from the same screen.
     */
    private static final void onSendFailed(SupportActivity this$0, Exception it) {
        Intrinsics.g(this$0, "this$0");
        Intrinsics.g(it, "it");
        String message = it.getMessage();
        Toasts.show(this$0, message == null ? "Unknown error" : message);
        this$0.sending = false;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_support);
        setSupportActionBar((Toolbar) findViewById(R.id.edit_toolbar));
        ActionBar supportActionBar = getSupportActionBar();
        Intrinsics.checkNotNull(supportActionBar);
        supportActionBar.w(true);
        ActionBar supportActionBar2 = getSupportActionBar();
        Intrinsics.checkNotNull(supportActionBar2);
        // setDisplayOptions with a single flag replaces the whole option set, so the custom view
        // added below stands in for the title.
        supportActionBar2.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // Gravity.CENTER centres the custom title.
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // Inflated without a parent, so its size comes from the layout params passed to
        // setCustomView.
        View actionBarLayout = getLayoutInflater().inflate(R.layout.action_bar_layout, null);
        ActionBar supportActionBar3 = getSupportActionBar();
        Intrinsics.checkNotNull(supportActionBar3);
        supportActionBar3.setCustomView(actionBarLayout, layoutParams);
        ((TextView) actionBarLayout.findViewById(R.id.action_bar_title)).setText(R.string.tech_support);
        ActionBar supportActionBar4 = getSupportActionBar();
        Intrinsics.checkNotNull(supportActionBar4);
        supportActionBar4.u(true);
        ActionBar supportActionBar5 = getSupportActionBar();
        Intrinsics.checkNotNull(supportActionBar5);
        supportActionBar5.setHomeAsUpIndicator(AppUtils.getActionBarBackground(this));
    }

    @Override // android.app.Activity
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.support_menu, menu);
        return true;
    }

    @Override // android.app.Activity
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.g(item, "item");
        // Any item other than send_button, the toolbar's home button included, leaves through
        // onBackPressed.
        if (item.getItemId() != R.id.send_button) {
            onBackPressed();
            return true;
        }
        sendMessage();
        return true;
    }
}
