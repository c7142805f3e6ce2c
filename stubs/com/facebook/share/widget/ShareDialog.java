package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

/**
 * Stand-in for the Facebook share dialog (a sign-in service, not rebuilt): show() starts a plain
 * share intent with the content's title and link.
 */
public class ShareDialog {
    public enum Mode { AUTOMATIC }

    private final Activity _activity;

    public ShareDialog(Activity activity) {
        _activity = activity;
    }

    public void show(ShareLinkContent content, Mode mode) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, content.ContentTitle);
        intent.putExtra(Intent.EXTRA_TEXT, content.ContentUrl.toString());
        _activity.startActivity(intent);
    }
}
