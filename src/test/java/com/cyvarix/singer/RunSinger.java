/*
 * Plays one session of the app under Robolectric from the command line: it answers the access
 * dialog, grants access, turns on the main switch and any named switches, then feeds each line of
 * the notifications file to the listener. After each post it waits past the longest delay and
 * prints the label and the spoken text with its locale. The voices property decides which
 * languages the shadow TextToSpeech offers.
 */
package com.cyvarix.singer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ComponentName;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The app's start, not a test: Robolectric hosts MainActivity and NotificationListenerLinusService,
 * this does the user's and Android's part, and prints what the app shows and speaks.
 * <pre>mvn -q test -Dtest=RunSinger -Dnotifications=FILE [-Dswitches=privacy,detect,name,sleep] [-Dvoices=en,fr,de]</pre>
 * Each line of FILE is {@code package|title|text}; an empty field is a missing title or text.
 */
@RunWith(RobolectricTestRunner.class)
public class RunSinger {
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void run() throws IOException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView label = activity.findViewById(R.id.textViewCount);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + shadowOf(dialog).getMessage());
        // OK must start the listener settings for a result; its intent is reused when the result
        // comes back.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("started: " + settings.intent.getAction() + " for request code " + settings.requestCode);
        // The user turns notification access on in that settings screen and goes back.
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(activity, NotificationListenerLinusService.class).flattenToString());
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // 123 ms for the unlock, then 44 ms more until the main switch is clickable.
        idle(123 + 44);
        System.out.println("label: " + label.getText());

        for (String voice : System.getProperty("voices", "en,fr,de").split(",")) {
            // Each tag, by default en, fr and de, becomes a locale the shadow engine reports as
            // available.
            ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(voice.trim()));
        }
        Map<String, Integer> switches = Map.of("privacy", R.id.switchPrivacy, "detect", R.id.switchDetect,
                "name", R.id.switchName, "sleep", R.id.switchSleep);
        // The main switch goes first and the named ones follow; a single 300 ms wait lets all
        // their thumb animations end before any timed wait.
        activity.findViewById(R.id.viewOneSwitch).performClick();
        for (String name : System.getProperty("switches", "").split(",")) {
            if (!name.isBlank()) {
                activity.findViewById(switches.get(name.trim())).performClick();
            }
        }
        idle(300);

        NotificationListenerLinusService service =
                Robolectric.buildService(NotificationListenerLinusService.class).create().get();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        int id = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("notifications")))) {
            // A limit of 3 keeps any further bars inside the text; an empty field becomes null,
            // which the listener drops.
            String[] fields = line.split("\\|", 3);
            Notification notification = new Notification.Builder(activity, "run")
                    .setContentTitle(fields[1].isEmpty() ? null : fields[1])
                    .setContentText(fields[2].isEmpty() ? null : fields[2]).build();
            // Cleared so that a notification that is not spoken prints nothing rather than the
            // previous line's text.
            tts.clearLastSpokenText();
            // ++id gives each notification its own id.
            service.onNotificationPosted(new StatusBarNotification(fields[0], fields[0], ++id, null,
                    Process.myUid(), 0, 0, notification, Process.myUserHandle(),
                    System.currentTimeMillis()));
            // Delivers the broadcast before the clock moves, so the delay counts from the post.
            ShadowLooper.idleMainLooper();
            // Longer than the longest delay that the field allows, 3000 ms, plus 123 ms.
            idle(3123);
            System.out.println(line + "\n  label: " + label.getText() + "\n  spoken: "
                    + (tts.getLastSpokenText() == null ? "nothing" : tts.getLastSpokenText() + " [" + tts.getCurrentLanguage() + "]"));
        }
    }
}
