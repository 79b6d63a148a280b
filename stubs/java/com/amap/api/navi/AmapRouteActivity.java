// Stand-in for AMap navi SDK com.amap.api.navi.AmapRouteActivity (AMap's built-in route page): a plain screen
// showing the start and end of the route, read from the extras start_name/start_latitude/start_longitude and
// end_name/end_latitude/end_longitude.
package com.amap.api.navi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class AmapRouteActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(pointView("起点", "start"));
        layout.addView(pointView("终点", "end"));
        setContentView(layout);
    }

    private TextView pointView(String label, String prefix) {
        Intent intent = getIntent();
        TextView view = new TextView(this);
        view.setTextSize(16);
        view.setText(String.format(Locale.US, "%s: %s (%.6f, %.6f)", label, intent.getStringExtra(prefix + "_name"),
                intent.getDoubleExtra(prefix + "_latitude", 0), intent.getDoubleExtra(prefix + "_longitude", 0)));
        return view;
    }
}
