/*
 * Keeps process-wide state behind static methods: the application context set in onCreate, the
 * current caregiver, and lazily built Retrofit, typeface, alarm-manager and user-manager
 * instances. The caregiver lives in a static field and is mirrored as Gson JSON under
 * "currentCaregiver" in the "default" preferences, so getCaregiver can restore it after the
 * process restarts. setupExpirationNotifications schedules two exact alarms that fire
 * ExpirationBroadcastReceiver. clearCachedCaregiver removes the stored caregiver, cancels those
 * alarms and empties the drawer. Helpers that read the static context need onCreate to have run
 * first.
 */
package quatetix.blocmobile;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import io.fabric.sdk.android.Fabric;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import quatetix.blocmobile.API_Tasks.API_Caller;
import quatetix.blocmobile.CustomViews.BlocMobileTypeFace;
import quatetix.blocmobile.CustomViews.TypeFactory;
import quatetix.blocmobile.Managers.AtmosAlarmManager;
import quatetix.blocmobile.Managers.BlocUserManager;
import quatetix.blocmobile.Models.Caregiver;
import quatetix.blocmobile.Models.GlobalData;

/**
 * This class is a facade of sorts that holds anything that needs to
 * stick around between activities.
 */
public class BlocMobile extends Application {

    /**
     * Set once in onCreate; cacheCaregiver, retrieveCachedCaregiver, getTypeFace and the clearing
     * helpers read it and fail if it is still null.
     */
    private static Context context;
    /**
     * In-memory caregiver; setCaregiver writes it through to shared preferences, and getCaregiver
     * reloads it from there while it is null.
     */
    private static Caregiver currentCaregiver;

    private static AtmosAlarmManager mAlarmManager;

    private static BlocUserManager mUserManager;


    public void onCreate() {
        super.onCreate();
        BlocMobile.context = getApplicationContext();
        // Application.onCreate runs on the main thread, so this Handler is bound to the main
        // looper.
        GlobalData.handler = new Handler();
        Fabric.with(this, new Crashlytics());
    }

    public static Context getContext(){
        return BlocMobile.context;
    }

    private static Retrofit sRetrofit;

    /**
     * Reads only the in-memory field and returns an empty string when no caregiver is loaded;
     * unlike getCaregiver, it never falls back to the preferences.
     */
    public static String getToken(){
        return currentCaregiver != null ? currentCaregiver.Token : "";
    }

