package com.elnolin.forwatch.utils;

import android.media.MediaPlayer;

public class MediaUtil {

    // length of a recorded clip in whole seconds (rounded); 0 when it cannot be read
    public static int getMediaRecordTime(String path) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            return (player.getDuration() + 500) / 1000;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            player.release();
        }
    }
}
