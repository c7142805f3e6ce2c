/*
 * Shows the privacy policy from an HTML string resource and records the user's choice through
 * SettingsHelper. If it is already accepted, the accept and decline buttons are hidden and the
 * agreement note is shown; otherwise the note is hidden. Accept stores true and opens
 * MainActivity; decline stores false, finishes and moves the task to the background.
 */
package com.selbefen.setnotifications;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.selbefen.setnotifications.Classes.Helpers.SettingsHelper;

public class PrivacyPolicyActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // setTheme comes before setContentView so the inflated layout uses the light theme.
        setTheme(R.style.AppThemeLight);

       setContentView(R.layout.activity_privacy_policy);
        setTitle(R.string.privacy_policy_title);

        if (SettingsHelper.privacyPolicyIsAccept())
        {
            findViewById(R.id.on_decline).setVisibility(View.GONE);
            findViewById(R.id.on_accept).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.is_agree_text).setVisibility(View.GONE);
        }

        findViewById(R.id.on_accept).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SettingsHelper.setPrivacyPolicy(true);

                Intent intent = new Intent(view.getContext(), MainActivity.class);
                // CLEAR_TOP removes activities above an existing MainActivity in the task instead
                // of stacking a new one on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.on_decline).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SettingsHelper.setPrivacyPolicy(false);
                finish();
                moveTaskToBack(true);
            }
        });

        ((TextView)findViewById(R.id.privacy_policy_text)).setText(Html.fromHtml(getString(R.string.privacy_policy_text)));
    }
}
