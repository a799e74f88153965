/*
 * Bridges app calls to Android notification services. Local notifications are scheduled as
 * AlarmManager broadcasts to NotificationReceiver and cancelled the same way, and registration for
 * remote messages is started through RegistrationIntentService. InitializeNotification must
 * succeed first, because it creates the shared sns client and sets isActive, which Publish,
 * GetToken and isRemoteRegisterd rely on. Local and remote ids come from one static counter. The
 * remote-receive switch lives in the NotificationAndroid shared preferences that
 * GsGcmListenerService reads.
 */
package com.telvaza.app.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAndroid {
    /**
     * Highest id handed out or seen: GetNewId, GetNewRemoteId and SetLocalNotification raise it,
     * and CancelAllNotification walks ids 1 to this value and then resets it to 0.
     */
    private static int lastNotificationId = 0;
    private static Activity activity;
    private NotificationManager notificationManager;
    private AlarmManager alarmManager;

    private Context context;

    public static String appArn = "";
    public static String topicArn = "";
    public static String tappedDate = "";
    private String packageName = "";
    private String accessKey = "";
    private String secretKey = "";
    private String projectKey = "";
    /**
     * Set by the constructor when the activity's launching intent has a SendDate extra, and used
     * by InitializeNotification to fill tappedDate.
     */
    private boolean hasSendDate = false;
    public static NotificationAwsSNS sns = null;
    /** Extras of the last RegisterRemoteNotification; a token refresh hands them on. */
    public static Bundle registration = new Bundle();

    public static boolean isActive = false;
    /**
     * isRunning decides whether GsGcmListenerService posts a system notification;
     * InitializeNotification sets it and RunningStatus changes it.
     */
    public static boolean isRunning = false;


    public static synchronized int GetNewId() {
        lastNotificationId = lastNotificationId + 1;
        return lastNotificationId;
    }
    /**
     * Lifts the counter by 100 when it is below 100, so a fresh counter goes 0 to 1 to 101, and
     * later calls give 102, 103. Local ids generated afterwards continue from there.
     */
    public static synchronized int GetNewRemoteId() {
        lastNotificationId = lastNotificationId + 1;
        if (lastNotificationId < 100) lastNotificationId += 100;
        return lastNotificationId;
    }

    /*
    コンストラクター
     */
    public NotificationAndroid(Activity a) {
        Log.d("NotificationAndroid", "NotificationAndroid construct");

        activity = a;

        context = activity;
        packageName = context.getPackageName();
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        final Intent intent = activity.getIntent();
        Log.d("NotificationAndroid","getIntent:"+intent.toString());
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Log.d("NotificationAndroid","getExtras:"+bundle.toString());
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                if (key.equals("SendDate")) {
                    hasSendDate = true;
                }
                Log.d("NotificationAndroid", key + "=" + bundle.get(key).toString());

            }
        }
    }
    /*
    Intent作成
     */
    private Intent createReceiverIntent(){
        // The explicit class name, together with a type equal to the id set by callers, makes the
        // same id rebuild an equal intent, so the id maps to one PendingIntent for both scheduling
        // and cancelling.
        Intent i = new Intent();
        i.setClassName(packageName, "com.telvaza.app.notification.NotificationReceiver");
        return i;
    }
    /*
    Alarmキャンセル
     */
    public void CancelAlarm(int id) {
        Log.d("NotificationAndroid", "CancelAlarm [" + id + "]");

        Intent intent = createReceiverIntent();
        intent.setType(String.valueOf(id));
        // This has to match the intent from SetLocalNotification (same class, type and request
        // code) to find the scheduled alarm. The alarm, the PendingIntent and any posted
        // notification with this id are then cancelled.
        PendingIntent operation = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(operation);
        operation.cancel();
        notificationManager.cancel(id);
    }
    /*
    全ての通知キャンセル
     */
    public void CancelAllNotification() {
        Log.d("NotificationAndroid", "CancelAllNotification");

        // Only alarms with ids from 1 to the counter are cancelled here; cancelAll afterwards
        // removes every notification already posted.
        for (int i=1; i<=lastNotificationId; i++) {
            CancelAlarm(i);
        }
        lastNotificationId = 0;

        notificationManager.cancelAll();
    }
    /*
    通知キャンセル
     */
    public void CancelNotification(final String param) {
        Log.d("NotificationAndroid", "CancelNotification [" + param + "]");

        try {
            // Expects JSON such as {"id":5}. An id of zero or below is ignored, and a missing or
            // non-integer id ends in a JSONException that is only printed.
            JSONObject j = new JSONObject(param);
            int id = j.getInt("id");
            Log.d("NotificationAndroid", "JSONObject.toInt:" + id);
            if (id <= 0) {
                Log.d("NotificationAndroid", "CancelNotification: param id failed !!");
                return;
            }
            CancelAlarm(id);
        }
        catch(JSONException e){
            e.printStackTrace();
        }
    }
    /*
    通知チェック
     */
    public void CheckLocalNotification() {
        Log.d("NotificationAndroid", "CheckLocalNotification");
        return;
    }
    /*
    Token取得
     */
    public String GetToken() {
        return sns.EndpointArn;
    }
    /*
    通知初期化
     */
    public boolean InitializeNotification(final String param) {
        Log.d("NotificationAndroid", "InitializeNotification");
        try {
            // All five keys are required. A missing one returns false with sns and the flags
            // unchanged, though keys read before it are already stored.
            final JSONObject j = new JSONObject(param);
            appArn = j.getString("AppArn");
            topicArn = j.getString("TopicArn");
            accessKey = j.getString("AccessKey");
            secretKey = j.getString("SecretKey");
            projectKey = j.getString("ProjectKey");

            sns = new NotificationAwsSNS(accessKey, secretKey);

            // タップによる通知センド日時
            if(hasSendDate) tappedDate = sns.getDate();
            isActive=true;
            isRunning=true;

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("NotificationAndroid", "InitializeNotification out");

            return false;
        }

        return true;
    }
    /*
    通知パブリッシュ
     */
    public void Publish(final String token,final String msg) {
        Log.d("NotificationAndroid", "token=" + token+":msg="+msg);
        // Without a prior successful InitializeNotification the message is dropped.
        if (!isActive) {
            Log.d("NotificationAndroid", "not initialized !!");
            return;
        }
        Log.d("NotificationAndroid", "arn=" + token);
        sns.PublishToFriend(token, msg);
    }
    /*
    プッシュ登録
     */
    public boolean RegisterRemoteNotification(final String deviceId) {
        Log.d("NotificationAndroid", "RegisterRemoteNotification");
        boolean ret = true;
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        // When Play services is unavailable, nothing is started and false is returned, whether or
        // not the error is resolvable.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
            } else {
                Log.i("NotificationAndroid", "This device is not supported.");
            }
            Log.d("NotificationAndroid", "resultCode="+resultCode);
            ret = false;
        }

        if (ret) {
            // The activity's own intent is retargeted and filled with the credentials, so these
            // extras remain on the activity intent afterwards.
            final Intent i = activity.getIntent();
            i.setClassName(packageName, "com.telvaza.app.notification.RegistrationIntentService");
            i.putExtra("AppArn", appArn);
            i.putExtra("TopicArn", topicArn);
            i.putExtra("AccessKey", accessKey);
            i.putExtra("SecretKey", secretKey);
            i.putExtra("AccountId", deviceId);
            i.putExtra("ProjectKey", projectKey);
            i.putExtra("TappedDate", tappedDate);
            // Kept so GsInstanceIDListenerService can restart registration with the same extras on
            // a token refresh.
            registration = i.getExtras();
            context.startService(i);

            // Turns on the switch that GsGcmListenerService checks before handling any message.
            saveRemoteActive(true);
        }
        Log.d("NotificationAndroid", "RegisterRemoteNotification out:"+ret);
        return ret;
    }
    /*
    実行状態設定
     */
    public void RunningStatus(int a) {
        // Any non-zero value counts as running.
        isRunning = a != 0;
        Log.d("NotificationAndroid", "RunningStatus:" + isRunning);

        final Intent intent = activity.getIntent();
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                if(isRunning) {
                    // While running, a SendDate extra makes the current date go to the endpoint as
                    // TappedDate. This repeats on every call for as long as the intent keeps that
                    // extra.
                    if (key.equals("SendDate")) {
                        if (sns != null) {
                            // タップによる通知センド日時
                            final JSONObject attr = sns.SetAttribute("TappedDate",sns.getDate());
                            sns.UpdateEndpointAttributes(attr.toString());
                            Log.d("NotificationAndroid", "attr:tapped:" + attr);
                        }
                    }
                }
                // the activity intent may carry the secret key after registration
                Log.d("NotificationAndroid", key + "=" + (key.equals("SecretKey") ? "***" : bundle.get(key).toString()));
            }
        }
    }
    /*
    Local通知設定
     */
    public int SetLocalNotification(final String param) {
        Log.d("NotificationAndroid", "SetLocalNotification [" + param + "]");

        int id;
        final Calendar calendar = Calendar.getInstance();
        try {
            final JSONObject j = new JSONObject(param);
            final int type = j.getInt("type");
            Log.d("NotificationAndroid", "JSONObject.type:" + type);
            final String titleString = j.getString("title");
            Log.d("NotificationAndroid", "JSONObject.toString:" + titleString);
            final String msgString = j.getString("message");
            Log.d("NotificationAndroid", "JSONObject.toString:" + msgString);
            final String yesString = j.getString("yes");
            final String noString = j.getString("no");
            final int remain = j.getInt("remain");
            Log.d("NotificationAndroid", "JSONObject.remain:" + remain);
            id = j.getInt("id");
            Log.d("NotificationAndroid", "JSONObject.id:" + id);
            final int repeat = j.getInt("repeat");
            // An id of 0 asks for a fresh id. A caller-chosen id raises the counter so that later
            // generated ids and CancelAllNotification cover it; for example, id 40 with counter 3
            // sets the counter to 40.
            if (id==0) {
                id = GetNewId();
            }
            if (id > lastNotificationId) lastNotificationId = id;

            // Type 0 fires remain seconds from now, and type 1 fires at the given local date and
            // time. Any other type keeps the current time.
            if (type==0) {
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.add(Calendar.SECOND, remain);
            }
            else if (type==1) {
                final int yy = j.getInt("YY");
                final int mo = j.getInt("MM");
                final int dd = j.getInt("DD");
                final int hh = j.getInt("hh");
                final int mm = j.getInt("mm");
                final int ss = j.getInt("ss");
                // Calendar months are zero-based, hence mo-1: MM 3 means March.
                calendar.set(yy, mo-1, dd, hh, mm, ss);
                Log.d("NotificationAndroid", "JSONObject.datetime:" + yy + mo + dd + hh + mm + ss);
                Log.d("NotificationAndroid", "JSONObject.repeat:" + repeat);
                }

            Intent intent = createReceiverIntent();

            intent.putExtra("TITLE", titleString);
            intent.putExtra("MSG", msgString);
            intent.putExtra("YES", yesString);
            intent.putExtra("NO", noString);
            intent.putExtra("ID", id);
            // Reusing an id yields the same PendingIntent, so it replaces that id's scheduled
            // alarm and its extras.
            intent.setType(String.valueOf(id));

            PendingIntent operation = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            long time = calendar.getTimeInMillis();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            System.out.println(sdf.format(calendar.getTime()));

            // Repeat 0 fires once; 1, 2 and 3 repeat daily, weekly and hourly. For example, repeat
            // 2 gives 86400*1000*7 = 604800000 ms.
            if (repeat==0) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, time, operation);
            }
            else {
                long r = 0;
                if (repeat==1) r = 86400*1000; // day
                if (repeat==2) r = 86400*1000*7; // week
                if (repeat==3) r = 60*60*1000; // hour
                Log.d("NotificationAndroid", "interval:" + r);
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, r, operation);
            }
        }
        catch(JSONException e){
            e.printStackTrace();
            // -1 reports malformed or incomplete JSON, and no alarm has been set by then.
            return -1;
        }
        return id;
    }

    /**
     * Only turns the receive switch off; the registration itself is left as it is.
     */
    public void UnregisterRemoteNotification(){
        saveRemoteActive(false);
    }

    public boolean isRemoteRegisterd(){
        return sns.isRemoteRegisterd;
    }

    /**
     * Written with apply, so the switch is saved asynchronously to the same file and key that
     * GsGcmListenerService reads.
     */
    public void saveRemoteActive(boolean bRegister){
        SharedPreferences.Editor editor = context.getSharedPreferences("NotificationAndroid", Context.MODE_PRIVATE).edit();
        editor.putBoolean("isRemoteActive", bRegister);
        editor.apply();
    }
}
