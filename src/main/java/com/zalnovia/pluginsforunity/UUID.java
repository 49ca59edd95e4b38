/*
 * Gives Unity a set of device utilities through one retained fragment: a random UUID, the Android
 * ID, a mail composer prefilled with app and device details, and a URL viewer. initialize builds
 * the singleton and attaches it through BasePlugin, and onCreate stores the application context
 * that getUserInfo later needs. Results go back to the game object as "ResponseUUID" and
 * "ResponseAID" messages.
 */
package com.zalnovia.pluginsforunity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

public class UUID extends Fragment {
    public static UUID _instance = null;
    public static final String TAG = UUID.class.getSimpleName();
    BasePlugin _basePlugin;
    private Context mContext;

    /**
     * Only the first call creates the fragment, and the game object name is fixed until terminate.
     */
    public static void initialize(String gameObjectName) {
        if (_instance == null) {
            _instance = new UUID();
            _instance._basePlugin = new BasePlugin(gameObjectName);
            _instance._basePlugin.initialize(_instance, TAG);
        }
    }

    public static void terminate() {
        if (_instance != null) {
            _instance._basePlugin.terminate(_instance);
            _instance = null;
        }
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setRetainInstance(true);
        if (this.mContext == null) {
            // The application context is kept, as a retained fragment outlives its activity;
            // AlertDialog.Builder takes the current activity instead.
            this.mContext = getActivity().getApplicationContext();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void requestUUID() {
        this._basePlugin.log("requestUUID");
        // The name is fully qualified because this class hides java.util.UUID. A new random value
        // is made on each call and none is stored.
        this._basePlugin.sendMassageToUnity("ResponseUUID", java.util.UUID.randomUUID().toString());
    }

    public void requestAID() {
        String androidId = null;
        // Any failure here, including a fragment not yet attached to an activity, is swallowed and
        // treated as a missing ID.
        try {
            androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        if (androidId != null) {
            this._basePlugin.sendMassageToUnity("ResponseAID", androidId);
        } else {
            // The fallback joins build fields, for example "android_" + model + "_" + display +
            // "_" + release. It describes the device model and build, not one device.
            this._basePlugin.sendMassageToUnity("ResponseAID", getIdentity());
        }
    }

    private String getIdentity() {
        return "android_" + Build.MODEL + "_" + Build.DISPLAY + "_" + Build.VERSION.RELEASE;
    }

    /**
     * The dialog and toast must be built on the UI thread. The method returns at once, so
     * "SendEmail End" is logged before the user has picked anything.
     */
    public void RequestSendEmail(String email, String subject, String text, final String usn) {
        this._basePlugin.log("SendEmail Start");
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With a subject the chooser opens directly, after a toast showing the subject
                    // and its length.
                    if (subject != null && subject.length() > 0) {
                        Toast.makeText(UUID.this.getActivity(), subject + " count : " + subject.length(), Toast.LENGTH_SHORT).show();
                        UUID.this.startIntent(email, subject, usn, UUID.this.getUserInfo(usn, text));
                        return;
                    }
                    // no subject given: let the user pick a support category
                    final CharSequence[] items = {"Account issues", "Connection & Performance", "Updates & Feedback", "Bug", "Report & Restoration", "Payment Error", "Etc.."};
                    AlertDialog.Builder builder = new AlertDialog.Builder(UUID.this.getActivity(), android.R.style.Theme_Holo_Light_Dialog);
                    builder.setTitle("HELP & SUPPORT");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // Guards the index before it is used as the subject label.
                            if (item >= 0 && item < items.length) {
                                UUID.this.startIntent(email, items[item].toString(), usn, UUID.this.getUserInfo(usn, text));
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    // A transparent color removes the dialog window's own background.
                    alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    alert.show();
                }
            });
        } else {
            this._basePlugin.log("Error Get Activity Not Found");
        }
        this._basePlugin.log("SendEmail End");
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to mail apps. The address is also put in
     * EXTRA_EMAIL for apps that read the recipients from there.
     */
    private void startIntent(String email, String subject, String usn, String addText) {
        Uri uri = Uri.parse("mailto:" + email);
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        it.putExtra(Intent.EXTRA_SUBJECT, subject);
        it.putExtra(Intent.EXTRA_TEXT, addText);
        startActivity(Intent.createChooser(it, "Open with"));
    }

    /**
     * Builds lines such as "- UserID : 42" and "- OS : ANDROID 9", ending with a rule line. If the
     * package lookup fails, the GAME Info line is left out and the remaining lines are still
     * added.
     */
    private String getUserInfo(String usn, String addText) {
        StringBuilder temp = new StringBuilder();
        try {
            String pkName = this.mContext.getPackageName();
            PackageManager pm = this.mContext.getPackageManager();
            PackageInfo pkInfo = pm.getPackageInfo(pkName, 0);
            ApplicationInfo ai = pkInfo.applicationInfo;
            // getApplicationLabel returns a CharSequence, and the cast assumes it is a String.
            String appName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
            addToLine(temp, "- GAME Info : " + appName + " " + pkInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        addToLine(temp, "- UserID : " + usn);
        addToLine(temp, "- OS : ANDROID " + Build.VERSION.RELEASE);
        addToLine(temp, "- Device Info : " + Build.MODEL);
        if (addText != null && addText.length() > 0) {
            addToLine(temp, addText);
        }
        return addToLine(temp, "==============================").toString();
    }

    private StringBuilder addToLine(StringBuilder temp, String str) {
        temp.append(str);
        // Uses the platform line separator, and returns the same builder so the calls chain.
        temp.append(System.getProperty("line.separator"));
        return temp;
    }

    /**
     * A null or empty URL is ignored without a log. When no app can open the URL, it is logged
     * instead of throwing back into Unity.
     */
    public void ShowURL(String strUrl) {
        if (strUrl != null && !strUrl.equals("")) {
            Intent urlIntent = new Intent(Intent.ACTION_VIEW);
            urlIntent.setData(Uri.parse(strUrl));
            try {
                startActivity(urlIntent);
            } catch (ActivityNotFoundException e) {
                this._basePlugin.log("Error Activity Not Found : " + strUrl);
            }
        }
    }
}
