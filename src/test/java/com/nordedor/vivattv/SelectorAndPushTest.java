/*
 * Covers two pieces that need no portal. GenreListSelector is started with a genre_list extra,
 * lists it and returns the tapped entry as genre_value with RESULT_OK. MyFirebaseMessagingService
 * posts a notification under id 0 only for messages that carry notification fields.
 */
package com.nordedor.vivattv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The genre selector and push messages. */
@RunWith(RobolectricTestRunner.class)
public class SelectorAndPushTest {

    @Test
    public void genreSelectorReturnsTappedGenre() {
        Intent start = new Intent().putStringArrayListExtra("genre_list", new ArrayList<>(Arrays.asList("Новости", "Кино")));
        GenreListSelector selector = Robolectric.buildActivity(GenreListSelector.class, start).setup().get();
        ListView list = (ListView) selector.findViewById(R.id.genrelistselector_ListView);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the second genre passed in, so that entry comes back.
        list.performItemClick(null, 1, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        assertEquals("Кино", shadowOf(selector).getResultIntent().getStringExtra("genre_value"));
    }

    @Test
    public void notificationMessagePostsNotificationDataOnlyPostsNothing() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle data = new Bundle();
        data.putString("offer", "1");
        service.onMessageReceived(new RemoteMessage(data));
        // The bundle has no gcm.n.* keys, so RemoteMessage sees no notification part and nothing
        // is posted.
        assertNull(shadowOf(manager).getNotification(0));

        Bundle push = new Bundle();
        // RemoteMessage reads its notification fields from these gcm.n.* keys in the bundle;
        // gcm.n.body becomes the shown text.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.body", "Новый пакет каналов");
        service.onMessageReceived(new RemoteMessage(push));
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Новый пакет каналов", shadowOf(notification).getContentText().toString());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
