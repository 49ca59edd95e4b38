/*
 * Drives the plug-ins under Robolectric the way Unity's scripts call them and checks what they
 * answer. Each test gets a fresh resumed activity published in UnityPlayer.currentActivity, calls
 * the static initialize methods, then idles the main looper so posted work such as fragment
 * transactions runs before anything is checked. Answers are read back from the Android log, where
 * UnityPlayer.UnitySendMessage writes each one as "object|method|message" under its tag. The
 * geolocation tests also start a local HTTP geocoder and point the plug-in at it through a system
 * property, and tearDown undoes the singletons and stops that server.
 */
package com.zalnovia.pluginsforunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import geocoder.GeocoderServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the plug-ins, called as Unity's scripts call them. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * Kept so a test can recreate or destroy the activity, as the rotation and destroyed-activity
     * tests do.
     */
    private ActivityController<Activity> controller;
    private Activity activity;
    /**
     * Set only by startGeolocation; JUnit builds a new test object for each test, so it stays null
     * in every test that starts no server, and tearDown then skips stop.
     */
    private GeocoderServer geocoder;

    @Before
    public void setUp() {
        // setup() carries the activity through create, start, resume and visible, so fragments can
        // be added and dialogs shown.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        // The plug-ins are expected to take their activity from here; the rotation test reassigns
        // it to the recreated one.
        UnityPlayer.currentActivity = activity;
    }

    @After
    public void tearDown() {
        // Both terminate calls clear their singleton, so the next test's initialize attaches anew
        // instead of reusing the instance from the previous test's activity.
        Geolocation.terminate();
        UUID.terminate();
        // The core UUID is cleared by writing its field directly.
        com.zalnovia.unity3dplugins.core.UUID._instance = null;
        if (geocoder != null) {
            geocoder.stop();
        }
    }

    /** The values that reached methodName on any game object, in order. */
    private static List<String> sent(String methodName) {
        List<String> values = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            // The limit of 3 keeps any '|' inside the message in the last part: "Logger|Log|a|b"
            // gives "Logger", "Log" and "a|b".
            String[] parts = item.msg.split("\\|", 3);
            // Only the method name is matched, so answers sent to every game object are collected
            // together.
            if (parts[1].equals(methodName)) {
                values.add(parts[2]);
            }
        }
        return values;
    }

    private static void idle() {
        // Runs the tasks already due on the main looper; tasks posted with a delay stay queued
        // until a test advances the clock with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initializeAttachesOnceAndTerminateDetaches() {
        Geolocation.initialize("Geo", "KEY");
        UUID.initialize("Ids");
        com.zalnovia.unity3dplugins.core.UUID.initialize("Core");
        idle();
        Geolocation geolocation = Geolocation._instance;
        UUID uuid = UUID._instance;
        assertSame(geolocation, activity.getFragmentManager().findFragmentByTag(Geolocation.TAG));
        assertTrue(uuid.isAdded());
        assertTrue(com.zalnovia.unity3dplugins.core.UUID._instance.isAdded());

        // A second initialize with other names must keep the first instance rather than attach
        // another.
        Geolocation.initialize("Other", "KEY2");
        UUID.initialize("Other");
        assertSame(geolocation, Geolocation._instance);
        assertSame(uuid, UUID._instance);

        Geolocation.terminate();
        UUID.terminate();
        // Removing the fragments is posted, so the looper must run before their absence is
        // checked.
        idle();
        assertNull(Geolocation._instance);
        assertNull(UUID._instance);
        assertNull(activity.getFragmentManager().findFragmentByTag(Geolocation.TAG));
        assertFalse(uuid.isAdded());
    }

    @Test
    public void requestUuidAnswersAFreshUuidEachCall() {
        UUID.initialize("Ids");
        com.zalnovia.unity3dplugins.core.UUID.initialize("Core");
        idle();
        UUID._instance.requestUUID();
        UUID._instance.requestUUID();
        com.zalnovia.unity3dplugins.core.UUID._instance.RequestUUID();
        // Both plug-ins answer under the same method name, so all three calls land in one list.
        List<String> uuids = sent("ResponseUUID");
        assertEquals(3, uuids.size());
        assertNotEquals(uuids.get(0), uuids.get(1));
        for (String uuid : uuids) {
            // Parsing and printing back must give the same text, so each answer must be a
            // canonical lowercase UUID string.
            assertEquals(uuid, java.util.UUID.fromString(uuid).toString());
        }
    }

    @Test
    public void requestAidAnswersAndroidIdElseBuildIdentity() {
        UUID.initialize("Ids");
        idle();
        Settings.Secure.putString(activity.getContentResolver(), "android_id", "a1b2c3");
        UUID._instance.requestAID();
        // With android_id cleared, the second answer is expected to fall back to model, display
        // and release joined by underscores after "android_".
        Settings.Secure.putString(activity.getContentResolver(), "android_id", null);
        UUID._instance.requestAID();
        assertEquals("a1b2c3", sent("ResponseAID").get(0));
        assertEquals("android_" + Build.MODEL + "_" + Build.DISPLAY + "_" + Build.VERSION.RELEASE, sent("ResponseAID").get(1));
    }

    @Test
    public void sendEmailWithSubjectOpensMailChooser() {
        UUID.initialize("Ids");
        idle();
        UUID._instance.RequestSendEmail("help@example.com", "Login", "extra line", "user7");
        // The toast and the chooser start are posted, so the looper runs before they are read.
        idle();
        assertEquals("Login count : 5", ShadowToast.getTextOfLatestToast());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Open with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the mail intent in EXTRA_INTENT; its address is both the mailto data
        // and the single EXTRA_EMAIL entry.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getDataString());
        assertEquals("help@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Login", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("- GAME Info : "));
        // The body lists user, OS and device lines, then the extra text and a closing rule, each
        // ending in a newline.
        assertTrue(text, text.contains("- UserID : user7\n- OS : ANDROID " + Build.VERSION.RELEASE
                + "\n- Device Info : " + Build.MODEL + "\nextra line\n==============================\n"));
    }

    @Test
    public void sendEmailWithoutSubjectAsksForCategory() {
        UUID.initialize("Ids");
        idle();
        UUID._instance.RequestSendEmail("help@example.com", "", null, "user7");
        idle();
        // An empty subject starts no mail; a category dialog is shown instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("HELP & SUPPORT", shadowOf(dialog).getTitle().toString());
        // The fourth item, index 3, is expected to fill the subject with "Bug"; the null extra
        // text adds no line, so the body ends right after the device line and the rule.
        shadowOf(dialog).clickOnItem(3);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("- Device Info : " + Build.MODEL + "\n==============================\n"));
    }

    @Test
    public void categoryDialogAfterRotationUsesTheNewActivity() {
        UUID.initialize("Ids");
        idle();
        // recreate() destroys the activity and builds a new one, as a rotation does, while the
        // plug-in singleton stays from before.
        Activity rotated = controller.recreate().get();
        UnityPlayer.currentActivity = rotated;
        UUID._instance.RequestSendEmail("help@example.com", "", null, "user7");
        idle();
        Context context = ShadowAlertDialog.getLatestAlertDialog().getContext();
        // A dialog's context may be wrapped, for example by a theme wrapper, so base contexts are
        // unwrapped until the activity appears.
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        assertSame(rotated, context);
    }

    @Test
    public void showUrlOpensPageAndIgnoresEmpty() {
        UUID.initialize("Ids");
        idle();
        UUID._instance.ShowURL("");
        UUID._instance.ShowURL(null);
        // Empty and null addresses must start nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        UUID._instance.ShowURL("https://example.com/help");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/help", view.getDataString());
        // From here Robolectric's startActivity throws when no activity resolves the intent; an
        // address without a scheme resolves none, and the call is expected to return without
        // throwing and start nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        UUID._instance.ShowURL("example.com/help");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void logSendsFormattedTextAndNullAsNull() {
        // BasePlugin is built directly with its game object name, without an activity or
        // initialize.
        BasePlugin plugin = new BasePlugin("Logger");
        plugin.logFormat("%s has %d", "bag", 3);
        plugin.sendMassageToUnity("Custom", null);
        assertEquals("Logger|Log|bag has 3", ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg);
        // A null message is expected to arrive as the text NULL, so the one-item list prints as
        // "[NULL]".
        assertEquals("[NULL]", sent("Custom").toString());
    }

    // --- where am I: the stand-in geocoder answers the address for the coordinates given

    private ShadowLocationManager startGeolocation(boolean permitted) throws Exception {
        geocoder = new GeocoderServer();
        // Points the plug-in at the local server's free port; the server answers "latlng=LAT,LNG"
        // with those coordinates as the address.
        System.setProperty(Geolocation.GEOCODE_API_PROPERTY, geocoder.baseUrl());
        if (permitted) {
            // Granted before initialize, so the plug-in sees the permission from its first
            // request.
            shadowOf(activity.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        }
        Geolocation.initialize("Geo", "KEY");
        idle();
        // The shadow lets a test enable providers, set last-known fixes and simulate live ones.
        return shadowOf((LocationManager) activity.getSystemService("location"));
    }

    private static Location fix(String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    @Test
    public void liveFixAnswersGeocodedAddressOnce() throws Exception {
        ShadowLocationManager locations = startGeolocation(true);
        // A last-known fix is set, but only the live fix that follows must be geocoded and
        // answered.
        locations.setLastKnownLocation("gps", fix("gps", 1.0, 2.0));
        Geolocation._instance.requestGeolocation();
        locations.simulateLocation(fix("gps", 37.5, 127.25));
        // Two seconds cover any delayed step, so exactly one answer must be there by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<String> answers = sent("ResponseAddress");
        assertEquals(1, answers.size());
        JSONObject json = new JSONObject(answers.get(0));
        assertEquals("OK", json.getString("status"));
        // The server formats with %f, so 37.5 and 127.25 come back as "37.500000, 127.250000".
        assertEquals("37.500000, 127.250000", json.getJSONArray("results").getJSONObject(0).getString("formatted_address"));
        assertEquals("OK", json.getString("Permission"));
        assertEquals("OK", json.getString("GPS"));
        assertEquals("OK", json.getString("LatLng"));
        // "Contury" carries the country of the activity's configured locale.
        assertEquals(activity.getResources().getConfiguration().locale.getCountry(), json.getString("Contury"));
    }

    @Test
    public void withoutLiveFixLastKnownIsAnsweredAfterWait() throws Exception {
        ShadowLocationManager locations = startGeolocation(true);
        Geolocation._instance.requestGeolocation();
        // No provider has a fix, so after the 1500 ms wait the answer is status NO.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("NO", new JSONObject(sent("ResponseAddress").get(0)).getString("status"));

        locations.setProviderEnabled("network", true);
        locations.setLastKnownLocation("network", fix("network", -33.25, 151.5));
        Geolocation._instance.requestGeolocation();
        // At 1499 ms the network fix is not yet answered; one more millisecond brings the second
        // answer, so the wait is exactly 1500 ms from the request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
        assertEquals(1, sent("ResponseAddress").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        JSONObject json = new JSONObject(sent("ResponseAddress").get(1));
        // -33.25 and 151.5 become "-33.250000, 151.500000" through the server's %f format.
        assertEquals("-33.250000, 151.500000", json.getJSONArray("results").getJSONObject(0).getString("formatted_address"));
        assertEquals("OK", json.getString("NetWork"));
    }

    @Test
    public void failedGeocodingAnswersNo() throws Exception {
        ShadowLocationManager locations = startGeolocation(true);
        // The path now ends in "xml", which no server context matches, so the request fails; since
        // this is set after initialize, the test relies on the property being read when the
        // request runs.
        System.setProperty(Geolocation.GEOCODE_API_PROPERTY, geocoder.baseUrl().replace("json", "xml"));
        Geolocation._instance.requestGeolocation();
        locations.simulateLocation(fix("gps", 37.5, 127.25));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<String> answers = sent("ResponseAddress");
        assertEquals(1, answers.size());
        assertEquals("NO", new JSONObject(answers.get(0)).getString("status"));
    }

    @Test
    public void missingPermissionOrProviderAnswersNo() throws Exception {
        ShadowLocationManager locations = startGeolocation(false);
        Geolocation._instance.requestGeolocation();
        // Without the permission the answer comes with no delay and names which check failed.
        idle();
        JSONObject json = new JSONObject(sent("ResponseAddress").get(0));
        assertEquals("NO", json.getString("status"));
        assertEquals("NO", json.getString("Permission"));

        shadowOf(activity.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        // With both providers off and the permission granted, the GPS key turns NO while
        // Permission is OK.
        locations.setProviderEnabled("gps", false);
        locations.setProviderEnabled("network", false);
        Geolocation._instance.requestGeolocation();
        idle();
        json = new JSONObject(sent("ResponseAddress").get(1));
        assertEquals("NO", json.getString("status"));
        assertEquals("OK", json.getString("Permission"));
        assertEquals("NO", json.getString("GPS"));

        Geolocation._instance.requestGeolocation();
        // The activity is destroyed with a request pending, and a third answer is still expected.
        controller.destroy();
        idle();
        assertEquals(3, sent("ResponseAddress").size());
        Geolocation._instance = null; // its activity is gone, so there is nothing to detach
    }
}
