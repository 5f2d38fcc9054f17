package com.welsavel.CFA;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.IOException;

/**
 * Plays a Take 15 video: the extra "videourl" is a stream url when the extra "media" is 5 and a
 * file path when it is 6. The buffering container shows until the video is prepared.
 */
public class VideoActivity extends Activity implements SurfaceHolder.Callback {
	private MediaPlayer mediaPlayer;
	private RelativeLayout bufferContainerRL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoactivity);

		bufferContainerRL = (RelativeLayout) findViewById(R.id.RLBufferProgressContainer);
		SurfaceView surface = (SurfaceView) findViewById(R.id.surface);
		surface.getHolder().addCallback(this);

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				bufferContainerRL.setVisibility(View.GONE);
				mp.start();
			}
		});
		try {
			// A url and a file path are both data sources, so media 5 and 6 open the same way
			mediaPlayer.setDataSource(getIntent().getStringExtra("videourl"));
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			finish();
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mediaPlayer.setDisplay(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mediaPlayer.release();
	}
}
