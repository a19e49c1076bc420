package com.zalsavo.MurottalAlquranOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    @Test
    public void startMakesTheNotificationChannel() {
        Host host = new Host();
        NotificationChannel channel = ((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("audio_cache");
        assertNotNull(channel);
        assertEquals(host.app.getString(R.string.audio_manager_notification_channel), channel.getName().toString());
    }
}
