/*
 * Drives AudioRecordingActivity through its buttons under Robolectric and checks its state, labels
 * and returned result. The helpers read private fields by reflection, tick the countdown timer by
 * hand and click views by id. Each test starts from a fresh activity with external storage
 * mounted. A shadow recorder injects start failures and the rule that the audio source must be set
 * again after reset, which exercises the retry and error paths.
 */
package com.welnerel.iwatch.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaRecorder;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCountDownTimer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Recording an audio tip. Robolectric's CountDownTimer does not run by itself, so the tests tick it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecordingTest {
    private ActivityController<AudioRecordingActivity> controller;
    private AudioRecordingActivity activity;

    /**
     * A recorder whose start fails as often as asked and that, as a device's does, needs its audio
     * source again after reset.
     */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShadowMediaRecorder {
        /**
         * This field is static so a test can set it before clicking Start. It counts down past
         * zero, so once the failures are spent every later start succeeds.
         */
        static int failingStarts;
        private boolean hasSource;

        @Implementation
        protected void setAudioSource(int source) {
            hasSource = true;
            super.setAudioSource(source);
        }

        @Implementation
        protected void setOutputFormat(int format) {
            // After a reset, the source must be set again before the format. An activity that
            // retries without doing so fails here, as it would on a device.
            if (!hasSource)
                throw new IllegalStateException("setOutputFormat called in an invalid state");
            super.setOutputFormat(format);
        }

        @Implementation
        protected void reset() {
            hasSource = false;
            super.reset();
        }

        @Implementation
        protected void start() {
            // Post-decrement: with a value of 2, the first two starts throw and the third goes
            // through; at 0 or below, every start succeeds.
            if (failingStarts-- > 0)
                throw new IllegalStateException("start failed");
            super.start();
        }
    }

    @Before
    public void open() {
        // This is set before setup so the activity sees mounted storage when it is created; one
        // test switches it to unmounted before recording.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildActivity(AudioRecordingActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Reads a private field of the activity by name. A renamed field makes this throw
     * NoSuchFieldException and fails the test.
     */
    private Object field(String name) throws Exception {
        Field field = AudioRecordingActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    private ShadowCountDownTimer timer() throws Exception {
        // The timer is read from the activity's field ctdown again on each call rather than
        // cached.
        return shadowOf((CountDownTimer) field("ctdown"));
    }

    private void tick(int seconds) throws Exception {
        // Each step passes the time left, counting down from AUDIO_LENGTH seconds. For example,
        // tick(5) sends AUDIO_LENGTH*1000, then (AUDIO_LENGTH-1)*1000, down to
        // (AUDIO_LENGTH-4)*1000, after which the label reads "Recording: 5s".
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
        // Five ticks must show as 5 elapsed seconds on both the label and the progress bar.
        tick(5);
        assertEquals("Recording: 5s", recText());
        assertEquals(5, ((ProgressBar) activity.findViewById(R.id.recProgress)).getProgress());

        click(R.id.btnStop);
        assertEquals("Recording completed", recText());
        assertTrue(activity.findViewById(R.id.btnSetRecord).isEnabled());
        click(R.id.btnSetRecord);
        // The expected path is AudioRecorder/audio_tip.wav under external storage, and sending
        // must leave that directory in place.
        File file = new File(Environment.getExternalStorageDirectory(), "AudioRecorder/audio_tip.wav");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(file.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("audio_file"));
        assertTrue(file.getParentFile().isDirectory());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timerShowsMinutesPastSixtySecondsAndEndsTheTake() throws Exception {
        click(R.id.btnStart);
        // The two calls give 60 and then 125 ticks, and the labels expected are "60s" and "02:05".
        // The activity therefore counts ticks rather than reading the time left, shows seconds up
        // to 60, and switches to mm:ss beyond that.
        tick(60);
        assertEquals("Recording: 60s", recText());
        tick(65);
        assertEquals("Recording: 02:05", recText());
        // Reaching the end of the countdown must end the take just as Stop does.
        timer().invokeFinish();
        assertEquals("Recording completed", recText());
        assertTrue(activity.findViewById(R.id.btnSetRecord).isEnabled());
    }

    @Test
    public void withoutStorageNoPathIsSentAndCancelGivesNoResult() throws Exception {
        // With storage unmounted the take still runs, but Send must return RESULT_OK without an
        // audio_file extra.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        click(R.id.btnStart);
        click(R.id.btnStop);
        click(R.id.btnSetRecord);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent().getStringExtra("audio_file"));

        // A second, fresh activity is used because the first has already finished.
        AudioRecordingActivity other = Robolectric.buildActivity(AudioRecordingActivity.class).setup().get();
        other.findViewById(R.id.btnCancel).performClick();
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void aFailedStartRetriesIn3gpAndAfterAnErrorStartRecordsAgain() throws Exception {
        // One failing start must still end in RECORDING, so the activity is expected to retry
        // after the failure.
        FailingRecorder.failingStarts = 1;
        click(R.id.btnStart);
        assertEquals(AudioRecordingActivity.State.RECORDING, activity.state);
        click(R.id.btnStop);

        // Two failures exhaust the retry and leave ERROR. The counter is then spent, so the next
        // Start must record again.
        FailingRecorder.failingStarts = 2;
        click(R.id.btnStart);
        assertEquals(AudioRecordingActivity.State.ERROR, activity.state);
        assertEquals("Recording failed", recText());
        click(R.id.btnStart);
        assertEquals(AudioRecordingActivity.State.RECORDING, activity.state);
    }

    @Test
    public void leavingWhileRecordingReleasesTheRecorderAndStopsTheTimer() throws Exception {
        click(R.id.btnStart);
        // The recorder is kept so its shadow can be checked after the activity is destroyed.
        MediaRecorder recorder = (MediaRecorder) field("recorder");
        activity.onBackPressed();
        // After a back press and the rest of the lifecycle, the recorder must be released and the
        // timer must no longer be running.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertFalse(timer().hasStarted());
    }
}
