/*
 * Static helpers shared across the app: typed wrappers over private SharedPreferences files,
 * builders that launch services, activities, broadcasts and other apps through Intents, and small
 * checks for emptiness, connectivity and overlay permission. Callers name the preferences file on
 * each call, so two flags such as premium status and the EEA answer are stored in separate files
 * ("inapp" and "preferences"). Many helpers catch every exception and fall back to a default, a
 * log line or a "no app available" toast instead of throwing, so callers cannot tell success from
 * a swallowed failure.
 */
package com.belrorio.alwaysondisplay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.belrorio.alwaysondisplay.R;

import java.util.ArrayList;
import java.util.List;

public class Globals {
    /**
     * Reads the premium flag from the "inapp" file; an absent key or any read failure, such as a
     * non-boolean stored under that key, yields false.
     */
    public static boolean isPremiumUser(Context context) {
        boolean result = false;
        try {
            result = Globals.loadBooleanPreferences("com.belrorio.alwaysondisplay.inapp.premium", "inapp", context, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Unlike the premium check, the default here is true, so a missing key or a failed read is
     * treated as EEA-or-unknown.
     */
    public static boolean isRequestLocationInEeaOrUnknown(Context context) {
        boolean result = true;
        try {
            result = Globals.loadBooleanPreferences("is_eea_or_unknown", "preferences", context, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static void openAppInfo(Context context, String packageName) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", packageName, null));
            // NEW_TASK lets this start from a non-Activity context such as a service.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each isValidValue overload returns true only for a non-null value with at least one element
     * or character; null and empty both give false.
     */
    public static boolean isValidValue(CharSequence value) {
        try {
            if (value != null) {
                if (value.length() != 0) {
                    return true;
                }
            }
        } catch (Exception ignored) {

        }
        return false;
    }

    public static boolean isValidValue(String value) {
        try {
            if (value != null) {
                if (value.length() != 0) {
                    return true;
                }
            }
        } catch (Exception ignored) {

        }
        return false;
    }

    public static boolean isValidValue(String[] array) {
        try {
            if (array != null) {
                if (array.length != 0) {
                    return true;
                }
            }
        } catch (Exception ignored) {

        }
        return false;
    }

    /**
     * For an ArrayList argument Java picks this overload over the List one, as it is the more
     * specific type.
     */
    public static boolean isValidValue(ArrayList<?> arrayList) {
        try {
            if (arrayList != null) {
                if (arrayList.size() > 0) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static boolean isValidValue(List<?> arrayList) {
        try {
            if (arrayList != null) {
                if (arrayList.size() > 0) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Returns an empty string when the lookup throws, for example on an unknown resource id.
     */
    public static String getStringFromResources(int stringId, Context context) {
        String strValue = "";
        try {
            strValue = context.getResources().getString(stringId);
        } catch (Exception ex) {

        }
        return strValue;
    }

    public static void showToastMessage(String value, Context context) {
        // A null message shows nothing rather than a blank toast.
        if (value == null) {
            return;
        }

        Toast.makeText(context, value, Toast.LENGTH_LONG).show();
    }

    public static boolean isConnected(Context context) {
        boolean result = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // No active network gives false; a missing service or any exception also falls through
            // to false.
            if (connectivityManager.getActiveNetworkInfo() != null) {
                result = connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
            }
        } catch (Exception ignored) {

        }

        return result;
    }

    /**
     * Each save overload writes one typed value with apply(), which updates the in-memory copy at
     * once and writes to disk in the background, so nothing reports a write failure.
     */
    public static void savePreferences(String key, String value, String prefsName, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void savePreferences(String key, int value, String prefsName, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void savePreferences(String key, long value, String prefsName, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void savePreferences(String key, float value, String prefsName, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public static void savePreferences(String key, boolean value, String prefsName, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Each load overload returns defValue when the key is absent; a value stored under the same
     * key with another type makes the getter throw, and these loaders do not catch that.
     */
    public static String loadStringPreferences(String key, String prefsName, Context context, String defValue) {
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return preferences.getString(key, defValue);
    }

    public static int loadIntPreferences(String key, String prefsName, Context context, int defValue) {
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return preferences.getInt(key, defValue);
    }

    public static long loadLongPreferences(String key, String prefsName, Context context, long defValue) {
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return preferences.getLong(key, defValue);
    }

    public static float loadFloatPreferences(String key, String prefsName, Context context, float defValue) {
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return preferences.getFloat(key, defValue);
    }

    public static boolean loadBooleanPreferences(String key, String prefsName, Context context, boolean defValue) {
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defValue);
    }

    /**
     * Exceptions are dropped silently, so a start the platform refuses, such as a background start
     * on newer releases, leaves no trace.
     */
    public static void startGenericService(Context context, Bundle bundle, int flags, Class<?> classname) {
        try {
            Intent intent = new Intent(context, classname);
            if (bundle != null) {
                intent.putExtras(bundle);
            }

            intent.addFlags(flags);
            context.startService(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * ContextCompat uses startForegroundService on API 26 and above and plain startService below;
     * the started service must then promote itself to the foreground.
     */
    public static void startGenericForegroundService(Context context, Bundle bundle, int flags, Class<?> classname) {
        try {
            Intent intent = new Intent(context, classname);
            if (bundle != null) {
                intent.putExtras(bundle);
            }

            intent.addFlags(flags);
            ContextCompat.startForegroundService(context, intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Targets the service by explicit package and class name, so no Class reference is needed.
     */
    public static void stopGenericService(Context context, String packageName, String serviceName) {
        try {
            Intent intent = new Intent();
            intent.setClassName(packageName, serviceName);
            context.stopService(intent);
        } catch (Exception ignored) {
        }
    }

    public static void startGenericActivity(Context context, String action, Bundle bundle, int flags) {
        try {
            Intent intent = new Intent(action);
            if (bundle != null) {
                intent.putExtras(bundle);
            }

            // setFlags replaces any existing flags, while the class-based overload below uses
            // addFlags.
            intent.setFlags(flags);
            context.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void startGenericActivity(Context context, Bundle bundle, int flags, Class<?> classname) {
        try {
            Intent intent = new Intent(context, classname);
            if (bundle != null) {
                intent.putExtras(bundle);
            }

            intent.addFlags(flags);
            context.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing and returns false unless isFinishFirst is set; otherwise it finishes the
     * current activity, starts the named one with the given extras and flags, and returns true
     * only if neither step threw.
     */
    public static boolean refreshActivity(Activity activity,
                                          String packageName,
                                          String activityName,
                                          boolean isFinishFirst,
                                          Bundle bundle,
                                          int flags) {
        if (isFinishFirst) {
            try {
                activity.finish();

                Intent intent = new Intent();
                intent.setClassName(packageName, activityName);

                if (bundle != null) {
                    intent.putExtras(bundle);
                }

                intent.setFlags(flags);
                activity.startActivity(intent);
                return true;
            } catch (Exception ignored) {
            }
        }

        return false;
    }

    public static boolean refreshActivity(Activity activity,
                                          boolean isFinishFirst,
                                          Bundle bundle,
                                          int flags,
                                          Context context,
                                          Class<?> classname) {
        if (isFinishFirst) {
            try {
                // finish only schedules the close, so the same activity can still start the
                // replacement below.
                activity.finish();

                Intent intent = new Intent(context, classname);

                if (bundle != null) {
                    intent.putExtras(bundle);
                }

                intent.setFlags(flags);
                activity.startActivity(intent);
                return true;
            } catch (Exception ignored) {
            }
        }

        return false;
    }

    /**
     * The broadcast is implicit: no package or component is set, so any receiver registered for
     * the action may get it.
     */
    public static void sendGenericBroadcast(Context context, String action, Bundle bundle) {
        try {
            Intent intent = new Intent();
            intent.setAction(action);

            if (bundle != null) {
                intent.putExtras(bundle);
            }

            context.sendBroadcast(intent);
        } catch (Exception ex) {
        }
    }

    public static void closeGenericActivity(Activity activity) {
        try {
            if (activity != null) {
                activity.finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Parses data as a Uri for the given action, for example a web address with a view action;
     * when no app can handle it, the user sees the no_app_available toast.
     */
    public static void startExternalActivity(String data, String action, Activity activity) {
        try {
            Intent intent = new Intent(action);
            intent.setData(Uri.parse(data));
            activity.startActivity(intent);
        } catch (Exception ex) {
            Globals.showToastMessage(Globals.getStringFromResources(R.string.no_app_available, activity), activity);
            ex.printStackTrace();
        }
    }

    public static void startExternalActivity(String message, Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            // Wrapping in a chooser shows the share sheet every time instead of a remembered
            // default app.
            activity.startActivity(Intent.createChooser(intent, "Share via"));
        } catch (Exception ex) {
            Globals.showToastMessage(Globals.getStringFromResources(R.string.no_app_available, activity), activity);
            ex.printStackTrace();
        }
    }

    public static void startEmailActivity(
            Activity activity,
            String[] to,
            String subject,
            String text) {
        try {

            Resources resources = activity.getResources();
            Intent intent = new Intent(Intent.ACTION_SENDTO);

            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            // The mailto: scheme with ACTION_SENDTO limits matches to mail apps; recipients,
            // subject and body travel as extras.
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, to);

            activity.startActivity(Intent.createChooser(intent, resources.getString(R.string.send_email)));
        } catch (Exception ex) {
            Globals.showToastMessage(Globals.getStringFromResources(R.string.no_app_available, activity), activity);
            ex.printStackTrace();
        }
    }

    public static String getSupportEmailSubject(Context context) {
        String appVersion = "";
        String appName = context.getResources().getString(R.string.app_name);

        try {
            // A missing package entry or a null versionName leaves the version out; for app name
            // "Clock" and version "2.1" the subject becomes "Clock (2.1)", otherwise just "Clock".
            appVersion = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String subject = appName;
        if (Globals.isValidValue(appVersion)) {
            subject = subject + " (" + appVersion + ")";
        }

        return subject;
    }

    public static boolean canDrawOverlays(Context context) {
        // Before API 23 the overlay permission is granted at install time, so the check
        // short-circuits to true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }
}
