/*
 * Takes the opening link's http(s) origin, schedules an update check for it, and closes without
 * showing any screen.
 */
package cn.belmedex.quanchengdaoshi;

import android.app.Activity;
import android.os.Bundle;

public final class MainActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        String origin = Site.origin(getIntent().getDataString());
        if (origin != null) UpdateWorker.schedule(this, origin);
        finish();
    }
}
