/*
 * Records 8 kHz mono 16-bit PCM from the microphone on a background thread and passes each
 * complete read to PoloMeeting.sendAudio. Reads land in polomeeting.compressedVoice, a buffer
 * shared with that PoloMeeting instance. startPhone must run before stopPhone. stopPhone clears
 * the flag, waits for the capture thread to exit, and only then stops and releases the recorder.
 */
package com.video.polomeeting;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

class AudioBase implements Runnable {
	
    private static final int Sample_Rate = 8000;
    private static final int Channel_In_Configuration = AudioFormat.CHANNEL_IN_MONO;
    private static final int AudioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    
    private AudioRecord phoneMIC;
    private int recBufferSize;
    private Thread outThread;
    /**
     * Written on the caller's thread and read by the capture loop, hence volatile; it stays true
     * until startPhone runs.
     */
    private volatile boolean stoped = true;
    private PoloMeeting polomeeting;
	
    public void startPhone(PoloMeeting _polomeeting) throws Exception {
    	polomeeting = _polomeeting;
    	initAudioHardware();
    	stoped = false;
    	
		outThread = new Thread(new Runnable() {
			
			public void run() {
				try {
					startPhoneMIC();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		outThread.start();
    }
    
    @SuppressWarnings("deprecation")
	private void initAudioHardware() throws Exception {

		recBufferSize=960;
		// The recorder buffer is five times the per-read size, 4800 bytes, which is 300 ms at
		// 16000 bytes per second.
		phoneMIC = new AudioRecord( MediaRecorder.AudioSource.MIC, 
				Sample_Rate, Channel_In_Configuration, AudioEncoding,
				recBufferSize*5);   
	}
    public void run() {
    }

    private void startPhoneMIC() throws Exception {

        phoneMIC.startRecording();
		while(!Thread.interrupted() && !stoped) {
			int size = phoneMIC.read(polomeeting.compressedVoice, 0,recBufferSize);
			// Short reads and negative error codes are dropped, so only full reads are sent.
			if (size == recBufferSize){
				polomeeting.sendAudio(polomeeting.compressedVoice);
			}
		} 
	}

	public void stopPhone() throws Exception {
		stoped = true;
		// Polls every 100 ms until the loop sees the flag, so the recorder is released only after
		// read can no longer touch it.
		while(outThread.isAlive()){
			Thread.sleep(100);
		}
		phoneMIC.stop();        
		phoneMIC.release();
	}
}