    public static Retrofit getRetrofit(){
        // Built on the first call and reused afterwards, so every caller shares one base URL, Gson
        // converter and callback executor.
        if (sRetrofit == null){
            // Callbacks are posted to the main thread, as Retrofit does on a device, wherever it runs.
            sRetrofit = new Retrofit.Builder().baseUrl(API_Caller.toServer("https://api.service.example")).addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post).build();
            return sRetrofit;
        }else{
            return sRetrofit;
        }
    }

    public static void cacheCaregiver(){
        Gson gson = new Gson();
        SharedPreferences sharedPreferences = context.getSharedPreferences("default", Context.MODE_APPEND);
        // Serialises the whole caregiver, Token included, to JSON; apply() saves it in the
        // background.
        String str = gson.toJson(currentCaregiver);
        sharedPreferences.edit().putString("currentCaregiver", str).apply();
    }

    /**
     * Returns true and replaces currentCaregiver when a stored string exists; otherwise returns
     * false and leaves the field as it was.
     */
    public static boolean retrieveCachedCaregiver(){
        SharedPreferences sharedPreferences = BlocMobile.context.getSharedPreferences("default", Context.MODE_APPEND);
        String caregiverStr = sharedPreferences.getString("currentCaregiver", null);

        if(caregiverStr == null){
            return false;
        }else{
            Gson gson = new Gson();
            currentCaregiver = gson.fromJson(caregiverStr, Caregiver.class);
            return true;
        }

    }

    public static Caregiver getCaregiver(){
        if(currentCaregiver != null){
            return currentCaregiver;
        }else{
            // An empty field triggers a load from the preferences; null means nothing is stored
            // there either.
            return retrieveCachedCaregiver() ?  currentCaregiver : null;
        }
    }

    private static TypeFactory mTypeFactory;

    /**
     * type is an ordinal of BlocMobileTypeFace, so a value outside 0 to values().length - 1 throws
     * ArrayIndexOutOfBoundsException; the factory is created once, on the first call.
     */
    public static Typeface getTypeFace(int type){
        if(mTypeFactory == null){
            mTypeFactory = new TypeFactory(BlocMobile.context);
        }

        BlocMobileTypeFace typeFace = BlocMobileTypeFace.values()[type];

        Typeface typeface;

        switch (typeFace){
            case AvenirRegular:
                typeface = mTypeFactory.getAvenirRegular();
                break;
            case AvenirBold:
                typeface = mTypeFactory.getAvenirBold();
                break;
            case SicaBold:
                typeface = mTypeFactory.getSicaBold();
                break;
            // Any constant other than the three handled above falls back to Avenir Regular.
            default:
                typeface = mTypeFactory.getAvenirRegular();
        }

        return typeface;

    }

    /**
     * Assigns the field, then persists it, so a getCaregiver call after a process restart returns
     * this same caregiver.
     */
    public static void setCaregiver(Caregiver newCaregiver){
        currentCaregiver = newCaregiver;
        cacheCaregiver();
    }

    /**
     * Removes the stored JSON, cancels both expiration alarms and empties the notification drawer.
     */
    public static void clearCachedCaregiver(){
        SharedPreferences sharedPreferences = BlocMobile.context.getSharedPreferences("default", Context.MODE_APPEND);
        sharedPreferences.edit().remove("currentCaregiver").apply();
        cancelExpirationNotifications(BlocMobile.context);
        clearAllPushNotificationsFromDrawer();
    }

    /**
     * Also drops the id list that firebaseNotificationReceiver keeps, so its 47-entry trimming
     * starts from an empty list; commit() writes it synchronously.
     */
    public static void clearAllPushNotificationsFromDrawer() {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        SharedPreferences sharedPreferences = BlocMobile.context.getSharedPreferences("default", MODE_PRIVATE);
        sharedPreferences.edit().remove("displayedNotifications").commit();
    }

    /**
     * Cancels first, so repeated calls leave a single pair of alarms; request codes 0 and 1 keep
     * the two PendingIntents apart, because intents that differ only in extras would otherwise
     * match.
     */
    public static void setupExpirationNotifications(Context context){
        cancelExpirationNotifications(context);

        Intent notifIntentWarning = new Intent(context, ExpirationBroadcastReceiver.class);
        notifIntentWarning.putExtra("message", context.getResources().getString(R.string.ExpirationWarning));
        PendingIntent pendingNotifWarning = PendingIntent.getBroadcast(context.getApplicationContext(), 0, notifIntentWarning, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent notifIntent = new Intent(context, ExpirationBroadcastReceiver.class);
        notifIntent.putExtra("message", context.getResources().getString(R.string.ExpirationNotice));
        PendingIntent pendingNotif = PendingIntent.getBroadcast(context.getApplicationContext(), 1, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am =(AlarmManager)context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        // The warning fires 43,200,000 − 600,000 = 42,600,000 ms (11 h 50 min) from now, and the
        // notice at 43,200,000 ms (12 h).
        long tenMinMill = 10 * 60 * 1000;
        long twelveHourMill = 12 * 60 * 60 * 1000;

        // RTC_WAKEUP wakes the device at that wall-clock time, and setExact keeps the system from
        // deferring the alarm the way set() may.
        am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + twelveHourMill - tenMinMill, pendingNotifWarning);
        am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + twelveHourMill, pendingNotif);
    }

    /**
     * Extras are ignored when PendingIntents are matched, so this bare intent with request codes 0
     * and 1 finds the two made in setupExpirationNotifications. FLAG_UPDATE_CURRENT creates one if
     * none exists, and each is removed from AlarmManager and then cancelled itself.
     */
    private static void cancelExpirationNotifications(Context context){
        Intent notifIntent = new Intent(context, ExpirationBroadcastReceiver.class);
        PendingIntent pendingNotifWarning = PendingIntent.getBroadcast(context.getApplicationContext(), 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingNotif = PendingIntent.getBroadcast(context.getApplicationContext(), 1, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am =(AlarmManager)context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (am != null){
            am.cancel(pendingNotifWarning);
            am.cancel(pendingNotif);
        }

        if (pendingNotifWarning != null){
            pendingNotifWarning.cancel();
        }

        if (pendingNotif != null){
            pendingNotif.cancel();
        }
    }

    /**
     * Created lazily on the first call, then shared for the life of the process; getUserManager
     * follows the same pattern.
     */
    public static AtmosAlarmManager getAlarmManager(){
        if (mAlarmManager == null){
            mAlarmManager = new AtmosAlarmManager();
        }
        return mAlarmManager;
    }

    public static BlocUserManager getUserManager(){
        if (mUserManager == null){
            mUserManager = new BlocUserManager();
        }
        return mUserManager;
    }

}
