package com.fortysevendeg.ninecardslauncher.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.activities.MainActivity;
import com.fortysevendeg.ninecardslauncher.providers.CollectionEntity;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;

import java.util.List;

/**
 * On headset plug-in, points the user to the music and audio or the media and video collection, as
 * the "headphonesConnected" preference chooses. On unplug, it removes the notification.
 */
public class HeadsetReceiver
        extends BroadcastReceiver {

    public static final int NOTIFICATION_ID = 1106;

    private static final int HEADPHONES_DISABLE = 0;

    private static final int HEADPHONES_NOTIFICATION = 1;

    private static final int HEADPHONES_MUSIC_AND_AUDIO = 2;

    private static final int HEADPHONES_MEDIA_AND_VIDEO = 3;

    @Override
    public void onReceive(Context context, Intent intent) {

        // The "state" extra is 1 for plugged. A missing extra counts as 0, so the notification is
        // cancelled.
        int state = intent.getIntExtra("state", 0);
        boolean plugged = (state == 1);

        NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (plugged) {

            // -1 means no collection of that category. A position is an index in the list ordered
            // by position ascending, and it is sent as "__start_collection__". If several
            // collections share a category, the last one wins.
            int posMusicAndAudio = -1;
            int posMediaAndVideo = -1;

            String titleMusicAndAudio = "";
            String titleMediaAndVideo = "";

            List<CollectionEntity> collections =
                    CollectionEntity.list(context.getContentResolver(), null, "position asc");

            for (int i = 0, l = collections.size(); i < l; i++) {
                CollectionEntity collection = collections.get(i);
                if ("MUSIC_AND_AUDIO".equals(collection.getAppsCategory())) {
                    posMusicAndAudio = i;
                    titleMusicAndAudio = collection.getName();
                }
                if ("MEDIA_AND_VIDEO".equals(collection.getAppsCategory())) {
                    posMediaAndVideo = i;
                    titleMediaAndVideo = collection.getName();
                }
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The preference is stored as a String, with "1" (notification) as the default. A
            // value outside 0 to 3 matches no case and does nothing.
            int showHeadsetConnected = Integer.parseInt(prefs.getString("headphonesConnected", "1"));

            switch (showHeadsetConnected) {
                case HEADPHONES_DISABLE:
                    return;
                case HEADPHONES_NOTIFICATION:
                    // Only one of the two categories exists, so tapping the notification opens
                    // that collection directly.
                    if (posMusicAndAudio != -1 && posMediaAndVideo == -1) {
                        Intent notificationIntent = new Intent(context, MainActivity.class);
                        notificationIntent.putExtra("__start_collection__", posMusicAndAudio);
                        // A distinct request code per PendingIntent keeps intents that differ only
                        // in extras from being treated as the same PendingIntent.
                        PendingIntent contentIntent = PendingIntent.getActivity(context, AppUtils.getUniqueId(),
                                notificationIntent, 0);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                        final String title =
                                context.getString(R.string.notificationHeadsetDetectionTitle);
                        builder.setContentTitle(title)
                                .setContentText(
                                        context.getString(
                                                R.string.notificationHeadsetDetectionCollectionMessage,
                                                titleMusicAndAudio))
                                .setTicker(title)
                                .setContentIntent(contentIntent)
                                .setSmallIcon(R.drawable.icon_notification_default)
                                .setAutoCancel(true);
                        Notification notification;
                        notification = builder.build();
                        // Reusing NOTIFICATION_ID replaces any earlier headset notification and
                        // lets unplugging cancel it.
                        notifyManager.notify(NOTIFICATION_ID, notification);
                        break;
                    }

                    if (posMediaAndVideo != -1 && posMusicAndAudio == -1) {
                        Intent notificationIntent = new Intent(context, MainActivity.class);
                        notificationIntent.putExtra("__start_collection__", posMediaAndVideo);
                        PendingIntent contentIntent = PendingIntent.getActivity(context, AppUtils.getUniqueId(),
                                notificationIntent, 0);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                        final String title =
                                context.getString(R.string.notificationHeadsetDetectionTitle);
                        builder.setContentTitle(title)
                                .setContentText(
                                        context.getString(
                                                R.string.notificationHeadsetDetectionCollectionMessage,
                                                titleMediaAndVideo))
                                .setTicker(title)
                                .setContentIntent(contentIntent)
                                .setSmallIcon(R.drawable.icon_notification_default)
                                .setAutoCancel(true);
                        Notification notification;
                        notification = builder.build();
                        notifyManager.notify(NOTIFICATION_ID, notification);
                        break;
                    }

                    // Neither category exists, so no notification is shown.
                    if (posMusicAndAudio == -1 && posMediaAndVideo == -1) {
                        break;
                    }

                    // Both categories exist. Tapping the body just opens MainActivity, and each
                    // collection gets its own action button.
                    Intent notificationIntent = new Intent(context, MainActivity.class);
                    PendingIntent contentIntent = PendingIntent.getActivity(context, AppUtils.getUniqueId(),
                            notificationIntent, 0);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    final String title =
                            context.getString(R.string.notificationHeadsetDetectionTitle);
                    builder.setContentTitle(title)
                            .setContentText(context.getString(R.string.notificationHeadsetDetectionMessage))
                            .setTicker(title)
                            .setContentIntent(contentIntent)
                            .setSmallIcon(R.drawable.icon_notification_default)
                            .setAutoCancel(true);

                    if (posMusicAndAudio != -1) {
                        Intent notificationIntentAction = new Intent(context, MainActivity.class);
                        notificationIntentAction.putExtra("__start_collection__", posMusicAndAudio);
                        PendingIntent contentIntentAction = PendingIntent.getActivity(context, AppUtils.getUniqueId(),
                                notificationIntentAction, 0);
                        builder.addAction(
                                R.drawable.light_action_bar_icon_collection_music_and_audio,
                                titleMusicAndAudio, contentIntentAction);
                    }

                    if (posMediaAndVideo != -1) {
                        Intent notificationIntentAction = new Intent(context, MainActivity.class);
                        notificationIntentAction.putExtra("__start_collection__", posMediaAndVideo);
                        PendingIntent contentIntentAction = PendingIntent.getActivity(context, AppUtils.getUniqueId(),
                                notificationIntentAction, 0);
                        builder.addAction(
                                R.drawable.light_action_bar_icon_collection_media_and_video,
                                titleMediaAndVideo, contentIntentAction);
                    }

                    Notification notification;
                    notification = builder.build();
                    notifyManager.notify(NOTIFICATION_ID, notification);
                    break;
                case HEADPHONES_MUSIC_AND_AUDIO:
                    if (posMusicAndAudio == -1) {
                        break;
                    }

                    Intent musicAndAudioIntent = new Intent(context, MainActivity.class);
                    // Starting an activity from a receiver's non-activity Context requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    musicAndAudioIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    musicAndAudioIntent.putExtra("__start_collection__", posMusicAndAudio);
                    context.startActivity(musicAndAudioIntent);
                    break;
                case HEADPHONES_MEDIA_AND_VIDEO:
                    if (posMediaAndVideo == -1) {
                        break;
                    }

                    Intent mediaAndVideoIntent = new Intent(context, MainActivity.class);
                    mediaAndVideoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mediaAndVideoIntent.putExtra("__start_collection__", posMediaAndVideo);
                    context.startActivity(mediaAndVideoIntent);
                    break;
            }
        } else {
            // Removes the notification if still shown. No preference is checked here.
            notifyManager.cancel(NOTIFICATION_ID);
        }
    }

}
