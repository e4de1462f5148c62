/*
 * Robolectric tests for FcmService. A new token is saved in the "pref" preferences and read back
 * through JsBridge. A push with a title and body posts one notification on the "default" channel,
 * replaces the previous one and briefly holds a wake lock. Data-only and null messages post
 * nothing.
 */
package com.torraren.safex.andfcmpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FcmServiceTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own freshly set-up
     * service.
     */
    private final FcmService service = Robolectric.setupService(FcmService.class);
    private final NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Puts title and body under the notification keys RemoteMessage reads, so the message counts
     * as a displayable notification rather than data only.
     */
    private static RemoteMessage push(String title, String body) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", title);
        bundle.putString("gcm.n.body", body);
        return new RemoteMessage(bundle);
    }

    @Test
    public void bridgeReturnsEmptyBeforeAnyToken() {
        assertEquals("", new JsBridge(service).getAppToken());
    }

    @Test
    public void newTokenReplacesStoredToken() {
        service.onNewToken("first");
        service.onNewToken("second");

        // Only the latest token survives, because the second onNewToken overwrites key "token".
        assertEquals("second", service.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("token", null));
    }

    @Test
    public void pushShowsNotificationReplacingTheLastAndWakesBriefly() {
        service.onMessageReceived(push("t1", "b1"));
        service.onMessageReceived(push("t2", "b2"));

        // Two pushes leave a single notification, so both are posted under the same id.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals("t2", shadowOf(shown).getContentTitle());
        assertEquals("b2", shadowOf(shown).getContentText());
        assertEquals("default", shown.getChannelId());
        assertNotNull(notifications.getNotificationChannel("default"));

        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // Advancing the main looper 2001 ms runs the delayed release, so the lock is let go within
        // about two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void dataOnlyAndNullMessagesShowNothing() {
        Bundle data = new Bundle();
        data.putString("order", "1");
        service.onMessageReceived(new RemoteMessage(data));
        service.onMessageReceived(null);

        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
