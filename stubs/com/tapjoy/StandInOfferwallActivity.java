// Stand-in for the Tapjoy SDK's offerwall screen: a plain Activity with one offer; completing it credits
// the currency, and closing the screen dismisses the placement's content.
package com.tapjoy;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

public class StandInOfferwallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button offer = new Button(this);
        offer.setText("Complete offer: 100 " + Tapjoy.CURRENCY);
        offer.setOnClickListener(v -> { Tapjoy.earn(100); finish(); });
        setContentView(offer);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TJPlacement placement = Tapjoy.shownPlacement;
        Tapjoy.shownPlacement = null;
        if (placement != null) placement.listener.onContentDismiss(placement);
    }
}
