/*
 * Runs every plug-in job once in a game-like order under Robolectric, advancing the main looper
 * after each group of calls and printing what each produced. The geolocation fix is simulated
 * after the request, and the local geocoder answers its address.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.zalnovia.pluginsforunity.Geolocation;
import com.zalnovia.pluginsforunity.UUID;

import geocoder.GeocoderServer;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Unity's part for every plug-in under Robolectric and prints each message that
 * reaches UnitySendMessage and each intent that the plug-ins start. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private Activity activity;
    /**
     * Index of the next log message to print, so each step prints only messages new since the last
     * one.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The permission and the geocoder property are set before initialize, so the location
        // request can succeed.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        GeocoderServer geocoder = new GeocoderServer();
        System.setProperty(Geolocation.GEOCODE_API_PROPERTY, geocoder.baseUrl());

        Geolocation.initialize("GeolocationObject", "API_KEY");
        UUID.initialize("UUIDObject");
        com.zalnovia.unity3dplugins.core.UUID.initialize("CoreObject");
        step();

        Geolocation._instance.requestGeolocation();
        Location fix = new Location("gps");
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        shadowOf((LocationManager) activity.getSystemService("location")).simulateLocation(fix);
        step();

        UUID._instance.requestUUID();
        UUID._instance.requestAID();
        UUID._instance.RequestSendEmail("support@example.com", "Purchase", "Order 42", "player-1");
        step();
        UUID._instance.ShowURL("https://example.com/news");
        step();
        // Its answer is logged now but printed only by the step after terminate.
        com.zalnovia.unity3dplugins.core.UUID._instance.RequestUUID();

        Geolocation.terminate();
        UUID.terminate();
        step();
        geocoder.stop();
    }

    /** Runs what Android would run now, then prints the new messages and started intents. */
    private void step() {
        // Two seconds let delayed work, such as the location wait, finish before printing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        for (; printed < messages.size(); printed++) {
            // The '|' separators become spaces, so a line reads object, method, message.
            System.out.println("UnitySendMessage " + messages.get(printed).msg.replace('|', ' '));
        }
        // Drains every started intent; a chooser carries the mail intent in EXTRA_INTENT and
        // prints its action, data, subject and text, while a plain view intent prints only its
        // data.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("started " + intent.getAction() + " " + (inner == null ? intent.getDataString()
                    : "of " + inner.getAction() + " " + inner.getDataString() + " SUBJECT=" + inner.getStringExtra(Intent.EXTRA_SUBJECT)
                    + " TEXT=\n" + inner.getStringExtra(Intent.EXTRA_TEXT)));
        }
    }
}
