/*
 * Passes an activity and its own package name to the VK SDK's certificate fingerprint lookup.
 */
package com.selbefen.setnotifications.Classes.Helpers;

import android.app.Activity;

import com.vk.sdk.util.VKUtil;

public class SocialHelper {

    public void PublishVk(Activity activity){
        VKUtil.getCertificateFingerprint(activity, activity.getPackageName());
    }
}
