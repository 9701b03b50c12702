/*
 * Records up to AUDIO_LENGTH seconds of microphone audio into a fixed file under external storage
 * and returns that file's path to the calling activity. The start button runs startRecording,
 * which builds a new MediaRecorder, starts the countdown timer, then prepares and starts the
 * recorder, retrying once with 3GP output if start fails. The timer ticks once a second to advance
 * the progress bar and status text, and its finish, the stop, cancel and error paths, and
 * onDestroy all end in stopRecording. The shared state field carries READY, RECORDING or ERROR
 * from startRecording into stopRecording, which uses it to decide whether recorder.stop() may be
 * called.
 */
package com.welnerel.iwatch.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

public class AudioRecordingActivity extends Activity {
	/**
	 * Seconds of recording; it sets the timer length (300 × 1000 = 300000 ms), the progress bar
	 * maximum and the recorder's max duration, so the three stay in step.
	 */
	public static final int AUDIO_LENGTH = 300;

	private static final String AUDIO_RECORDER_FOLDER = "AudioRecorder";

	private MediaRecorder recorder = null;
	/**
	 * Default extension; getFilename overwrites it and the new value persists for later calls.
	 */
	private String file_exts = "3gp";
	
	private CountDownTimer ctdown;
	ProgressBar progress;
	public enum State {
		INITIALIZING, READY, RECORDING, ERROR, STOPPED
	};

