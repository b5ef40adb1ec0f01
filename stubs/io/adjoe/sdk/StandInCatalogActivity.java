// Stand-in for the adjoe Playtime SDK's catalog screen: a plain Activity showing the placement.
package io.adjoe.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class StandInCatalogActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Playtime catalog (" + getIntent().getStringExtra("placement") + ")");
        setContentView(text);
    }
}
