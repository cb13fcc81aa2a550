/*
 * Plays 8 kHz mono 16-bit PCM mixed by PoloMeeting on its own thread. init must run before start,
 * because run uses the track and the running flag that init sets. Each loop pass is paced to 60 ms
 * and copies the mix into mAudioBuffer before writing 960 elements to the track. free only clears
 * the flag, and the thread then stops, releases and drops the track itself.
 */
package com.video.polomeeting;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

class PCMAudioTrack extends Thread {
	AudioTrack m_out_trk;
	protected volatile boolean m_keep_running;
	PoloMeeting polomeeting;
	
	long previousTime;
	boolean firstTime = true;
	/**
	 * Milliseconds ahead of schedule: a positive value is slept off, and a negative value means
	 * playback is lagging.
	 */
	int error = 0;

	

	// Paces playback to frame_time ms per frame; returns true when the frame should be skipped.
	boolean Delay(int frame_time) throws InterruptedException {

		boolean ret = true;
		long currentTime = 0;
		long delay = 0;
		if(firstTime) {
			firstTime = false;
			previousTime = System.currentTimeMillis();
		} 
		else {
			// For example, frame_time 60 with 50 ms elapsed leaves error at 10, so the thread
			// sleeps 10 ms. The next call's elapsed time then includes that sleep. At error of -60
			// or below the frame is skipped, which lets a lagging loop catch up.
			error += frame_time;
			currentTime = System.currentTimeMillis();
			delay = currentTime - previousTime;
			error = (int) (error - delay);
			previousTime = currentTime;
			if(error > 0){
				Thread.sleep(error);
			}
			if(error > -frame_time)
				ret = false;
		}
		return ret;
	}

	public void run() {

		while(m_keep_running){
			try {
				// The first call only primes the clock and returns true, so output begins on the
				// second pass.
				if(Delay(60) == false){
					polomeeting.getAudioMixBuffer();
					m_out_trk.write(polomeeting.mAudioBuffer, 0, 960);
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		m_out_trk.stop();
		m_out_trk.release();
		m_out_trk = null;
		Log.d("Audio","close audio play thread");  
	}

	public void init(PoloMeeting _polomeeting){ 
		polomeeting = _polomeeting;

		// play setting
		int m_out_buf_size = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		m_out_trk = new AudioTrack(AudioManager.STREAM_MUSIC,
				8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				m_out_buf_size,
				AudioTrack.MODE_STREAM);

		m_keep_running = true;
		m_out_trk.play();

	}
	public void free(){
		// Only ends the loop. The track is stopped and released in run after the current iteration.
		m_keep_running = false;
	}
}
