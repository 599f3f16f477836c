// Stand-in for Firebase Dynamic Links' com.google.firebase.dynamiclinks.FirebaseDynamicLinks: reads the deep link from a long dynamic link's "link" parameter (short links need the service and give none).
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public abstract class FirebaseDynamicLinks {
    private static FirebaseDynamicLinks instance;

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) {
            instance = new FirebaseDynamicLinks() {
                @Override
                public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
                    Uri data = intent == null ? null : intent.getData();
                    String link = data == null || data.isOpaque() ? null : data.getQueryParameter("link");
                    return Tasks.forResult(link == null ? null : new PendingDynamicLinkData(Uri.parse(link)));
                }
            };
        }
        return instance;
    }

    public abstract Task<PendingDynamicLinkData> getDynamicLink(Intent intent);
}
