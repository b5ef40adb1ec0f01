// Stand-in for the NorroVia SDK's device service, used by DeviceInfoCommand: the device's build and
// display facts as JSON.
package io.norrovia.offerwall.service;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceService {
    private final Context context;

    public DeviceService(Context context) { this.context = context; }

    public String getDeviceInfoSerialized() throws JSONException {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new JSONObject()
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("os_version", Build.VERSION.RELEASE)
                .put("api_level", Build.VERSION.SDK_INT)
                .put("locale", Locale.getDefault().toLanguageTag())
                .put("screen", dm.widthPixels + "x" + dm.heightPixels)
                .toString();
    }
}
