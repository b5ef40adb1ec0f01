package io.norrovia.offerwall.service.command;

import android.content.Context;

import io.norrovia.offerwall.service.DeviceService;

import org.json.JSONObject;

public class DeviceInfoCommand implements ICommand {
    @Override
    public String execute(Context context, JSONObject object) {
        try {
            // Without the telephony feature no device info is gathered, and the caller gets "{}",
            // the same result as any exception.
            boolean hasSystemFeature = context.getPackageManager().hasSystemFeature("android.hardware.telephony");
            if (hasSystemFeature) {
                return new DeviceService(context).getDeviceInfoSerialized();
            }
        } catch (Exception e) {
            // Any failure falls back to an empty JSON object
        }
        return new JSONObject().toString();
    }
}
