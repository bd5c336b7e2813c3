/*
 * Reads the pending friend and the code from the intent extras, shows them, and builds a share
 * intent from them when the share button is tapped. The share text holds the code and a store
 * link, whose referrer parameter is the URI-encoded campaign and code pair. The done button and
 * the toolbar's cancel icon both just finish the screen.
 */
package com.zallavia.android.base.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

/**
 * Shows the invite code of a pending med friend ("user", "inviteCode") and shares it with an
 * install link that carries the code as the install referrer (utm_campaign=mf_code_invite,
 * utm_content=code), which ZallaViaInstallReferrer reads on the friend's device.
 */
public class SendInviteCodeScreen extends DefaultFragmentActivityActionBar {

    User user;
    String inviteCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.send_invite_code_screen);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_cancel_white);
        getSupportActionBar().setTitle(R.string.invite_med_friend);

        // Both extras are required: user is read for the avatar and name just below, and again in
        // createShareIntent.
        user = (User) getIntent().getSerializableExtra("user");
        inviteCode = getIntent().getStringExtra("inviteCode");

        ((ImageView) findViewById(R.id.invite_user_avatar)).setImageDrawable(UIHelper.getAvatar(user, this));
        ((TextView) findViewById(R.id.invite_title)).setText(getString(R.string.msg_invite_code_for, user.getName()));
        ((TextView) findViewById(R.id.invite_code_text)).setText(inviteCode);

        findViewById(R.id.invite_share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new chooser is shown on each tap, listing every app that accepts plain text.
                startActivity(Intent.createChooser(createShareIntent(), getString(R.string.btn_share)));
            }
        });
        findViewById(R.id.invite_done_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    final Intent createShareIntent() {
        // Example: for code AB12 the referrer is utm_campaign=mf_code_invite&utm_content=AB12.
        // Uri.encode turns it into utm_campaign%3Dmf_code_invite%26utm_content%3DAB12, so its &
        // and = do not split the store link's own query.
        String referrer = "utm_campaign=mf_code_invite&utm_content=" + inviteCode;
        String link = "https://play.google.com/store/apps/details?id=" + getPackageName()
                + "&referrer=" + Uri.encode(referrer);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_med_friend));
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_invite_code_share, inviteCode, link));
        // The recipient is prefilled only when the friend has an email on record.
        if (user.getMedFriendEmail() != null) {
            share.putExtra(Intent.EXTRA_EMAIL, new String[]{user.getMedFriendEmail()});
        }
        return share;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is the toolbar's cancel icon here.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
