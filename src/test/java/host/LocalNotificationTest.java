/*
 * Schedules, fires and cancels local notifications through NotificationAndroid and checks them in
 * the shadow AlarmManager and NotificationManager. Requests are JSON strings built by local().
 * Each alarm's PendingIntent carries the notification id as its ID extra, which alarmFor matches.
 * fire sends that PendingIntent and idles the main looper, so the resulting notification is posted
 * before the asserts. Setup cancels everything first, so automatic ids start at 1.
 * NotificationBuilder is also driven directly with a Bundle to check which extras win for title
 * and message.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.calrivan.Vision.MauiNativeActivity;
import com.telvaza.app.notification.NotificationAndroid;
import com.telvaza.app.notification.NotificationBuilder;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(HostRunner.class)
public class LocalNotificationTest {
    private Activity activity;
    private NotificationAndroid notifications;
    private ShadowAlarmManager alarms;
    private NotificationManager shown;

    @Before
    public void launch() {
        activity = MauiNativeActivityTest.launch().get();
        notifications = new NotificationAndroid(activity);
        notifications.CancelAllNotification();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        shown = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The asserts below show type 0 firing remain seconds ahead and type 1 firing at the YY to ss
     * fields, with MM counted from 1; id 0 lets the code pick the id, and repeat picks the
     * interval.
     */
    private static String local(int type, int id, int repeat) {
        return "{\"type\":" + type + ",\"title\":\"Stamina\",\"message\":\"Stamina is full\",\"yes\":\"Y\",\"no\":\"N\","
                + "\"remain\":60,\"id\":" + id + ",\"repeat\":" + repeat
                + ",\"YY\":2027,\"MM\":1,\"DD\":2,\"hh\":9,\"mm\":30,\"ss\":0}";
    }

    /**
     * Returns the alarm whose saved intent has this ID extra, or null when none is scheduled.
     */
    private ScheduledAlarm alarmFor(int id) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("ID", 0) == id) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the alarm's broadcast as AlarmManager does. */
    private void fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmAheadShowsNotificationThroughReceiver() throws Exception {
        // The trigger must lie 60000 ms after some moment between the clock readings taken before
        // and after the call.
        long before = System.currentTimeMillis();
        int id = notifications.SetLocalNotification(local(0, 0, 0));
        assertEquals(1, id);
        ScheduledAlarm alarm = alarmFor(id);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
        // Repeat 0 gives interval 0, a one-shot alarm.
        assertEquals(0, alarm.getIntervalMs());

        fire(alarm);
        Notification notification = shadowOf(shown).getNotification(id);
        assertEquals("Stamina", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stamina is full", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Stamina is full", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The small icon must be the app drawable named notification, found by name, and a large
        // icon must be set too.
        int icon = activity.getResources().getIdentifier("notification", "drawable", activity.getPackageName());
        assertTrue(icon != 0);
        assertEquals(icon, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        // A tap opens MauiNativeActivity; with no send date in the request, the SendDate extra
        // stays absent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MauiNativeActivity.class.getName(), tap.getComponent().getClassName());
        assertNull(tap.getStringExtra("SendDate"));
    }

    @Test
    public void alarmAtDateWithRepeatsAndExplicitId() {
        // Indexed by repeat code: 1 is a day, 2 a week and 3 an hour, all in milliseconds.
        int[] intervals = {0, 86400000, 604800000, 3600000};
        for (int repeat = 1; repeat <= 3; repeat++) {
            assertEquals(10 + repeat, notifications.SetLocalNotification(local(1, 10 + repeat, repeat)));
            ScheduledAlarm alarm = alarmFor(10 + repeat);
            assertEquals(intervals[repeat], alarm.getIntervalMs());
            // Read back with a default-zone Calendar, the fields must match the JSON ones, with
            // the month zero-based here.
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(2027, at.get(Calendar.YEAR));
            assertEquals(Calendar.JANUARY, at.get(Calendar.MONTH));
            assertEquals(2, at.get(Calendar.DAY_OF_MONTH));
            assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(30, at.get(Calendar.MINUTE));
        }
        // With ids 11 to 13 in use, id 0 now yields 14.
        assertEquals(14, notifications.SetLocalNotification(local(0, 0, 0)));
        // JSON without the other fields is refused with -1 and schedules nothing, so four alarms
        // remain.
        assertEquals(-1, notifications.SetLocalNotification("{\"type\":0,\"title\":\"x\"}"));
        assertEquals(4, alarms.getScheduledAlarms().size());
    }

    @Test
    public void cancelOneOrAll() throws Exception {
        int first = notifications.SetLocalNotification(local(0, 0, 0));
        int second = notifications.SetLocalNotification(local(0, 0, 1));
        fire(alarmFor(first));
        assertNotNull(shadowOf(shown).getNotification(first));

        // id 0 and a missing id are both ignored, leaving both alarms.
        notifications.CancelNotification("{\"id\":0}");
        notifications.CancelNotification("{}");
        assertEquals(2, alarms.getScheduledAlarms().size());
        // Cancelling a real id removes its alarm and its shown notification but leaves the other
        // alarm.
        notifications.CancelNotification("{\"id\":" + first + "}");
        assertNull(alarmFor(first));
        assertNull(shadowOf(shown).getNotification(first));
        assertNotNull(alarmFor(second));

        notifications.CancelAllNotification();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // After cancelling everything, automatic ids start again at 1.
        assertEquals(1, notifications.SetLocalNotification(local(0, 0, 0)));
    }

    @Test
    public void builderTitleAndMessagePrecedence() {
        // Keys are added in steps to show precedence: first TITLE and default, then MSG beats
        // default, then lower-case message and title beat MSG and TITLE.
        Bundle extras = new Bundle();
        extras.putInt("ID", 50);
        extras.putString("default", "from default");
        extras.putString("TITLE", "from TITLE");
        extras.putString("send_date", "2026-12-16_10:00:00");
        new NotificationBuilder(activity, extras).show();
        Notification notification = shadowOf(shown).getNotification(50);
        assertEquals("from TITLE", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("from default", notification.extras.getString(Notification.EXTRA_TEXT));
        // send_date is carried to the tap intent as SendDate.
        assertEquals("2026-12-16_10:00:00", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("SendDate"));

        extras.putString("MSG", "from MSG");
        new NotificationBuilder(activity, extras).show();
        assertEquals("from MSG", shadowOf(shown).getNotification(50).extras.getString(Notification.EXTRA_TEXT));

        extras.putString("message", "from message");
        extras.putString("title", "from title");
        new NotificationBuilder(activity, extras).show();
        notification = shadowOf(shown).getNotification(50);
        assertEquals("from message", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("from title", notification.extras.getString(Notification.EXTRA_TITLE));
    }
}
