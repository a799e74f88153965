/*
 * Runs the push notification bridge against SnsServer, a local server that the client reaches
 * through the sns.endpoint system property. NotificationAndroid keeps its state in static fields,
 * so each test resets them before building a new instance. register walks the whole path: Play
 * services installed, keys parsed, topic created, then RegistrationIntentService run on its worker
 * looper, which makes a platform endpoint for the token and subscribes it to the topic. deliver
 * hands incoming messages to GsGcmListenerService, and tests then read endpoints, their
 * CustomUserData and published messages back from the server.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.calrivan.Vision.MauiNativeActivity;
import com.google.android.gms.iid.InstanceID;
import com.telvaza.app.notification.GsGcmListenerService;
import com.telvaza.app.notification.GsInstanceIDListenerService;
import com.telvaza.app.notification.NotificationAndroid;
import com.telvaza.app.notification.RegistrationIntentService;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(HostRunner.class)
public class PushTest {
    private static final String APP = "arn:aws:sns:ap-northeast-1:123456789012:app/GCM/maui_android_dev";
    private static final String TOPIC = "arn:aws:sns:ap-northeast-1:123456789012:dev_android";
    /**
     * The five keys that InitializeNotification requires; initializeNeedsAllFiveKeys shows that
     * AppArn alone is refused. ProjectKey 1234 is also the sender id used for tokens and messages.
     */
    private static final String KEYS = "{\"AppArn\":\"" + APP + "\",\"TopicArn\":\"" + TOPIC
            + "\",\"AccessKey\":\"AK\",\"SecretKey\":\"SK\",\"ProjectKey\":\"1234\"}";
    private SnsServer sns;
    private Activity activity;
    private NotificationAndroid notifications;

    @Before
    public void start() throws Exception {
        sns = new SnsServer(APP);
        // Must be set before NotificationAndroid builds its client, and it is cleared after each
        // test so it cannot leak into others.
        System.setProperty("sns.endpoint", sns.url());
        // These statics outlive a test in the same JVM; a leftover client or registration would
        // change what the next test sees.
        NotificationAndroid.sns = null;
        NotificationAndroid.isActive = false;
        NotificationAndroid.isRunning = false;
        NotificationAndroid.tappedDate = "";
        NotificationAndroid.registration = new Bundle();
        activity = MauiNativeActivityTest.launch().get();
        notifications = new NotificationAndroid(activity);
    }

    @After
    public void stop() {
        System.clearProperty("sns.endpoint");
        sns.stop();
    }

    private void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // A package with this name is what the Play services check finds; without it registration
        // is refused, as noRegistrationWithoutPlayServices shows.
        shadowOf(activity.getPackageManager()).installPackage(gms);
    }

    /** Runs an IntentService as Android does: onHandleIntent on its worker thread. */
    private static void runIntentService(Intent intent) {
        ServiceController<RegistrationIntentService> service = Robolectric.buildService(RegistrationIntentService.class, intent).create();
        service.startCommand(0, 1);
        // An IntentService runs onHandleIntent on its own looper, read here from the private
        // mServiceLooper field. Idling that looper runs the handler to completion on this thread.
        shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
    }

    private Intent register() throws Exception {
        installPlayServices();
        assertTrue(notifications.InitializeNotification(KEYS));
        // The topic must exist before registration, because the service subscribes the new
        // endpoint to it.
        NotificationAndroid.sns.CreateTopic("dev_android");
        assertTrue(notifications.RegisterRemoteNotification("account-7"));
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        runIntentService(started);
        // The intent is returned so a test can run the same registration again.
        return started;
    }

    private JSONObject userData() throws Exception {
        // The CustomUserData attribute holds a JSON string, parsed here to check single keys.
        return new JSONObject(sns.endpointAttributes(notifications.GetToken()).get("CustomUserData"));
    }

    private void deliver(String barId) {
        // from carries the same sender id as ProjectKey; bar_id is added only when given, so null
        // tests a message without it.
        Intent message = new Intent().putExtra("from", "1234").putExtra("title", "Event").putExtra("message", "Raid started");
        if (barId != null) {
            message.putExtra("bar_id", barId);
        }
        Robolectric.buildService(GsGcmListenerService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void initializeNeedsAllFiveKeys() {
        assertFalse(notifications.InitializeNotification("{\"AppArn\":\"" + APP + "\"}"));
        assertNull(NotificationAndroid.sns);
        assertTrue(notifications.InitializeNotification(KEYS));
        assertNotNull(NotificationAndroid.sns);
    }

    @Test
    public void registrationMakesSubscribedEndpointAndKeepsItForTheSameToken() throws Exception {
        Intent registration = register();
        String endpoint = notifications.GetToken();
        assertTrue(notifications.isRemoteRegisterd());
        // Exactly one endpoint exists for the app after a first registration.
        assertEquals(Collections.singletonList(endpoint), sns.endpointsOf(APP));
        assertEquals(InstanceID.getInstance(activity).getToken("1234", "GCM"), sns.endpointAttributes(endpoint).get("Token"));
        assertEquals("account-7", userData().getString("AccountId"));
        assertTrue(userData().has("RegisterdDate"));
        assertFalse(userData().has("TappedDate"));
        assertTrue(sns.subscriptionsOf(TOPIC).containsValue(endpoint));

        // Running the same registration again with an unchanged token reuses the endpoint and adds
        // none.
        runIntentService(registration);
        assertEquals(endpoint, notifications.GetToken());
        assertEquals(Collections.singletonList(endpoint), sns.endpointsOf(APP));
    }

    @Test
    public void noRegistrationWithoutPlayServices() {
        assertTrue(notifications.InitializeNotification(KEYS));
        assertFalse(notifications.RegisterRemoteNotification("account-7"));
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void pushedMessagesShownUnlessRunningAndReported() throws Exception {
        register();
        NotificationManager shown = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.RunningStatus(0);
        // In the background, two messages with bar_id 7 share notification id 7, so the second
        // replaces the first and only one is shown.
        deliver("7");
        deliver("7");
        assertEquals(1, shadowOf(shown).size());
        assertNotNull(shadowOf(shown).getNotification(7));
        // Each delivery also records the app's state in the endpoint data: B while in the
        // background, F while running.
        assertEquals("B", userData().getString("Notification"));

        notifications.RunningStatus(1);
        // While running, a pushed message shows no notification.
        deliver("8");
        assertEquals(1, shadowOf(shown).size());
        assertEquals("F", userData().getString("Notification"));

        notifications.RunningStatus(0);
        // A message without bar_id gets an id of 100 or more, and the loop checks that exactly one
        // such notification is active.
        deliver(null);
        assertEquals(2, shadowOf(shown).size());
        int remoteIds = 0;
        for (StatusBarNotification notification : shadowOf(shown).getActiveNotifications()) {
            remoteIds += notification.getId() >= 100 ? 1 : 0;
        }
        assertEquals(1, remoteIds);

        notifications.UnregisterRemoteNotification();
        // After unregistering, delivered messages show nothing.
        deliver("9");
        assertEquals(2, shadowOf(shown).size());
    }

    @Test
    public void openingFromNotificationSetsTappedDate() throws Exception {
        register();
        Intent tapped = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName())
                .putExtra("SendDate", "2026-12-16_09:00:00");
        Activity opened = Robolectric.buildActivity(MauiNativeActivity.class, tapped).setup().get();
        // Marking the app running from the opened activity records TappedDate and keeps the
        // account id.
        new NotificationAndroid(opened).RunningStatus(1);
        assertTrue(userData().has("TappedDate"));
        assertEquals("account-7", userData().getString("AccountId"));
    }

    private Intent refreshToken() {
        ServiceController<GsInstanceIDListenerService> listener =
                Robolectric.buildService(GsInstanceIDListenerService.class, new Intent()).create();
        listener.startCommand(0, 1);
        Intent started = shadowOf(listener.get()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void tokenRefreshRegistersTheNewTokenWithTheRegistrationsKeys() throws Exception {
        // Before any registration, the refresh intent carries no AppArn.
        assertNull(refreshToken().getStringExtra("AppArn"));
        register();
        String old = notifications.GetToken();
        // Clearing the stored instance ID state makes InstanceID issue a new token on the next
        // request.
        activity.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE).edit().clear().commit();
        runIntentService(refreshToken());

        String endpoint = notifications.GetToken();
        assertFalse(endpoint.equals(old));
        // The new token gets a second endpoint after the old one, with the account id and
        // subscription of the first registration.
        assertEquals(Arrays.asList(old, endpoint), sns.endpointsOf(APP));
        assertEquals(InstanceID.getInstance(activity).getToken("1234", "GCM"), sns.endpointAttributes(endpoint).get("Token"));
        assertEquals("account-7", userData().getString("AccountId"));
        assertTrue(userData().has("RegisterdDate"));
        assertTrue(sns.subscriptionsOf(TOPIC).containsValue(endpoint));
        deliver(null);
        // A message delivered after the refresh keeps the account id.
        assertEquals("account-7", userData().getString("AccountId"));
    }

    @Test
    public void publishToOneAndToEveryEndpoint() throws Exception {
        // Publishing before InitializeNotification must be ignored.
        notifications.Publish("arn:none", "ignored before initialize");
        register();
        String endpoint = notifications.GetToken();
        notifications.Publish(endpoint, "{\"default\":\"hello\"}");
        assertEquals(Collections.singletonList("{\"default\":\"hello\"}"), sns.messagesTo(endpoint));
        // Publishing to an endpoint the server does not know returns false.
        assertFalse(NotificationAndroid.sns.PublishToFriend("arn:none", "lost"));

        String other = NotificationAndroid.sns.RegisterPlatformEndpoint(APP, "other-device-token");
        // PublishToFriends sends publish test to every endpoint of the app, the registered one and
        // the one added by hand.
        assertTrue(NotificationAndroid.sns.PublishToFriends());
        assertEquals(Arrays.asList("{\"default\":\"hello\"}", "publish test"), sns.messagesTo(endpoint));
        assertEquals(Collections.singletonList("publish test"), sns.messagesTo(other));
        String topic = "arn:aws:sns:ap-northeast-1:123456789012:notification_test";
        // A successful PublishToFriends leaves no notification_test topic behind.
        assertNull(sns.subscriptionsOf(topic));

        // refuse makes the server fail that action. Either failure makes PublishToFriends return
        // false, leaves no topic and sends nothing more to other.
        sns.refuse("ListEndpointsByPlatformApplication");
        assertFalse(NotificationAndroid.sns.PublishToFriends());
        assertNull(sns.subscriptionsOf(topic));
        sns.refuse("ListSubscriptionsByTopic");
        assertFalse(NotificationAndroid.sns.PublishToFriends());
        assertNull(sns.subscriptionsOf(topic));
        assertEquals(1, sns.messagesTo(other).size());
    }
}
