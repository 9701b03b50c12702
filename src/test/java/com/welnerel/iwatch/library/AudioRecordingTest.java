package com.welnerel.iwatch.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCountDownTimer;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Recording an audio tip. Robolectric's CountDownTimer does not run by itself, so the tests tick it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecordingTest {
    private AudioRecordingActivity activity;

    @Before
    public void open() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(AudioRecordingActivity.class).setup().get();
    }

    private ShadowCountDownTimer timer() throws Exception {
        Field ctdown = AudioRecordingActivity.class.getDeclaredField("ctdown");
        ctdown.setAccessible(true);
        return shadowOf((CountDownTimer) ctdown.get(activity));
    }

    private void tick(int seconds) throws Exception {
        for (int i = 0; i < seconds; i++)
            timer().invokeTick((AudioRecordingActivity.AUDIO_LENGTH - i) * 1000L);
    }

    private String recText() {
        return ((TextView) activity.findViewById(R.id.recText)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void startStopAndSendHandBackTheFile() throws Exception {
        click(R.id.btnStart);
        assertEquals(AudioRecordingActivity.State.RECORDING, activity.state);
        assertFalse(activity.findViewById(R.id.btnStart).isEnabled());
        assertTrue(activity.findViewById(R.id.btnStop).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recLayout).getVisibility());
        tick(5);
        assertEquals("Recording: 5s", recText());
        assertEquals(5, ((ProgressBar) activity.findViewById(R.id.recProgress)).getProgress());

        click(R.id.btnStop);
        assertEquals("Recording completed", recText());
        assertTrue(activity.findViewById(R.id.btnSetRecord).isEnabled());
        click(R.id.btnSetRecord);
        File file = new File(Environment.getExternalStorageDirectory(), "AudioRecorder/audio_tip.wav");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(file.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("audio_file"));
        assertTrue(file.getParentFile().isDirectory());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timerShowsMinutesPastSixtySecondsAndEndsTheTake() throws Exception {
        click(R.id.btnStart);
        tick(60);
        assertEquals("Recording: 60s", recText());
        tick(65);
        assertEquals("Recording: 02:05", recText());
        timer().invokeFinish();
        assertEquals("Recording completed", recText());
        assertTrue(activity.findViewById(R.id.btnSetRecord).isEnabled());
    }

    @Test
    public void withoutStorageNoPathIsSentAndCancelGivesNoResult() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        click(R.id.btnStart);
        click(R.id.btnStop);
        click(R.id.btnSetRecord);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent().getStringExtra("audio_file"));

        AudioRecordingActivity other = Robolectric.buildActivity(AudioRecordingActivity.class).setup().get();
        other.findViewById(R.id.btnCancel).performClick();
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
    }
}
