package com.facebook.share.model;

import android.net.Uri;

/**
 * Stand-in for the Facebook SDK's link content (a sign-in service, not rebuilt): a title and a
 * link.
 */
public class ShareLinkContent {
    public final Uri ContentUrl;
    public final String ContentTitle;

    private ShareLinkContent(Builder builder) {
        ContentUrl = builder._url;
        ContentTitle = builder._title;
    }

    public static class Builder {
        private Uri _url;
        private String _title;

        public Builder setContentUrl(Uri url) {
            _url = url;
            return this;
        }

        public Builder setContentTitle(String title) {
            _title = title;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
