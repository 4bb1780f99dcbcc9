/*
 * Drives MainActivity and NotificationListenerLinusService under Robolectric: granting access,
 * posting notifications, then reading the label, the switches and what the shadow TextToSpeech
 * spoke. launch() fills the shared controller, activity and service fields, and open() adds the
 * unlock and main switch that most tests need first. A post hands a StatusBarNotification straight
 * to the service, whose broadcast reaches the activity. The main looper's clock is then advanced
 * in exact steps, so assertions can land one millisecond either side of a delay.
 */
package com.cyvarix.singer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Flattened component name of the listener; writing it into the secure setting is how tests
     * grant notification access.
     */
    private static final String LISTENER = "com.cyvarix.singer/com.cyvarix.singer.NotificationListenerLinusService";
    private static final String FRENCH = "Bonjour, nous arrivons demain matin à la gare avec les enfants et le chien.";
    private static final String GERMAN = "Guten Morgen, wir kommen morgen früh mit den Kindern am Bahnhof an.";
    /**
     * No Italian voice is ever added, so the detection test uses this text to reach the US English
     * fallback.
     */
    private static final String ITALIAN = "Buongiorno, arriviamo domani mattina alla stazione con i bambini e il cane.";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private NotificationListenerLinusService service;

    /**
     * Writes the setting that lists enabled notification listeners; an empty string withdraws
     * access, as withdrawnAccessTurnsTheMainSwitchOff does.
     */
    private static void setAccess(String listeners) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                "enabled_notification_listeners", listeners);
    }

    /**
     * Advances the main looper's clock by ms and runs each task due by then, which lets tests
     * check a delay to the millisecond.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private void launch() {
        // setup() carries the activity through create, start and resume; the service is only
        // created, and tests call its callback directly.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        service = Robolectric.buildService(NotificationListenerLinusService.class).create().get();
    }

    /** Opens the app with access granted, lets the unlock run and turns the main switch on. */
    private void open() {
        setAccess(LISTENER);
        launch();
        controller.windowFocusChanged(true);
        // 123 ms until the unlock shows Ready., then 44 ms more until the main switch accepts
        // clicks.
        idle(123 + 44);
        check(R.id.viewOneSwitch);
    }

    /** Flips a switch and lets its thumb animation end: its frames would move the clock in a later idle. */
    private void check(int id) {
        ((Switch) activity.findViewById(id)).performClick();
        idle(300);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A missing title or text is passed as null so the listener's filtering can be exercised.
     */
    private void post(String pkg, String title, String text) {
        Notification notification = new Notification.Builder(activity, "channel")
                .setContentTitle(title).setContentText(text).build();
        service.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0, 0, notification,
                Process.myUserHandle(), 0));
        // Runs only tasks already due, delivering the broadcast without moving the clock, so the
        // delay still counts from the post.
        ShadowLooper.idleMainLooper();
    }

    /** Posts a notification and waits out the default delay of 1600 ms plus 123 ms. */
    private void postAndWait(String pkg, String title, String text) {
        post(pkg, title, text);
        idle(1723);
    }

    private static ShadowTextToSpeech tts() {
        // Shadow of the most recently built TextToSpeech, the engine whose output the tests read.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private static int ttsParam(String key) {
        // The parameter bundle holds pitch and rate as whole hundredths: 4.0 is stored as 400 and
        // 0.1 as 10.
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        return params.getInt(key);
    }

    @Test
    public void firstStartAsksForAccessAndUnlocksOnReturnFromSettings() {
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Singing Notifier", shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.please), shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // OK must have started the notification-listener settings for a result with request code
        // 33; until access comes back the main switch stays disabled.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, settings.intent.getAction());
        assertEquals(33, settings.requestCode);
        assertFalse(activity.findViewById(R.id.viewOneSwitch).isEnabled());

        setAccess(LISTENER);
        // Access is set before the result arrives, so the unlock that follows finds it granted.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle(123);
        assertEquals("Ready.", text(R.id.textViewCount));
        // Opaque green ARGB 0xff009400 marks the ready state; the quit button is enabled at 123
        // ms, the main switch clickable only after 44 ms more.
        assertEquals(0xff009400, ((TextView) activity.findViewById(R.id.textViewCount)).getCurrentTextColor());
        assertTrue(activity.findViewById(R.id.viewQuitButton).isEnabled());
        idle(44);
        assertTrue(activity.findViewById(R.id.viewOneSwitch).isClickable());
    }

    @Test
    public void grantedAccessUnlocksOnFirstFocus() {
        setAccess(LISTENER);
        launch();
        // With access already set no dialog opens, but the unlock still waits for the first window
        // focus.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        controller.windowFocusChanged(true);
        idle(123);
        assertEquals("Ready.", text(R.id.textViewCount));
        assertTrue(activity.findViewById(R.id.editTextDelay).isEnabled());
    }

    @Test
    public void listenerForwardsOnlyNotificationsWithTitleAndText() {
        launch();
        // These two posts each lack a title or a text and must send nothing; only the third
        // broadcasts.
        post("com.example.app", null, "text");
        post("com.example.app", "title", null);
        post("com.example.app", "Anna", "See you");
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.cyvarix.singer", sent.get(0).getAction());
        assertEquals("com.cyvarix.singer", sent.get(0).getPackage());
        // The extra joins package, title and text with the separator ###!!!###.
        assertEquals("com.example.app###!!!###Anna###!!!###See you", sent.get(0).getStringExtra("Notification Data"));
    }

    @Test
    public void speaksTitleAndTextAfterTheDelayAndCounts() {
        open();
        post("com.example.app", "Anna", "See you at noon");
        // Default delay 1600 + 123 = 1723 ms: one millisecond short nothing is spoken, and at 1723
        // title and text are spoken joined by a comma and space.
        idle(1722);
        assertNull(tts().getLastSpokenText());
        idle(1);
        assertEquals("Anna, See you at noon", tts().getLastSpokenText());
        assertEquals("Counting 1 Notification.", text(R.id.textViewCount));
        // A title equal to its text is spoken once, as Hello alone.
        postAndWait("com.example.app", "Hello", "Hello");
        assertEquals("Hello", tts().getLastSpokenText());
        assertEquals("Counting 2 Notifications.", text(R.id.textViewCount));
        // An empty but non-null text still passes the listener and is spoken as Anna, with nothing
        // after the comma; Ben posted right behind shares the same wait, and the two are the third
        // and fourth utterances.
        post("com.example.app", "Anna", "");
        postAndWait("com.example.app", "Ben", "Me too");
        assertEquals(List.of("Anna, ", "Ben, Me too"), tts().getSpokenTextList().subList(2, 4));
    }

    @Test
    public void staysSilentWhileLockedOrSwitchedOff() {
        setAccess(LISTENER);
        launch();
        ((Switch) activity.findViewById(R.id.viewOneSwitch)).setChecked(true);
        postAndWait("com.example.app", "Anna", "Locked");
        controller.windowFocusChanged(true);
        idle(123 + 44);
        // The switch was already checked, so this click turns it off and the second post meets a
        // switched-off app.
        check(R.id.viewOneSwitch);
        postAndWait("com.example.app", "Anna", "Switched off");
        assertTrue(tts().getSpokenTextList().isEmpty());
    }

    @Test
    public void clampsDelayPitchAndRateIntoTheirFields() {
        open();
        // After the post the fields show the clamped values: delay 5000 becomes 3000, pitch 9
        // becomes 4.0, rate 0.01 becomes 0.1.
        type(R.id.editTextDelay, "5000");
        type(R.id.editTextPitch, "9");
        type(R.id.editTextRate, "0.01");
        post("com.example.app", "Anna", "Slow");
        assertEquals("3000", text(R.id.editTextDelay));
        assertEquals("4.0", text(R.id.editTextPitch));
        assertEquals("0.1", text(R.id.editTextRate));
        // 3000 + 123 = 3123 ms, checked one millisecond early and then exactly.
        idle(3122);
        assertNull(tts().getLastSpokenText());
        idle(1);
        assertEquals(400, ttsParam("pitch"));
        assertEquals(10, ttsParam("rate"));

        // The lower bounds: delay 10 rises to 1100, pitch 0.01 to 0.1, and rate 9 falls to 4.0;
        // 1100 + 123 = 1223 ms.
        type(R.id.editTextDelay, "10");
        type(R.id.editTextPitch, "0.01");
        type(R.id.editTextRate, "9");
        post("com.example.app", "Anna", "Fast");
        assertEquals("1100", text(R.id.editTextDelay));
        assertEquals("0.1", text(R.id.editTextPitch));
        assertEquals("4.0", text(R.id.editTextRate));
        idle(1223);
        assertEquals("Anna, Fast", tts().getLastSpokenText());

        // Empty fields give the default 1600 ms delay that postAndWait expects, while pitch and
        // rate keep the last applied 0.1 and 4.0, read as 10 and 400.
        type(R.id.editTextDelay, "");
        type(R.id.editTextPitch, "");
        type(R.id.editTextRate, "");
        postAndWait("com.example.app", "Anna", "Cleared");
        assertEquals("Anna, Cleared", tts().getLastSpokenText());
        assertEquals(10, ttsParam("pitch"));
        click(R.id.buttonRepeat);
        assertEquals(400, ttsParam("rate"));
    }

    @Test
    public void speaksInTheDetectedLanguageOrFallsBackToUsEnglish() {
        // Only French and German voices are offered, so Italian text has no voice and must fall
        // back to Locale.US.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH);
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        open();
        check(R.id.switchDetect);
        postAndWait("fr.example", "Paris", FRENCH);
        assertEquals("Paris, " + FRENCH, tts().getLastSpokenText());
        // Only the language part is compared, so any country the app pairs with French passes.
        assertEquals("fr", tts().getCurrentLanguage().getLanguage());
        postAndWait("de.example", "Berlin", GERMAN);
        assertEquals("de", tts().getCurrentLanguage().getLanguage());
        postAndWait("it.example", "Roma", ITALIAN);
        assertEquals("Roma, " + ITALIAN, tts().getLastSpokenText());
        assertEquals(Locale.US, tts().getCurrentLanguage());
        // With detection off, even French text is spoken in US English.
        check(R.id.switchDetect);
        postAndWait("fr.example", "Lyon", FRENCH);
        assertEquals(Locale.US, tts().getCurrentLanguage());
    }

    /** A voice that is installed without its data, for every language but US English. */
    @Implements(TextToSpeech.class)
    public static class MissingDataTextToSpeech extends ShadowTextToSpeech {
        @Implementation
        @Override
        protected int setLanguage(Locale locale) {
            // super records the requested locale so getCurrentLanguage follows each call, while
            // the return value reports missing data for everything except Locale.US.
            super.setLanguage(locale);
            return Locale.US.equals(locale) ? TextToSpeech.LANG_COUNTRY_AVAILABLE : TextToSpeech.LANG_MISSING_DATA;
        }
    }

    @Test
    @Config(shadows = MissingDataTextToSpeech.class)
    public void missingVoiceDataSpeaksANoticeInUsEnglish() {
        open();
        check(R.id.switchDetect);
        postAndWait("fr.example", "Paris", FRENCH);
        // The notice replaces the French text and is spoken with the language back at Locale.US.
        assertEquals("Language Data missing.", tts().getLastSpokenText());
        assertEquals(Locale.US, tts().getCurrentLanguage());
    }

    @Test
    public void privacyAndAppNameSwitchesShapeTheText() {
        open();
        check(R.id.switchPrivacy);
        postAndWait("com.example.app", "Anna", "A secret");
        assertEquals("Anna", tts().getLastSpokenText());
        check(R.id.switchPrivacy);
        // With the name switch on, here com.example.app is spoken as example.app before title and
        // text.
        check(R.id.switchName);
        postAndWait("com.example.app", "Ben", "Hi");
        assertEquals("example.app, Ben, Hi", tts().getLastSpokenText());
    }

    @Test
    public void duplicateIsNeitherSpokenNorCounted() {
        open();
        postAndWait("com.example.app", "Anna", "Hi");
        // Repeating package, title and text is neither spoken nor counted; the label keeps the
        // count and adds Duplicate.
        postAndWait("com.example.app", "Anna", "Hi");
        assertEquals("Counting 1 Notification. Duplicate.", text(R.id.textViewCount));
        // A new title counts again, and its own repeat is again a duplicate, so two utterances in
        // all.
        postAndWait("com.example.app", "Ben", "Hi");
        postAndWait("com.example.app", "Ben", "Hi");
        assertEquals("Counting 2 Notifications. Duplicate.", text(R.id.textViewCount));
        assertEquals(2, tts().getSpokenTextList().size());
    }

    @Test
    public void chargingRunIsShownButSpokenOnlyOnce() {
        open();
        postAndWait("com.android.systemui", "Battery", "80%");
        assertEquals("Battery, 80%", tts().getLastSpokenText());
        // Later battery updates from com.android.systemui, a percentage or a time until full, only
        // set the label to Charging. and are not spoken.
        postAndWait("com.android.systemui", "Battery", "81%");
        assertEquals("Charging.", text(R.id.textViewCount));
        postAndWait("com.android.systemui", "Battery", "1 h 20 min until full");
        assertEquals("Charging.", text(R.id.textViewCount));
        assertEquals(1, tts().getSpokenTextList().size());
        postAndWait("com.android.systemui", "Battery", "Full");
        assertEquals("Battery, Full", tts().getLastSpokenText());
    }

    /** Sets the default time zone so that the real clock reads half past the given hour. */
    private static void setHour(int hour) {
        // Wanted local time minus current UTC gives the offset; adding 12 h before floorMod and
        // subtracting after puts it in [-12 h, 12 h) with whole days dropped. Example at 03:00
        // UTC, hour 22: 79.2e6 + 1.8e6 - 10.8e6 + 43.2e6 = 113.4e6, modulo 86.4e6 is 27e6, minus
        // 43.2e6 is -16.2e6, so UTC-4:30 reads 22:30. Half past leaves half an hour before the
        // hour changes.
        long offset = Math.floorMod(hour * 3_600_000L + 1_800_000L - new Date().getTime() + 43_200_000L, 86_400_000L);
        TimeZone.setDefault(new SimpleTimeZone((int) offset - 43_200_000, "test"));
    }

    @Test
    public void sleepModeKeepsQuietFrom22To10AndRepeatSpeaksTheSavedText() {
        // The default time zone is JVM-wide, so finally puts it back for later tests.
        TimeZone zone = TimeZone.getDefault();
        try {
            open();
            check(R.id.switchSleep);
            setHour(22);
            postAndWait("com.example.app", "Anna", "Good night");
            // At 22:30 the notification is held back and the label shows Sleeping.
            assertNull(tts().getLastSpokenText());
            assertEquals("Sleeping.", text(R.id.textViewCount));
            // Repeat still speaks the held-back text even while sleeping.
            click(R.id.buttonRepeat);
            assertEquals("Anna, Good night", tts().getLastSpokenText());
            setHour(10);
            // At 10:30 speech is back on.
            postAndWait("com.example.app", "Ben", "Good morning");
            assertEquals("Ben, Good morning", tts().getLastSpokenText());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void withdrawnAccessTurnsTheMainSwitchOff() {
        open();
        setAccess("");
        postAndWait("com.example.app", "Anna", "Hi");
        // Access is checked when a notification arrives: the label turns opaque red 0xffff0000,
        // the main switch goes off and nothing is spoken.
        assertEquals("Enable notification access first.", text(R.id.textViewCount));
        assertEquals(0xffff0000, ((TextView) activity.findViewById(R.id.textViewCount)).getCurrentTextColor());
        assertFalse(((Switch) activity.findViewById(R.id.viewOneSwitch)).isChecked());
        assertNull(tts().getLastSpokenText());
    }

    @Test
    public void repeatSpeaksTheGreetingThenTheLastTextInItsLocale() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH);
        open();
        check(R.id.switchDetect);
        // Before any notification, Repeat speaks the greeting.
        click(R.id.buttonRepeat);
        assertEquals("Singing Notifier. Waiting for Notifications.", tts().getLastSpokenText());
        postAndWait("fr.example", "Paris", FRENCH);
        // Clearing the last text and forcing US English proves the next Repeat both speaks and
        // restores French itself.
        tts().clearLastSpokenText();
        ShadowTextToSpeech.getLastTextToSpeechInstance().setLanguage(Locale.US);
        // Out-of-range pitch 5 and rate 0 are clamped on Repeat too, to 4.0 and 0.1, stored as 400
        // and 10.
        type(R.id.editTextPitch, "5");
        type(R.id.editTextRate, "0");
        click(R.id.buttonRepeat);
        assertEquals("Paris, " + FRENCH, tts().getLastSpokenText());
        assertEquals("fr", tts().getCurrentLanguage().getLanguage());
        assertEquals("4.0", text(R.id.editTextPitch));
        assertEquals("0.1", text(R.id.editTextRate));
        assertEquals(400, ttsParam("pitch"));
        assertEquals(10, ttsParam("rate"));
    }

    @Test
    public void silenceStopsSpeech() {
        open();
        postAndWait("com.example.app", "Anna", "Hi");
        assertFalse(tts().isStopped());
        click(R.id.viewSilenceButton);
        assertTrue(tts().isStopped());
    }

    @Test
    @SuppressWarnings("removal")
    public void quitFinishesAndExitsWithStatusZero() {
        open();
        // -1 stays unless checkExit runs, so the final check also proves that exit was requested.
        int[] status = {-1};
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int exitStatus) {
                // Records the status and throws, so the exit request surfaces as a
                // SecurityException from the click instead of ending the JVM.
                status[0] = exitStatus;
                throw new SecurityException("exit");
            }
        });
        try {
            assertThrows(SecurityException.class, () -> click(R.id.viewQuitButton));
        } finally {
            // Put back even if the assertion fails, so later tests run without this manager.
            System.setSecurityManager(previous);
        }
        assertEquals(0, status[0]);
        assertTrue(activity.isFinishing());
    }
}
