// Stand-in for the NorroVia SDK's network service, used by NetworkCommand: the active connection's type
// and state, serialised as JSON.
package io.norrovia.offerwall.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import org.json.JSONObject;

public class NetworkService {
    private final Context context;

    public NetworkService(Context context) { this.context = context; }

    public NetworkInfo getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public String serialize(NetworkInfo info) throws org.json.JSONException {
        JSONObject json = new JSONObject().put("connected", info != null && info.isConnected());
        if (info != null) json.put("type", info.getTypeName()).put("subtype", info.getSubtypeName());
        return json.toString();
    }
}
