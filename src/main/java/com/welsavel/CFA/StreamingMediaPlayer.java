/*
 * Runs one MediaPlayer at a time and mirrors its state on the controls that registerUI bound last.
 * play creates the player, marks the playback as playing and prepares it asynchronously;
 * onPrepared starts the sound and takes the real length, while progressUpdater refreshes the
 * controls every second until isPlaying turns false. interrupt and stopAll both release the
 * player, and only stopAll broadcasts STOP.
 */
package com.welsavel.CFA;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * Plays one Take 15 audio, streamed or from a saved file, and drives the media drawer's controls
 * of whichever screen registered them last. A playback counts as playing from its start until it
 * is stopped, paused or not.
 */
public class StreamingMediaPlayer {
	private final Context context;
	private MediaPlayer mediaPlayer;
	/**
	 * isPlaying spans the whole playback from play to interrupt, including buffering and pause;
	 * isPrepared holds only from onPrepared to interrupt and guards each call into mediaPlayer
	 * from the controls.
	 */
	private boolean isPlaying = false;
	private boolean isPrepared = false;
	/**
	 * Seconds; also the seek bar's maximum, whose progress is in seconds too.
	 */
	private int lengthInSeconds;

	private ImageButton playButton;
	private SeekBar seekBar;
	private TextView bufferingText;
	private TextView leftTime;
	private TextView rightTime;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Reposts itself one second later while isPlaying holds, so it ends by itself after interrupt,
	 * which also removes a pending post.
	 */
	private final Runnable progressUpdater = new Runnable() {
		public void run() {
			updateProgress();
			if (isPlaying) {
				handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Only context, playButton and seekBar are kept; the text views stay null until registerUI, so
	 * updateProgress skips the time labels until then.
	 */
	public StreamingMediaPlayer(Context context, TextView textStreamed, ImageButton playButton, Button streamButton,
			SeekBar progressBar) {
		this.context = context;
		this.playButton = playButton;
		this.seekBar = progressBar;
	}

	public void registerUI(ImageButton play, ImageButton startFromBeginning, ImageButton stop, SeekBar seekBar,
			TextView bufferingText, TextView leftTime, TextView rightTime) {
		this.playButton = play;
		this.seekBar = seekBar;
		this.bufferingText = bufferingText;
		this.leftTime = leftTime;
		this.rightTime = rightTime;

		play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!isPrepared) {
					return;
				}
				// Toggles pause and play; before onPrepared a tap does nothing.
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				} else {
					mediaPlayer.start();
				}
				updateProgress();
			}
		});
		startFromBeginning.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isPrepared) {
					mediaPlayer.seekTo(0);
					updateProgress();
				}
			}
		});
		stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopAll();
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// fromUser excludes the setProgress calls made by updateProgress, which would
				// otherwise seek on every tick; progress is in seconds, e.g. 90 seeks to 90000 ms.
				if (fromUser && isPrepared) {
					mediaPlayer.seekTo(progress * 1000);
					updateProgress();
				}
			}

			public void onStartTrackingTouch(SeekBar bar) {
			}

			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		updateProgress();
	}

	/**
	 * Streams the audio at mediaUrl. The length in seconds is shown until the stream reports its
	 * own.
	 */
	public void startStreaming(String mediaUrl, long mediaLengthInKb, int mediaLengthInSeconds) throws IOException {
		play(mediaUrl, mediaLengthInSeconds);
	}

	/**
	 * Plays a saved file; path is relative to external storage, e.g. "/cfa/talk.mp3".
	 */
	public void playFromFile(String path, int mediaLengthInSeconds) throws IOException {
		play(Environment.getExternalStorageDirectory() + path, mediaLengthInSeconds);
	}

	private void play(String dataSource, int mediaLengthInSeconds) throws IOException {
		lengthInSeconds = mediaLengthInSeconds;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setDataSource(dataSource);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				isPrepared = true;
				// getDuration is in milliseconds, e.g. 932000 becomes 932 seconds; a stream that
				// reports no positive duration keeps the caller's length.
				if (mp.getDuration() > 0) {
					lengthInSeconds = mp.getDuration() / 1000;
				}
				mp.start();
				updateProgress();
			}
		});
		// Set before prepareAsync so that progressUpdater, posted next, keeps running through
		// buffering and shows the buffering text meanwhile.
		isPlaying = true;
		mediaPlayer.prepareAsync();
		handler.post(progressUpdater);
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	/**
	 * Ends this playback without a STOP broadcast, for a new playback that replaces it.
	 */
	public void interrupt() {
		isPlaying = false;
		isPrepared = false;
		handler.removeCallbacks(progressUpdater);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Ends this playback and broadcasts STOP, which stops AudioService and hides the drawers.
	 */
	public void stopAll() {
		// stop is called only on a prepared player; one still buffering goes straight to release
		// in interrupt.
		if (mediaPlayer != null && isPrepared) {
			mediaPlayer.stop();
		}
		interrupt();
		context.sendBroadcast(new Intent("com.welsavel.CFA.STOP"));
	}

	private void updateProgress() {
		if (playButton == null) {
			return;
		}
		boolean sounding = isPrepared && mediaPlayer.isPlaying();
		// Shows pause while sound plays and also while buffering, when a tap does nothing and
		// playback starts by itself.
		playButton.setImageResource(sounding || !isPrepared ? R.drawable.sliding_drawer_ic_pause : R.drawable.sliding_drawer_ic_play);
		int position = isPrepared ? mediaPlayer.getCurrentPosition() / 1000 : 0;
		seekBar.setMax(lengthInSeconds);
		seekBar.setProgress(position);
		if (bufferingText != null) {
			bufferingText.setVisibility(isPrepared || !isPlaying ? View.GONE : View.VISIBLE);
			leftTime.setText(formatTime(position));
			// Remaining time, clamped at zero once the position passes the length, e.g. length 932
			// and position 100 shows -13:52.
			rightTime.setText("-" + formatTime(Math.max(lengthInSeconds - position, 0)));
		}
	}

	private static String formatTime(int seconds) {
		// Minutes are not wrapped into hours, e.g. 3725 seconds gives 62:05.
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
