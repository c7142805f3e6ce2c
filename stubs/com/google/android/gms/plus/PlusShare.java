package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for Google+ sharing, a service that is gone: the builder makes a plain ACTION_SEND
 * intent of the given type with the link as its text.
 */
public class PlusShare {
    public static class Builder {
        private final Intent _intent = new Intent(Intent.ACTION_SEND);

        public Builder(Activity activity) {
        }

        public Builder setType(String type) {
            _intent.setType(type);
            return this;
        }

        public Builder setContentUrl(Uri url) {
            _intent.putExtra(Intent.EXTRA_TEXT, url.toString());
            return this;
        }

        public Intent getIntent() {
            return _intent;
        }
    }
}
