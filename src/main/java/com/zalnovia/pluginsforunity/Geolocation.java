/*
 * Looks up the device location for Unity and reports it as a JSON string to the "ResponseAddress"
 * method of a game object. initialize creates one retained fragment and attaches it, and onCreate
 * then supplies the context and LocationManager. requestGeolocation checks the fine-location
 * permission, subscribes to each enabled provider and posts a fallback message 1.5 seconds later.
 * The first fresh fix, or a cached fix when that message fires, is reverse-geocoded over HTTP.
 * Otherwise the handler sends a "status":"NO" JSON. Every reply carries OK/NO flags for
 * permission, GPS, network and whether a location was ever stored, plus the locale's country.
 */
package com.zalnovia.pluginsforunity;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Geolocation extends Fragment {
    public static Geolocation _instance = null;
    public static final String TAG = Geolocation.class.getSimpleName();
    /** System property naming the geocoding address up to the "?". */
    public static final String GEOCODE_API_PROPERTY = "zalnovia.geocode.api";
    private BasePlugin _basePlugin;
    private Context mContext;
    private String _key = null;
    private boolean _isEnabled = false;
    private LocationManager _locationManager = null;
    private Location _location = null;
    /**
     * Shared by the real provider callbacks and by the handler's fallback, so a reply takes the
     * same path whether the fix is fresh or cached.
     */
    private LocationListener _locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Cancels the pending 1.5 s fallback, so a fresh fix does not also trigger a second
            // reply from the cached location.
            Geolocation.this.handler.removeMessages(0);
            if (location == null) {
                Geolocation.this.onFailed();
            }
            if (Geolocation.this.checkPermission()) {
                try {
                    // This is the only place _location is assigned, and it is never cleared, so
                    // "LatLng" stays OK for later replies once any location has been stored.
                    Geolocation.this._location = location;
                    Geolocation.this.getLocationResult(location);
                } catch (Exception e) {
                    e.printStackTrace();
                    Geolocation.this.onFailed();
                }
                // Stops updates after the first fix and drops the manager, which is why
                // requestGeolocation re-fetches it when it is null.
                if (Geolocation.this._locationManager != null) {
                    Geolocation.this._locationManager.removeUpdates(this);
                    Geolocation.this._locationManager = null;
                }
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    };
    /**
     * Set on each requestGeolocation and reported by makeJsonLocation; they stay false until the
     * first request.
     */
    boolean _isGpsEnabled = false;
    boolean _isNetworkEnabled = false;
    boolean _isRequestedGeolocation = false;
    /**
     * Message 0 is the delayed fallback posted by requestGeolocation, and message 1 is the failure
     * reply posted by onFailed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Geolocation.this.Log("requestGeolocation  : handler what : 0 ");
                    // A cached fix goes through the listener exactly as a fresh one would,
                    // including reverse geocoding and unsubscribing.
                    if (msg.obj != null) {
                        Geolocation.this._locationListener.onLocationChanged((Location) msg.obj);
                        Geolocation.this.Log("requestGeolocation  : handler onLocationChanged ");
                        return;
                    }
                    Geolocation.this.Log("requestGeolocation  : handler Next what : 1  ");
                    // no cached location: stop the updates, fall through and report the failure
                    if (Geolocation.this._locationManager != null) {
                        Geolocation.this._locationManager.removeUpdates(Geolocation.this._locationListener);
                    }
                case 1:
                    // The flags in this reply reflect the latest permission and provider checks,
                    // so a client can tell why no address came back.
                    Geolocation.this._basePlugin.sendMassageToUnity("ResponseAddress", Geolocation.this.makeJsonLocation(null));
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Holds the last checkSelfPermission result. It starts at PERMISSION_DENIED, so Permission
     * reports NO until checkPermission has run.
     */
    private int _fineLocationPermission = PackageManager.PERMISSION_DENIED;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setRetainInstance(true);
        // The application context is kept because the retained fragment can outlive its activity.
        this.mContext = getActivity().getApplicationContext();
        this._locationManager = (LocationManager) this.mContext.getSystemService(Context.LOCATION_SERVICE);
        Log("onCreate");
    }

    /**
     * Only the first call has any effect. Later calls with another game object name or key are
     * ignored until terminate clears _instance.
     */
    public static void initialize(String gameObjectName, String key) {
        if (_instance == null) {
            _instance = new Geolocation();
            _instance._basePlugin = new BasePlugin(gameObjectName);
            _instance._basePlugin.initialize(_instance, TAG);
            _instance._key = key;
        }
    }

    /**
     * Stops a pending request, removes the fragment and clears _instance, so a later initialize
     * builds a fresh one.
     */
    public static void terminate() {
        if (_instance != null) {
            _instance.handler.removeCallbacksAndMessages(null);
            if (_instance._locationManager != null) {
                _instance._locationManager.removeUpdates(_instance._locationListener);
            }
            _instance._basePlugin.terminate(_instance);
            _instance = null;
        }
    }

    /**
     * Must run after onCreate, since it uses mContext. The reply always arrives asynchronously
     * through handler or listener, never as a return value.
     */
    public void requestGeolocation() {
        Log("requestGeolocation");
        this._isRequestedGeolocation = true;
        if (checkPermission()) {
            // The manager is null here after an earlier fix was delivered, because the listener
            // discards it.
            if (this._locationManager == null) {
                this._locationManager = (LocationManager) this.mContext.getSystemService(Context.LOCATION_SERVICE);
                if (this._locationManager == null) {
                    onFailed();
                    return;
                }
            }
            this._isGpsEnabled = this._locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            this._isNetworkEnabled = this._locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!this._isGpsEnabled && !this._isNetworkEnabled) {
                onFailed();
                return;
            }
            Location location = null;
            if (this._isGpsEnabled) {
                // A zero interval and zero distance ask for fixes as soon as possible; the
                // listener unsubscribes after the first one.
                this._locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, this._locationListener);
                location = this._locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (this._isNetworkEnabled) {
                this._locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, this._locationListener);
                // The GPS last-known fix is preferred, and the network one is used only when GPS
                // gave none or is disabled.
                if (location == null) {
                    location = this._locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
            // deliver the last known location (if any) after a short wait for a fresh fix
            Message msg = new Message();
            msg.what = 0;
            if (location != null) {
                msg.obj = location;
            }
            this.handler.sendMessageDelayed(msg, 1500L);
            Log("requestGeolocation  : getLocation = " + this._isEnabled);
            return;
        }
        // Only the check is done here; without a grant the failure reply reports
        // "Permission":"NO".
        onFailed();
        this._isRequestedGeolocation = false;
    }

    /**
     * The request runs on the calling thread and blocks until the whole response body is read.
     */
    private void requestReverseGeoCode(double lat, double lng) throws Exception {
        String jsonPlace = getJSONData(getApiAddress(lat, lng));
        String result = makeJsonLocation(jsonPlace);
        // A null result, from a response that is not valid JSON, reaches Unity as "NULL" via
        // BasePlugin.
        if (result == null) {
            this._basePlugin.sendMassageToUnity("ResponseAddress", null);
        } else {
            this._basePlugin.sendMassageToUnity("ResponseAddress", result);
        }
    }

    /**
     * With null input it starts from {"status":"NO"}; otherwise it parses the geocoding response
     * and adds fields to it. For example, with permission granted, only GPS enabled and a stored
     * fix, it adds "Permission":"OK", "GPS":"OK", "NetWork":"NO", "LatLng":"OK" and "Contury" with
     * the locale country code.
     */
    private String makeJsonLocation(String value) {
        String ret_string;
        try {
            JSONObject json;
            if (value == null) {
                json = new JSONObject();
                json.put("status", "NO");
            } else {
                json = new JSONObject(value);
            }
            boolean isPermission = false;
            if (this._fineLocationPermission == PackageManager.PERMISSION_GRANTED) {
                isPermission = true;
            }
            boolean isLocation = this._location != null;
            jsonPut(json, isPermission, "Permission");
            jsonPut(json, this._isGpsEnabled, "GPS");
            jsonPut(json, this._isNetworkEnabled, "NetWork");
            jsonPut(json, isLocation, "LatLng");
            json.put("Contury", getLocale());
            Log("getLocationResult : " + json.toString());
            ret_string = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            ret_string = null;
        }
        return ret_string;
    }

    /**
     * Returns the country code of the configuration locale, such as "US" for en_US, not a geocoded
     * country.
     */
    private String getLocale() {
        Locale locale = this.mContext.getResources().getConfiguration().locale;
        return locale.getCountry();
    }

    /**
     * Mutates and returns the same object.
     */
    private JSONObject jsonPut(JSONObject json, boolean value, String key) {
        // A failed put is ignored and the key is left unset; makeJsonLocation discards the return
        // value.
        try {
            if (value) {
                json.put(key, "OK");
            } else {
                json.put(key, "NO");
            }
            Log("getLocationResult : " + key + " : " + json.getString(key));
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * Messages logged before initialize sets _basePlugin are dropped.
     */
    private void Log(String str) {
        if (this._basePlugin != null) {
            this._basePlugin.log(str);
        }
    }

    private void getLocationResult(Location location) throws Exception {
        Log("getLocationResult");
        if (location != null) {
            requestReverseGeoCode(location.getLatitude(), location.getLongitude());
        } else {
            onFailed();
        }
    }

    private String getApiAddress(double latitude, double longitude) {
        // Locale.US keeps a dot as the decimal separator. %f prints six decimals, e.g. 37.5
        // becomes 37.500000. The system property GEOCODE_API_PROPERTY may replace the base.
        return System.getProperty(GEOCODE_API_PROPERTY, "https://maps.googleapis.com/maps/api/geocode/json") + String.format(Locale.US, "?latlng=%f,%f&key=%s", latitude, longitude, this._key);
    }

    /**
     * Lines are joined with no separator, which is harmless for JSON. try-with-resources closes
     * the reader on both return and exception, and any I/O error propagates to the listener's
     * catch.
     */
    private String getJSONData(String apiAddress) throws Exception {
        String jsonString = "";
        URL url = new URL(apiAddress);
        URLConnection conn = url.openConnection();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
            String buf = null;
            while (true) {
                buf = br.readLine();
                if (buf == null) {
                    return jsonString;
                }
                jsonString = jsonString + buf;
            }
        }
    }

    /**
     * Posting the message, rather than sending the reply directly, keeps failure replies on the
     * handler's thread.
     */
    void onFailed() {
        this.handler.sendEmptyMessage(1);
    }

    /**
     * Below Android 6.0 the permission is granted at install, so the check is skipped and the
     * stored result is set to granted. Each call refreshes _fineLocationPermission, which
     * makeJsonLocation reports.
     */
    private boolean checkPermission() {
        boolean result;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this._fineLocationPermission = PackageManager.PERMISSION_GRANTED;
            result = true;
        } else {
            this._fineLocationPermission = ActivityCompat.checkSelfPermission(this.mContext, android.Manifest.permission.ACCESS_FINE_LOCATION);
            if (this._fineLocationPermission == PackageManager.PERMISSION_GRANTED) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }
}
