package io.norrovia.offerwall.service.command;

import android.content.Context;

import io.norrovia.offerwall.service.NetworkService;

import org.json.JSONObject;

public class NetworkCommand implements ICommand {
    @Override
    public String execute(Context context, JSONObject object) {
        try {
            // Network info is read only when the telephony feature is reported; otherwise, as on
            // any exception, the result is the empty JSON "{}".
            boolean hasSystemFeature = context.getPackageManager().hasSystemFeature("android.hardware.telephony");
            if (hasSystemFeature) {
                NetworkService service = new NetworkService(context);
                return service.serialize(service.getNetworkInfo());
            }
        } catch (Exception e) {
            // Any failure falls back to an empty JSON object
        }
        return new JSONObject().toString();
    }
}
