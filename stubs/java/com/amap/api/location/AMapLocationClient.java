// Stand-in for the AMap SDK: asks the device's LocationManager for fixes in the option's mode and
// at its interval, and hands each to the listener as an AMapLocation.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.amap.api.maps.MapsInitializer;

/**
 * Asks Android's LocationManager for fixes at the option's interval: gps only for Device_Sensors,
 * network only for Battery_Saving, both for Hight_Accuracy. Each device fix goes unchanged to the
 * listener as an AMapLocation. Unlike the AMap SDK, it uses no AMap positioning service.
 */
public class AMapLocationClient {

    private final LocationManager mManager;
    private AMapLocationClientOption mOption = new AMapLocationClientOption();
    private AMapLocationListener mListener;
    private final LocationListener mDeviceListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (mListener != null) {
                mListener.onLocationChanged(new AMapLocation(location));
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) throws Exception {
        if (!MapsInitializer.privacyAccepted(context)) {
            throw new Exception("privacy terms not shown, contained and agreed");
        }
        mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        mOption = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        mListener = listener;
    }

    public void startLocation() {
        stopLocation();
        if (mOption.mode != AMapLocationClientOption.AMapLocationMode.Battery_Saving) {
            request(LocationManager.GPS_PROVIDER);
        }
        if (mOption.mode != AMapLocationClientOption.AMapLocationMode.Device_Sensors) {
            request(LocationManager.NETWORK_PROVIDER);
        }
    }

    private void request(String provider) {
        mManager.requestLocationUpdates(provider, mOption.interval, 0, mDeviceListener, Looper.getMainLooper());
    }

    public void stopLocation() {
        mManager.removeUpdates(mDeviceListener);
    }

    /** Stops location and lets go of the listener; the client is not used again. */
    public void onDestroy() {
        stopLocation();
        mListener = null;
    }
}
