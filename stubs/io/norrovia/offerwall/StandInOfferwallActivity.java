// Stand-in for the NorroVia SDK's offerwall screen: a plain Activity with one offer; completing it keeps
// the reward for the next CheckReward of its ad unit.
package io.norrovia.offerwall;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

public class StandInOfferwallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        if (title != null) setTitle(title);
        String adUnitId = getIntent().getStringExtra("ad_unit_id");
        Button offer = new Button(this);
        offer.setText("Complete offer: 50 chips");
        offer.setOnClickListener(v -> { MCOfferwallSDK.credit(adUnitId, 50); finish(); });
        setContentView(offer);
    }
}