	public State state;
	/**
	 * Seconds elapsed, raised once per timer tick and reset to 0 at each start.
	 */
	Integer ctn = 0;
	private String audio_file;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voice_record);

		// Ticks every 1000 ms over 300000 ms, about 300 ticks, which matches progress max 300.
		ctdown = new CountDownTimer(AUDIO_LENGTH*1000, 1000) { 

		     public void onTick(long millisUntilFinished) {
		    	 // progress is assigned in startRecording before ctdown.start(), so it is set by
		    	 // the first tick.
		    	 progress.setProgress(++ctn);
		 		TextView txtStatus = (TextView) findViewById(R.id.recText);
		 		String ctext = Integer.toString(ctn);
		 		// Example: ctn 75 gives 75/60 = 1 and 75%60 = 15, so "01:15"; ctn 60 is not above
		 		// 60 and still shows "60s".
		 		if (ctn > 60) {
		 			int minutes = ctn / 60;
		 			int seconds = ctn % 60;

		 			ctext = String.format("%02d:%02d", minutes, seconds); 
		 		} else {
		 			ctext = ctext + "s";
		 		}
		 		txtStatus.setText(getResources().getString(R.string.recText)+ctext);
		     }

		     public void onFinish() {
		    	 stopRecording(1);
		     }
		  }; 
		setButtonHandlers();
		// Start enabled, stop disabled until a recording begins.
		enableButtons(false);
		state = State.READY;
	}

	@Override
	protected void onDestroy() {
		// Cancels the timer even when nothing was recorded; the null check in stopRecording skips
		// the recorder then.
		stopRecording(1);
		super.onDestroy();
	}

	private void setButtonHandlers() {
		findViewById(R.id.btnStart).setOnClickListener(btnClick);
		findViewById(R.id.btnStop).setOnClickListener(btnClick);
		findViewById(R.id.btnCancel).setOnClickListener(btnClick);
		findViewById(R.id.btnSetRecord).setOnClickListener(btnClick);
	}

	private void enableButton(int id, boolean isEnable) {
		findViewById(id).setEnabled(isEnable);
	}


	/**
	 * Touches only start and stop; set-record is handled by stopRecording.
	 */
	private void enableButtons(boolean isRecording) {
		enableButton(R.id.btnStart, !isRecording);
		enableButton(R.id.btnStop, isRecording);
	}

	/**
	 * Returns "" and leaves this.audio_file unchanged when external storage is not mounted;
	 * otherwise creates the AudioRecorder folder and returns .../AudioRecorder/audio_tip.<ext>, so
	 * each recording overwrites the previous file with that extension. The path stored in
	 * this.audio_file is what the set-record button returns.
	 */
	private String getFilename(String fileExt){
		String audio_file = "";
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){

			String filepath = Environment.getExternalStorageDirectory().getPath();
			File file = new File(filepath, AUDIO_RECORDER_FOLDER);
			if (fileExt != "") {
				file_exts = fileExt;
			} 
			if(!file.exists()){
				file.mkdirs();
			}
			this.audio_file = file.getAbsolutePath() + "/" + "audio_tip." + file_exts;
			audio_file = this.audio_file;
		}
		return audio_file;
	}
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void startRecording() {
		
		// A fresh recorder per start; stopRecording releases and clears it.
		recorder = new MediaRecorder();

		ctn = 0;
		state = State.READY;
		
		// MediaRecorder needs source, format, encoder and output file set in this order before
		// prepare().
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// GINGERBREAD_MR1 is API 10, so API 10 and up write AMR_NB under a "wav" name and older
		// releases write 3GP.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) { 
			Log.i("Info", "Use SDK>=10");
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(getFilename("wav"));
		} else {
			Log.i("Info", "Use SDK<10");
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(getFilename("3gp"));
		}

		recorder.setMaxDuration(AUDIO_LENGTH * 1000);
		
		try {
			progress = (ProgressBar) findViewById(R.id.recProgress);
			progress.setMax(AUDIO_LENGTH);
			progress.setProgress(0);
			
			// The timer starts before prepare(); on failure stopRecording(0) cancels it.
			ctdown.start();

			findViewById(R.id.recLayout).setVisibility(View.VISIBLE);
			recorder.prepare();
		} catch(IllegalStateException e) {
			Log.e("Error", "IllegalStateException prepare()");
			state = State.ERROR;
			e.printStackTrace();
		} catch(IOException e) {
			Log.e("Error", "IOException prepare()");
			state = State.ERROR;
			e.printStackTrace();
		}
		
		// state is READY here unless prepare failed.
		if (state != State.ERROR) {
			Log.i("Info", "Start audio recording");
			try {
				recorder.start();  
			} catch (Exception e) {
				// reset() returns the recorder to its initial state so it can be configured again
				// for 3GP. Prepare errors in this retry are only printed, so a failed prepare
				// shows up as a failed second start and leaves state at ERROR.
				state = State.ERROR;
				
				// Retry with 3GP output
				recorder.reset();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setOutputFile(getFilename("3gp"));
				recorder.setMaxDuration(AUDIO_LENGTH * 1000);
				try {
					recorder.prepare();
				} catch (IllegalStateException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				try {
					recorder.start();
					state = State.RECORDING;
				} catch (Exception e1) {
					state = State.ERROR;
				}
			}
		}

		// On failure the buttons revert and stopRecording(0) shows the error text and disables
		// set-record; the recorder is released without stop() because state is ERROR.
		if (state != State.ERROR) {
			Log.i("Info", "recording audio");
			state = State.RECORDING;
		} else {
			enableButtons(false);
			stopRecording(0);
		}
	}

	/**
	 * Mode 1 means completed: it enables set-record and shows the completed text. Any other mode
	 * shows the error text and disables set-record.
	 */
	private void stopRecording(int mode) {
		ctdown.cancel();
		findViewById(R.id.recLayout).setVisibility(View.GONE);
		if (mode == 1) {
			findViewById(R.id.btnSetRecord).setEnabled(true);
			TextView txtStatus = (TextView) findViewById(R.id.recText);
			txtStatus.setText(R.string.recTextCompleted);
		} else {
			findViewById(R.id.btnSetRecord).setEnabled(false);
			TextView txtStatus = (TextView) findViewById(R.id.recText);
			txtStatus.setText(R.string.recTextError);
		}
		
		// The recorder is stopped only outside the ERROR state; it is released and cleared either way.
		if (recorder != null) {
			if (state != State.ERROR)
				recorder.stop();
			recorder.release();
			
			// Clearing the field lets later calls, such as onDestroy after the stop button, skip
			// the stop and release calls.
			recorder = null;
		}
	}

	/**
	 * A single listener for all four buttons, dispatching on the view id.
	 */
	private View.OnClickListener btnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btnStart) {
				enableButtons(true);
				startRecording();
			} else if (v.getId() == R.id.btnStop) {
				enableButtons(false);
				stopRecording(1);
			} else if (v.getId() == R.id.btnCancel) {
				// Stops in completed mode, then finishes without setting a result.
				enableButtons(false);
				stopRecording(1);
				finish();
			} else if (v.getId() == R.id.btnSetRecord) {
				// Returns the last path from getFilename under the key "audio_file" with
				// RESULT_OK.
				Bundle conData = new Bundle();
				Log.i("Info", "Send audio"+audio_file);
				conData.putString("audio_file", audio_file);
				final Intent intent = new Intent(); 
				intent.putExtras(conData); 
				setResult(Activity.RESULT_OK, intent); 
			    finish();
			}

		}
	};
}
