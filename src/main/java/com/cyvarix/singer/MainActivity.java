/*
 * Reads posted notifications aloud with text-to-speech. The listener service broadcasts each
 * notification as one string, and the inner receiver handles it. The receiver drops repeated
 * charging messages, detects the language of the text part, and after a user-set delay speaks the
 * title, plus the text unless privacy mode is on. A posted startup task enables the controls and
 * clears the locked flag, and the receiver ignores every broadcast until it has run. The last
 * spoken or held-back text and locale are kept so the repeat button can say them again and
 * duplicates can be skipped.
 */
package com.cyvarix.singer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.cybozu.labs.langdetect.Language;
import com.cybozu.labs.langdetect.LinusDetector;
import com.cybozu.labs.langdetect.LinusDetectorFactory;

import java.util.Calendar;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    /**
     * A new instance is created in the startup task and again for every notification the receiver
     * handles.
     */
    private LinusDetector detector;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private ChangeBroadcastReceiver changeBroadcastReceiver;
    /**
     * Secure-settings key whose value is a colon-separated list of flattened component names.
     */
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
    private TextToSpeech tts;
    /**
     * Delay in milliseconds before a notification is spoken. Once the field has been read it lies
     * within 1100 to 3000, and the last valid value is reused when the field does not parse.
     */
    private int msInt = 1600;
    private Runnable runnable;
    /**
     * Counts only notifications that were actually spoken. Duplicates, charging repeats and ones
     * held back in sleep mode are not counted.
     */
    private int count = 0;
    /**
     * Length of the current run of notifications judged to be battery or charging messages. Any
     * other notification resets it to 0.
     */
    private int countPercent = 0;
    /**
     * Last text spoken or held back in sleep mode. It is shared by the repeat button and the
     * duplicate check, and the initial value makes the repeat button play a fixed greeting
     * instead.
     */
    private String repeatSaveText = "Linus";
    private Locale repeatSaveLocale = Locale.US;
    /**
     * True until the startup task runs. While true, the receiver ignores broadcasts.
     */
    private boolean locked = true;
    /**
     * Lets the focus callback post the startup task only the first time. It is also cleared when
     * the settings screen returns.
     */
    private boolean once = true;
    /**
     * Last pitch and speech rate used, shared by the repeat button and the receiver so both reuse
     * them when a field does not parse.
     */
    private float ttsPitch = 1.0f;
    private float ttsSpeechRate = 1.0f;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);
        // Startup task, posted 123 ms after first focus or after returning from the notification
        // access settings. It enables the controls and then, 44 ms later, makes them clickable.
        runnable = new Runnable() {
            public void run() {
                detector = LinusDetectorFactory.create();
                TextView viewCount = (TextView) findViewById(R.id.textViewCount);
                viewCount.setTextColor(0xff009400);
                viewCount.setText(R.string.ready);

                Switch switchOne = (Switch) findViewById(R.id.viewOneSwitch);
                switchOne.setEnabled(true);
                Switch switchPrivacy = (Switch) findViewById(R.id.switchPrivacy);
                switchPrivacy.setEnabled(true);
                Switch switchLanguage = (Switch) findViewById(R.id.switchDetect);
                switchLanguage.setEnabled(true);
                Switch switchName = (Switch) findViewById(R.id.switchName);
                switchName.setEnabled(true);
                Switch switchSleep = (Switch) findViewById(R.id.switchSleep);
                switchSleep.setEnabled(true);
                EditText editDelay = (EditText) findViewById(R.id.editTextDelay);
                editDelay.setEnabled(true);
                EditText editPitch = (EditText) findViewById(R.id.editTextPitch);
                editPitch.setEnabled(true);
                EditText editRate = (EditText) findViewById(R.id.editTextRate);
                editRate.setEnabled(true);
                Button buttonRepeatSpeech = (Button) findViewById(R.id.buttonRepeat);
                buttonRepeatSpeech.setEnabled(true);
                Button silenceButton = (Button) findViewById(R.id.viewSilenceButton);
                silenceButton.setEnabled(true);
                Button quitButton = (Button) findViewById(R.id.viewQuitButton);
                quitButton.setEnabled(true);

                // From here on the receiver acts on broadcasts, so nothing is spoken before the
                // controls are usable.
                locked = false;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        Switch switchOne = (Switch) findViewById(R.id.viewOneSwitch);
                        switchOne.setClickable(true);
                        Switch switchPrivacy = (Switch) findViewById(R.id.switchPrivacy);
                        switchPrivacy.setClickable(true);
                        Switch switchLanguage = (Switch) findViewById(R.id.switchDetect);
                        switchLanguage.setClickable(true);
                        Switch switchName = (Switch) findViewById(R.id.switchName);
                        switchName.setClickable(true);
                        Switch switchSleep = (Switch) findViewById(R.id.switchSleep);
                        switchSleep.setClickable(true);
                        EditText editDelay = (EditText) findViewById(R.id.editTextDelay);
                        editDelay.setClickable(true);
                        EditText editPitch = (EditText) findViewById(R.id.editTextPitch);
                        editPitch.setClickable(true);
                        EditText editRate = (EditText) findViewById(R.id.editTextRate);
                        editRate.setClickable(true);
                        Button buttonRepeatSpeech = (Button) findViewById(R.id.buttonRepeat);
                        buttonRepeatSpeech.setClickable(true);
                        Button silenceButton = (Button) findViewById(R.id.viewSilenceButton);
                        silenceButton.setClickable(true);
                        Button quitButton = (Button) findViewById(R.id.viewQuitButton);
                        quitButton.setClickable(true);
                    }
                }, 44);
            }
        };

        // Without notification access no broadcasts arrive. The dialog opens the listener settings
        // with request code 33, which onActivityResult matches.
        if (!isNotificationServiceEnabled()) {
            AlertDialog.Builder alertDialogBuilderStart = new AlertDialog.Builder(MainActivity.this);

            alertDialogBuilderStart.setTitle(R.string.app_name);
            alertDialogBuilderStart.setMessage(R.string.please);
            alertDialogBuilderStart.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), 33);
                        }
                    });
            alertDialogBuilderStart.create();
            alertDialogBuilderStart.show();
        }

        changeBroadcastReceiver = new ChangeBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cyvarix.singer");
        // Not exported, so only broadcasts from inside the app reach it. The service sets its
        // intent's package to this app.
        ContextCompat.registerReceiver(this, changeBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // The engine starts in US English if init succeeds, and each utterance sets its own locale
        // again later.
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    tts.setLanguage(Locale.US);
                }
            }
        });
        // The repeat button reads pitch and rate the same way the receiver does. It then replays
        // the saved text in its saved locale, or a fixed greeting if no notification has been
        // saved yet.
        Button buttonRepeatSpeech = (Button) findViewById(R.id.buttonRepeat);
        buttonRepeatSpeech.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editPitch = (EditText) findViewById(R.id.editTextPitch);
                String pitch = editPitch.getText().toString();
                // Pitch and rate are clamped to 0.1 to 4.0, and the clamped value is written back
                // to the field. For example, "5" becomes 4.0. Text that is not a number keeps the
                // last value used.
                try {
                    ttsPitch = Float.parseFloat(pitch);
                } catch (NumberFormatException e) {
                }

                if (ttsPitch > 4.0f) {
                    ttsPitch = 4.0f;
                    editPitch.setText(String.valueOf(ttsPitch));
                }
                if (ttsPitch < 0.1f) {
                    ttsPitch = 0.1f;
                    editPitch.setText(String.valueOf(ttsPitch));
                }

                EditText editRate = (EditText) findViewById(R.id.editTextRate);
                String speechRate = editRate.getText().toString();
                try {
                    ttsSpeechRate = Float.parseFloat(speechRate);
                } catch (NumberFormatException e) {
                }

                if (ttsSpeechRate > 4.0f) {
                    ttsSpeechRate = 4.0f;
                    editRate.setText(String.valueOf(ttsSpeechRate));
                }
                if (ttsSpeechRate < 0.1f) {
                    ttsSpeechRate = 0.1f;
                    editRate.setText(String.valueOf(ttsSpeechRate));
                }

                // Stops any current utterance so the replay starts at once with the new pitch and
                // rate.
                tts.stop();
                tts.setPitch(ttsPitch);
                tts.setSpeechRate(ttsSpeechRate);

                // A notification whose final string equals the placeholder would also give the
                // greeting here.
                if (repeatSaveText.equals("Linus")) {
                    tts.setLanguage(Locale.US);
                    tts.speak("Singing Notifier. Waiting for Notifications.", TextToSpeech.QUEUE_FLUSH, null, "utter");
                } else {

                    // Restores the black counting display, which the sleep or charging messages
                    // may have replaced.
                    TextView viewCount = findViewById(R.id.textViewCount);
                    viewCount.setTextColor(Color.BLACK);
                    if (count > 1) {
                        viewCount.setText("Counting " + String.valueOf(count) + " Notifications.");
                    } else {
                        viewCount.setText(R.string.countingOne);
                    }

                    tts.setLanguage(repeatSaveLocale);
                    tts.speak(repeatSaveText, TextToSpeech.QUEUE_FLUSH, null, "utter");
                }
            }
        });
        Button silenceButton = (Button) findViewById(R.id.viewSilenceButton);
        silenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tts != null) {
                    tts.stop();
                }
            }
        });
        Button quitButton = (Button) findViewById(R.id.viewQuitButton);
        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the process right after removing the task, so pending delayed speech tasks
                // do not run.
                finishAndRemoveTask();
                System.exit(0);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs startup whether or not access was granted, since resultCode is not checked; the
        // receiver checks access again for each notification. Clearing once stops the focus
        // callback from posting startup a second time.
        if (requestCode == 33 && locked) {
            once = false;
            new Handler(Looper.getMainLooper()).postDelayed(runnable, 123);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        unregisterReceiver(changeBroadcastReceiver);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Called on both gaining and losing focus. The flag makes only the first call post the
        // startup task.
        if (locked && once) {
            once = false;
            new Handler(Looper.getMainLooper()).postDelayed(runnable, 123);
        }
    }

    /**
     * Handles the app's internal broadcasts. Its fields hold only the latest notification, so each
     * delayed speech task copies them when it is created.
     */
    public class ChangeBroadcastReceiver extends BroadcastReceiver {
        Language language;
        String receivedNotificationString;
        String[] receivedNotificationStringArray;
        @Override
        public void onReceive(Context context, Intent intent) {

            Switch switchOne = (Switch) findViewById(R.id.viewOneSwitch);
            // Does nothing while the main switch is off or before startup has run.
            if (switchOne.isChecked() && !locked) {

                // Access can be revoked after startup. The main switch is turned off, so later
                // broadcasts are dropped until the user turns it on again.
                if (!isNotificationServiceEnabled()) {
                    TextView viewCountService = findViewById(R.id.textViewCount);
                    viewCountService.setTextColor(Color.RED);
                    viewCountService.setText(R.string.enableFirst);
                    switchOne.setChecked(false);
                    return;
                }

                // Expected to be package name, title and text joined by the separator the service
                // uses.
                receivedNotificationString = intent.getStringExtra("Notification Data");
                // Repeated battery/charging notifications are counted and not spoken
                if (receivedNotificationString.contains("%")) {
                    countPercent = countPercent + 1;
                } else if (countPercent > 0 && receivedNotificationString.contains(" h") && receivedNotificationString.contains(" min")) {
                    countPercent = countPercent + 1;
                } else {
                    countPercent = 0;
                }

                // Only the first message of a run is spoken. For example, "80%" sets the run to 1
                // and is spoken; a following "81%" or "1 h 20 min" raises it to 2 and is dropped;
                // any other notification resets it to 0.
                if (countPercent > 1) {
                    TextView viewCountPercent = findViewById(R.id.textViewCount);
                    viewCountPercent.setTextColor(0xffffc800);
                    viewCountPercent.setText(R.string.charging);
                    return;
                }

                detector = LinusDetectorFactory.create();
                // Parts: package name, title, text
                receivedNotificationStringArray = receivedNotificationString.split("###!!!###", -1);

                // Index 2 is the text part. The limit -1 keeps an empty text as the third part. If
                // the title or text itself contains the separator, the split yields extra parts.
                detector.append(receivedNotificationStringArray[2]);
                try {
                    // The first entry is taken as the detected language. If detection throws, no
                    // language is known.
                    language = detector.getProbabilities().get(0);
                } catch (Exception e) {
                    language = null;
                }
                EditText editDelay = (EditText) findViewById(R.id.editTextDelay);
                String ms = editDelay.getText().toString();
                // The delay is clamped to 1100 to 3000 ms and written back to the field. An empty
                // or non-numeric field keeps the last value used.
                try {
                    msInt = Integer.parseInt(ms);
                } catch (NumberFormatException e) {
                }

                if (msInt > 3000) {
                    msInt = 3000;
                    editDelay.setText(String.valueOf(msInt));
                }
                if (msInt < 1100) {
                    msInt = 1100;
                    editDelay.setText(String.valueOf(msInt));
                }

                // Pitch and rate are parsed and clamped exactly as by the repeat button, so the
                // current field values apply to this notification.
                EditText editPitch = (EditText) findViewById(R.id.editTextPitch);
                String pitch = editPitch.getText().toString();
                try {
                    ttsPitch = Float.parseFloat(pitch);
                } catch (NumberFormatException e) {
                }

                if (ttsPitch > 4.0f) {
                    ttsPitch = 4.0f;
                    editPitch.setText(String.valueOf(ttsPitch));
                }
                if (ttsPitch < 0.1f) {
                    ttsPitch = 0.1f;
                    editPitch.setText(String.valueOf(ttsPitch));
                }

                EditText editRate = (EditText) findViewById(R.id.editTextRate);
                String speechRate = editRate.getText().toString();
                try {
                    ttsSpeechRate = Float.parseFloat(speechRate);
                } catch (NumberFormatException e) {
                }

                if (ttsSpeechRate > 4.0f) {
                    ttsSpeechRate = 4.0f;
                    editRate.setText(String.valueOf(ttsSpeechRate));
                }
                if (ttsSpeechRate < 0.1f) {
                    ttsSpeechRate = 0.1f;
                    editRate.setText(String.valueOf(ttsSpeechRate));
                }

                // The handler uses the looper of the thread running onReceive. A receiver
                // registered without a scheduler runs on the main thread, so the task can touch
                // views. Speech starts msInt + 123 ms later; the default 1600 gives 1723 ms.
                // Several tasks can be pending at once, each with its own notification.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    // Each task keeps its own notification, as a later one replaces the receiver's.
                    final String[] receivedNotificationStringArray = ChangeBroadcastReceiver.this.receivedNotificationStringArray;
                    final Language language = ChangeBroadcastReceiver.this.language;

                    // If the title equals the text, it is said once. With privacy on only the
                    // title is said, and otherwise "title, text": a title "Update" and text "Done"
                    // give "Update, Done".
                    public void run() {
                        String speakString;
                        if (receivedNotificationStringArray[1].equals(receivedNotificationStringArray[2])) {
                            speakString = receivedNotificationStringArray[1];
                        } else {
                            Switch switchPrivacy = (Switch) findViewById(R.id.switchPrivacy);
                            if (switchPrivacy.isChecked()) {
                                speakString = receivedNotificationStringArray[1];
                            } else {
                                speakString = receivedNotificationStringArray[1] + ", " + receivedNotificationStringArray[2];
                            }
                        }

                        Switch switchName = (Switch) findViewById(R.id.switchName);
                        if (switchName.isChecked()) {
                            // Each call removes the first match of its word at the start of a part
                            // of the name, anywhere in the name, not only a leading prefix. For
                            // example, "com.example.app" becomes "example.app".
                            String packageName = receivedNotificationStringArray[0].replaceFirst("\\bcom\\.", "").replaceFirst("\\bnet\\.", "").replaceFirst("\\borg\\.", "").replaceFirst("\\bsamsung\\.", "").replaceFirst("\\bgoogle\\.", "").replaceFirst("\\bandroid\\.", "").replaceFirst("\\bandroid", "").replaceFirst("\\bsec\\.", "");
                            // With the earlier example this gives "example.app, Update, Done".
                            speakString = packageName + ", " + speakString;
                        }

                        TextView viewCount = findViewById(R.id.textViewCount);
                        // A string equal to the last one spoken or held back is neither spoken nor
                        // counted. Only the status text changes, and its color is left as it was.
                        if (repeatSaveText.equals(speakString)) {
                            if (count > 1) {
                                viewCount.setText("Counting " + String.valueOf(count) + " Notifications. Duplicate.");
                            } else {
                                viewCount.setText(R.string.countingOneDuplicate);
                            }
                            return;
                        }
                        // Cuts off any utterance still playing, so a newer notification replaces
                        // an older one rather than queueing after it.
                        tts.stop();
                        tts.setPitch(ttsPitch);
                        tts.setSpeechRate(ttsSpeechRate);
                        Locale detectedLocale;
                        Switch switchLanguage = (Switch) findViewById(R.id.switchDetect);
                        // The language code of the first probability entry is used as a language
                        // tag. With the switch off or detection failed, US English is used.
                        if (switchLanguage.isChecked() && language != null) {
                            detectedLocale = Locale.forLanguageTag(language.lang);
                        } else {
                            detectedLocale = Locale.US;
                        }
                        // With missing language data a fixed message replaces the text and is
                        // saved for repeat as well. An unsupported language still speaks the
                        // original text, in US English.
                        int setLangResult = tts.setLanguage(detectedLocale);
                        if(setLangResult == TextToSpeech.LANG_MISSING_DATA) {
                            tts.setLanguage(Locale.US);
                            detectedLocale = Locale.US;
                            speakString = "Language Data missing.";
                        }else if(setLangResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                            tts.setLanguage(Locale.US);
                            detectedLocale = Locale.US;
                        }
                        Switch switchSleep = (Switch) findViewById(R.id.switchSleep);
                        // Hour of the day in the device's local time zone, from 0 to 23.
                        int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                        // Sleep mode: stay silent from 22:00 to 9:59
                        if ((now > 21 || now < 10) && switchSleep.isChecked()) {
                            // The held-back text stays available to the repeat button but is not
                            // counted.
                            repeatSaveText = speakString;
                            repeatSaveLocale = detectedLocale;
                            viewCount.setTextColor(Color.BLUE);
                            viewCount.setText(R.string.sleeping);
                            return;
                        }

                        tts.speak(speakString, TextToSpeech.QUEUE_FLUSH, null, "utter");
                        repeatSaveText = speakString;
                        repeatSaveLocale = detectedLocale;
                        // Only this path, which actually speaks, raises the count.
                        count = count + 1;
                        viewCount.setTextColor(Color.BLACK);
                        if (count > 1) {
                            viewCount.setText("Counting " + String.valueOf(count) + " Notifications.");
                        } else {
                            viewCount.setText(R.string.countingOne);
                        }
                    }
                }, msInt + 123);
            }
        }
    }
    /**
     * Reports whether any enabled notification listener belongs to this package; only the package
     * is compared, not the service class. Entries that do not unflatten are skipped, and an empty
     * or missing setting gives false.
     */
    private boolean isNotificationServiceEnabled() {
        String pkgName = getPackageName();
        final String flat = Settings.Secure.getString(getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
