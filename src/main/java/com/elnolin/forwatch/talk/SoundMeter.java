/*
 * Records microphone audio to an AMR-NB file and provides a smoothed loudness reading. start(path,
 * name) creates and starts a recorder only when none exists and external storage is mounted. stop
 * releases the recorder and returns the file path, or null if stopping failed. getAmplitudeEMA
 * blends each new amplitude reading into a running average.
 */
package com.elnolin.forwatch.talk;

import android.media.MediaRecorder;
import android.os.Environment;

import com.elnolin.forwatch.utils.PathUtils;

import java.io.IOException;

/**
 * 通过android 声音进行音量来计算分贝
 *
 */
public class SoundMeter {

	private MediaRecorder mRecorder = null;
	private double mEMA = 0.0d;
    private String mFileName;
	/**
	 * The newest reading gets weight 0.6 and the previous average gets 0.4.
	 */
	static private final double EMA_FILTER = 0.6;

	public boolean start(String filePath, String fileName) {
	    boolean bsuc = true;
        if (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            return false;
        }
	    // If a recorder already exists, nothing is created and true is returned.
	    if (mRecorder == null) {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            PathUtils.checkFile(filePath);
            mRecorder.setOutputFile(filePath + "/" + fileName);
            mFileName = filePath + "/" + fileName;
            try {
                mRecorder.prepare();
                mRecorder.start();
                // The average restarts from zero for each new recording.
                mEMA = 0.0;
            } catch (IllegalStateException e) {
                bsuc = false;
                System.out.print(e.getMessage());
            } catch (IOException e) {
                bsuc =  false;
                System.out.print(e.getMessage());
            }
        }
	    return bsuc;
	}

	public String stop() {
        if (mRecorder != null) {
            mRecorder.setOnErrorListener(null);
            mRecorder.setPreviewDisplay(null);
            try {
                mRecorder.stop();
            } catch (IllegalStateException e) {
                mFileName = null;
            } catch (RuntimeException e) {
                mFileName = null;
            } catch (Exception e){
                mFileName = null;
            }
            // The recorder is released even when stop failed; setting it to null lets the next
            // start create a new one.
            mRecorder.release();
            mRecorder = null;
        }
        return mFileName;
	}

	public void pause() {
		if (mRecorder != null) {
            mRecorder.stop();
		}
	}

	public void start() {
		if (mRecorder != null) {
			mRecorder.start();
		}
	}
     
	public double getAmplitude() {
		// MediaRecorder.getMaxAmplitude returns the peak since its previous call. Example: a peak
		// of 5400 gives 2.0.
		if (mRecorder != null)
			return  (mRecorder.getMaxAmplitude()/2700.0);
		else
			return 0;
	}

	public double getAmplitudeEMA() {
		double amp = getAmplitude();
		// Example: with a previous average of 1.0 and a new reading of 2.0, this gives 0.6*2.0 +
		// 0.4*1.0 = 1.6.
		mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
		return mEMA;
	}
}
