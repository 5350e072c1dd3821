// Stand-in for Google Cloud Messaging, a device service: registering gives a new registration id.
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.UUID;

public class GoogleCloudMessaging {
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) {
        return "gcm-" + UUID.randomUUID();
    }
}
