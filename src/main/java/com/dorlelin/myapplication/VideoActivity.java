/*
 * Plays the video path or URL from the launching intent in a VideoView with standard media
 * controls. When the intent flags the video as an ad, it first posts a back2app event on the
 * default EventBus.
 */
package com.dorlelin.myapplication;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorlelin.myapplication.event.Labeled;

import org.greenrobot.eventbus.EventBus;

public class VideoActivity extends AppCompatActivity  {
    VideoView videoView;
    private static String videoSource  ;
    MediaController mediaController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overwritten on each creation. A missing extra leaves it null, and then nothing is set up
        // or played.
        videoSource = getIntent().getStringExtra("com.dorlelin.aciton.play.video.source");

        setContentView(R.layout.activity_video);

        videoView = findViewById(R.id.video_view);
        mediaController = new MediaController(this);
        if (videoSource != null) {
            // 广告视频：发送 back2app 事件
            boolean isAd = getIntent().getBooleanExtra("com.dorlelin.aciton.play.video.ad", false);
            if (isAd) {
                EventBus.getDefault().post(new Labeled("back2app"));
            }
            videoView.setVideoPath(videoSource);
            videoView.setMediaController(mediaController);
            // Playback starts from the beginning, after the view takes focus for the controller.
            videoView.seekTo(0);
            videoView.requestFocus();
            videoView.start();
        }
    }
}
