package com.telvaza.app.notification;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Play services calls this when the instance ID token changes; the actual re-registration runs in
 * RegistrationIntentService, with the extras of this process's last registration.
 */
public class GsInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Log.i("Notification:GsInstanceIDListenerService", "onTokenRefresh");
        // 現在のインスタンスIDトークンからトークンの更新を開始する IntentService を起動する
        Intent intent = new Intent(this, RegistrationIntentService.class);
        intent.putExtras(NotificationAndroid.registration);
        startService(intent);
    }
}
