/*
 * Plays audio for bound clients that send commands through a Messenger. IncomingHandler turns each
 * message code into a call to play, seekBy or close, or into a change to the client list. play
 * replaces any current MediaPlayer with a new one for AUDIO[track]. setState records the playing
 * and paused flags and schedules tick, which sends an update every second while playing. The flags
 * are static, so other code can read them through the getters without binding. close releases the
 * player and resets the flags; it runs on stop, on completion and on destroy.
 */
package com.jalvaro.tafseerequran7_3;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Plays the ayat of AyatList, one raw file each in the same order, and sends the clients that
 * registered with code 1 what plays, its duration and its position (code 13).
 */
public class QService extends Service {

	// Forward and rewind move the position by this many milliseconds.
	static final int STEP = 5000;
	/**
	 * The track number indexes both this array and ayatList in sendUpdate, so a track outside 0..2
	 * makes AUDIO[track] throw.
	 */
	static final int[] AUDIO = { R.raw.ayat1, R.raw.ayat2, R.raw.ayat3 };

	/**
	 * Only setState changes playing and paused; only onCreate and onDestroy change running.
	 */
	private static boolean running, playing, paused;

	/**
	 * An ArrayList allows duplicates, so a messenger registered twice gets two copies of each
	 * update, and one unregister removes only one copy.
	 */
	ArrayList<Messenger> mClients = new ArrayList<>();
	final IncomingHandler mHandler = new IncomingHandler();
	final Messenger mMessenger = new Messenger(mHandler);
	MediaPlayer mPlayer;
	/**
	 * Starts at 0, so Play (code 3) sent before any track is chosen plays the first track.
	 */
	int mTrack;
	String[] ayatList;

	public static boolean isRunning() {
		return running;
	}

	public static boolean isPlaying() {
		return playing;
	}

	public static boolean isPaused() {
		return paused;
	}

	@SuppressLint("HandlerLeak")
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// register a client
				mClients.add(msg.replyTo);
				break;
			case 2:// unregister a client
				mClients.remove(msg.replyTo);
				break;
			case 12:// play the chosen track
				play(msg.arg1);
				break;
			case 3:// play
				// Resuming keeps the paused position; any other state, including after stop when
				// mPlayer is null, restarts mTrack from the beginning.
				if (paused) {
					mPlayer.start();
					setState(true, false);
					sendUpdate();
				} else
					play(mTrack);
				break;
			case 4:// pause
				// Ignored when nothing plays, so paused is never set without a live player.
				if (playing) {
					mPlayer.pause();
					setState(false, true);
				}
				break;
			case 5:// forward
				seekBy(STEP);
				break;
			case 6:// rewind
				seekBy(-STEP);
				break;
			case 7:// stop
			case 8:// close the player
				close();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	// Sends the position every second while a track plays.
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// The tick stops itself once playing is false, and setState also cancels it.
			if (playing) {
				sendUpdate();
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		ayatList = getResources().getStringArray(R.array.AyatList);
		running = true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public void onDestroy() {
		close();
		running = false;
		super.onDestroy();
	}

	private void setState(boolean isPlaying, boolean isPaused) {
		playing = isPlaying;
		paused = isPaused;
		// Removing before posting keeps at most one tick pending, so repeated setState calls do
		// not multiply the updates.
		mHandler.removeCallbacks(tick);
		if (playing)
			mHandler.postDelayed(tick, 1000);
	}

	private void play(int track) {
		// Releases the previous player first, so only one track plays at a time.
		close();
		mTrack = track;
		mPlayer = MediaPlayer.create(this, AUDIO[track]);
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				close();
			}
		});
		// seekTo is asynchronous, so the update is sent only when the seek has finished and
		// clients see the new position.
		mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				sendUpdate();
			}
		});
		mPlayer.start();
		setState(true, false);
		// Sent at once, so clients get the title and duration without waiting a second for the
		// first tick.
		sendUpdate();
	}

	private void seekBy(int step) {
		if (mPlayer != null) {
			// For example, rewinding at 3000 ms gives -2000, which is clamped to 0, and forwarding
			// at 63000 ms of a 65000 ms track gives 68000, which is clamped to 65000.
			int position = mPlayer.getCurrentPosition() + step;
			mPlayer.seekTo(Math.max(0, Math.min(position, mPlayer.getDuration())));
		}
	}

	private void close() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		// Runs even when there is no player, so the flags are cleared and the tick is cancelled in
		// every case.
		setState(false, false);
	}

	private void sendUpdate() {
		// A single Bundle is shared by every message; all three values are sent as strings.
		Bundle b = new Bundle();
		b.putString("str1", ayatList[mTrack]);
		b.putString("str2", String.valueOf(mPlayer.getDuration()));
		b.putString("str3", String.valueOf(mPlayer.getCurrentPosition()));
		// Walks the list backwards so that removing a dead client at i does not skip the one after
		// it.
		for (int i = mClients.size() - 1; i >= 0; i--) {
			Message msg = Message.obtain(null, 13);
			msg.setData(b);
			try {
				mClients.get(i).send(msg);
			} catch (RemoteException e) {
				// the client is gone
				mClients.remove(i);
			}
		}
	}
}
