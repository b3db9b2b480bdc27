// Stand-in for the Getui push SDK's PushManager (outside code not available): gives this install a
// stable client id; there is no push service, so no pushes arrive.
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

    private static PushManager instance;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /** Registers this install: makes its client id if it has none yet. */
    public void initialize(Context context) {
        getClientid(context);
    }

    /** The id is made on first use and kept in the app's preferences. */
    public String getClientid(Context context) {
        SharedPreferences sp = context.getSharedPreferences("push_client", Context.MODE_PRIVATE);
        String id = sp.getString("clientid", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("clientid", id).commit();
        }
        return id;
    }
}
