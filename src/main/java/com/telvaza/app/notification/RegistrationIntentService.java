/*
 * Fetches a push token for the sender ID in the intent, then registers it as an SNS endpoint
 * through the shared NotificationAndroid.sns, merges AccountId and TappedDate into the endpoint's
 * custom data, writes that back, and subscribes the endpoint to the topic named in the intent.
 * When sns is null, only the token is fetched.
 */
package com.telvaza.app.notification;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    /**
     * Both defaults are replaced by intent extras before they are used in onHandleIntent.
     */
    private String appArn  = "arn:aws:sns:ap-northeast-1:YOUR_ACCOUNT_ID:app/GCM/maui_android_dev";
    private String topicArn = "arn:aws:sns:ap-northeast-1:YOUR_ACCOUNT_ID:dev_android";

    public RegistrationIntentService() {
        super("Registration service");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("Notification:RegistrationIntentService", ">>>onCreate()");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            //GCMに対してTokenの取得リクエストを発行
            String senderId = intent.getStringExtra("ProjectKey");
            InstanceID instanceID = InstanceID.getInstance(this);
            final String scope = "GCM";
            // getToken is a blocking network call; onHandleIntent runs on the IntentService worker
            // thread, not the main thread.
            final String token = instanceID.getToken(senderId, scope);
            Log.v("Notification:RegistrationIntentService", "token="+token);

            if (NotificationAndroid.sns == null) {
                Log.v("Notification:RegistrationIntentService", "sns is not initialized.");
            } else {
                appArn = intent.getStringExtra("AppArn");
                // Returns the cached EndpointArn, which is empty when registration failed.
                String arnEndpoint = NotificationAndroid.sns.RegisterPlatformEndpoint(appArn, token);
                Log.v("Notification:RegistrationIntentService", "arn=" + arnEndpoint);
                // add Json(AccountId)
                String accountId = intent.getStringExtra("AccountId");
                // Adds to the same object that registration filled from the stored data and
                // RegisterdDate, so those keys remain in the JSON written below.
                JSONObject json = NotificationAndroid.sns.SetAttribute("AccountId", accountId);

                String tappedDate = intent.getStringExtra("TappedDate");
                // TappedDate is only added when non-empty.
                if(tappedDate.length() > 0){
                    json = NotificationAndroid.sns.SetAttribute("TappedDate", tappedDate);
                }

                Log.v("Notification:RegistrationIntentService", "json=" + json.toString());

                // This second write replaces the CustomUserData written during registration with
                // the merged object.
                NotificationAndroid.sns.UpdateEndpointAttributes(json.toString());	// CustomData再更新

                //デバイストークンの購読開始
                topicArn = intent.getStringExtra("TopicArn"); //引数としてトピックのARNを受け取る
                // The subscription ARN is only logged; it is empty when subscribing failed.
                Log.v("Notification:RegistrationIntentService", "subArn=" + NotificationAndroid.sns.SubscribeEndpoint(topicArn, arnEndpoint));
            }
        } catch (IOException e) {
            Log.v("Notification:RegistrationIntentService", "IO Exception " + e.getMessage());
        } catch (Exception e) {
                Log.v("Notification:RegistrationIntentService", "Exception " + e.getMessage());
        }
    }
}
