// Stand-in for the APICloud engine: the host app's launcher activity.
package com.uzmap.pkg;

import android.app.Activity;

public class EntranceActivity extends Activity {
}
