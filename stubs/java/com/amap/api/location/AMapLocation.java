// Stand-in for the AMap SDK: one fix from the device.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    public AMapLocation(Location fix) {
        super(fix);
    }
}
