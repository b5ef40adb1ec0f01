// Stand-in for the NorroVia SDK's offerwall controller (io.norrovia.offerwall.controller): Show opens
// StandInOfferwallActivity for the ad unit.
package io.norrovia.offerwall.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import io.norrovia.offerwall.MCOfferwallSDK;
import io.norrovia.offerwall.StandInOfferwallActivity;

public class MCOfferwallController {
    private final Context context;
    private String title;

    public MCOfferwallController(Context context) { this.context = context; }

    public void SetTitle(String title) { this.title = title; }

    public void Show(String adUnitId) {
        if (!MCOfferwallSDK.isInitialized()) throw new IllegalStateException("SDK not initialized");
        Intent intent = new Intent(context, StandInOfferwallActivity.class)
                .putExtra("ad_unit_id", adUnitId).putExtra("title", title);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
