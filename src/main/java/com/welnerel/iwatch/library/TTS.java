/*
 * Wraps the platform TextToSpeech engine to read messages in English at 0.8 speed on the ring
 * stream, optionally telling a listener when an utterance finishes. The engine initialises
 * asynchronously through InitListener, which sets the completion callback, rate and language, or
 * shows a toast on failure. SPEECH speaks after a fixed delay on a background thread, STOP cancels
 * that pending thread and shuts the engine down, and WAIT blocks until speaking ends.
 */
package com.welnerel.iwatch.library;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

public class TTS {
    private Context objContext;
    private TextToSpeech TEXT_TO_SPEECH;
    private TTSFinishListner TTSFinishlistner;
    /**
     * Passed back unchanged to the listener on each completion; -1 when built without a listener.
     */
    private int Tag;
    private long TIME_IN_SECOND;
    private Thread thSPEECH;
    private AudioManager audio;

    private OnInitListener InitListener = new OnInitListener() {

        @Override
        public void onInit(final int status) {
            if (status == TextToSpeech.SUCCESS) {
                // Set only after a successful init; the engine calls it only for utterances given
                // an utterance id, which SPEAK always supplies.
                TEXT_TO_SPEECH.setOnUtteranceCompletedListener(new OnUtteranceCompletedListener() {

                    @Override
                    public void onUtteranceCompleted(String utteranceId) {
                        Log.d("TAG", "Result :: " + utteranceId);
                        System.out.println("==================TTS FINISH======================= TAG :: " + Tag);
                        if (TTSFinishlistner != null) {
                            TTSFinishlistner.OnTTSCompleted(Tag);
                        }
                    }

                });

                TEXT_TO_SPEECH.setSpeechRate(0.80f);
                int result = TEXT_TO_SPEECH.setLanguage(Locale.ENGLISH);
                // A missing or unsupported English voice only shows a toast; no further action is
                // taken.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Toast.makeText(objContext, "LANGUAGE NOT AVAILABLE", Toast.LENGTH_LONG).show();
                }
            } else
                Toast.makeText(objContext, "TTS ERROR", Toast.LENGTH_LONG).show();
        }
    };

    public TTS(Context Mycontext) {
        objContext = Mycontext;
        TEXT_TO_SPEECH = new TextToSpeech(objContext, InitListener);
        TIME_IN_SECOND = 0;
        TTSFinishlistner = null;
        Tag = -1;
        audio = (AudioManager) objContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public TTS(Context Mycontext, TTSFinishListner listner, int tag) {
        objContext = Mycontext;
        TEXT_TO_SPEECH = new TextToSpeech(objContext, InitListener);
        TIME_IN_SECOND = 0;
        TTSFinishlistner = listner;
        Tag = tag;
        audio = (AudioManager) objContext.getSystemService(Context.AUDIO_SERVICE);
        Log.d("TAG", "TTS initialize :: ");
    }

    public void SPEAK(String message) {
        HashMap<String, String> myHashAlarm = new HashMap<String, String>();
        // Speaking on the ring stream ties speech to the ring volume; the printouts log that
        // volume and its share of the maximum, for example 5 of 7 gives about 0.714.
        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_RING));
        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "TTS");
        System.out.println("===============STREAM_RING============== " + audio.getStreamVolume(AudioManager.STREAM_RING));
        System.out.println("====================OK========= " + String.valueOf((float)audio.getStreamVolume(AudioManager.STREAM_RING)/audio.getStreamMaxVolume(AudioManager.STREAM_RING)));
        // QUEUE_FLUSH drops anything still queued or speaking before this message starts.
        TEXT_TO_SPEECH.speak(message, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
    }

    /**
     * Sleeps 17.5 seconds on a new thread before speaking, so STOP within that window cancels the
     * speech entirely; each call replaces thSPEECH, leaving only the latest thread reachable by
     * STOP.
     */
    public void SPEECH(final String message) {
        thSPEECH = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(17500);
                            SPEAK(message);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );

        thSPEECH.start();
    }

    /**
     * Interrupting the sleeping thread makes it skip SPEAK; shutdown then releases the engine, so
     * this object cannot speak again and a new TTS must be built.
     */
    public void STOP() {
        if (thSPEECH != null && thSPEECH.isAlive()) {
            try {
                thSPEECH.interrupt();
                thSPEECH = null;
            } catch (Exception e) {
            }
        }
        if (TEXT_TO_SPEECH != null) {
            TEXT_TO_SPEECH.stop();
            TEXT_TO_SPEECH.shutdown();
        }
    }

    public boolean IS_SPEEK() {
        return TEXT_TO_SPEECH.isSpeaking();
    }

    /**
     * Blocks the calling thread, checking once a second, and always returns true; an interrupt is
     * only printed and the wait goes on.
     */
    public boolean WAIT() {
        while (TEXT_TO_SPEECH.isSpeaking()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return true;
    }


    public interface TTSFinishListner {
        void OnTTSCompleted(int tag);
    }


}
