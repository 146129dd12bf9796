/*
 * Screen that drives a separately running QService player through Android Messenger IPC and shows
 * its progress. onCreate wires the views and list adapter, starts the service if it is not
 * running, then binds; once connected, the activity registers its own Messenger so the service can
 * push status messages handled by IncomingHandler. Buttons and list taps each send one
 * integer-coded message to the service and toggle Play/Pause so only one is enabled. Sends from UI
 * events are guarded by mIsBound and a non-null mService, because binding completes
 * asynchronously.
 */
package com.jalvaro.tafseerequran7_3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class mActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	TextView tvStartTime, tvEndTime, tvNowPlaying;
	LinearLayout llForward, llPause, llRewind, llStop, llPlay;
	ImageView ivShare;
	SeekBar seekbar;
	ListView lvAyatList;

	/**
	 * Null until onServiceConnected runs and again after a disconnect, so callers must check it
	 * before sending.
	 */
	Messenger mService = null;
	/**
	 * Set as soon as binding is requested, before the connection arrives, so true does not mean
	 * mService is ready.
	 */
	boolean mIsBound;

	/**
	 * Reply channel passed as replyTo in each outgoing message; service status arrives here on the
	 * main thread.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	@SuppressLint("HandlerLeak")
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The Bundle carries the label in str1, position in str3 and duration in str2 as
			// numeric millisecond strings; a missing key or parse failure stops the update at that
			// step and is swallowed.
			case 13:// now playing / position / duration update

				try {
					SetAyat(msg.getData().getString("str1"));
					SetStartTime(msg.getData().getString("str3"));
					SetEndTime(msg.getData().getString("str2"));
					
				}catch (Exception e) {
				}
				break;
			case 12:
				break;
				
			default:
				super.handleMessage(msg);
			}
		}

		private void SetEndTime(String string) {
			// Fraction of a millisecond is dropped by the cast.
			double dur=Double.parseDouble(string);
			// Shows minutes and leftover seconds: 125000 ms gives toMinutes 2 and toSeconds 125
			// minus 120 = 5, printed as "2 : 05 ".
			tvEndTime.setText(String.format("%d : %02d ",

					TimeUnit.MILLISECONDS.toMinutes((long) dur),
					TimeUnit.MILLISECONDS.toSeconds((long) dur)
							- TimeUnit.MINUTES
									.toSeconds(TimeUnit.MILLISECONDS
											.toMinutes((long) dur))));
			// Seek bar range is the duration in milliseconds, so the position set in SetStartTime
			// maps onto it directly.
			seekbar.setMax((int) dur);
		
		}

		private void SetStartTime(String string) {
			double position=Double.parseDouble(string);
			tvStartTime.setText(String.format("%d : %02d ",

					TimeUnit.MILLISECONDS.toMinutes((long) position),
					TimeUnit.MILLISECONDS.toSeconds((long) position)
							- TimeUnit.MINUTES
									.toSeconds(TimeUnit.MILLISECONDS
											.toMinutes((long) position))));
			seekbar.setProgress((int) position);
		
		}

		private void SetAyat(String string) {
			tvNowPlaying.setText(string);
			
	}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			try {
				// register this client with the service
				Message msg = Message.obtain(null, 1);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only called on unexpected loss; mIsBound stays true, so a later doUnbindService
			// still calls unbindService.
			mService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		init();
		// A running service keeps its playback state, so Play or Pause is disabled from QService's
		// static flags; on a fresh start both stay enabled.
		if (!QService.isRunning()) {

			ConnectToService();

		} else {

			doBindService();
			if (QService.isPlaying())
				llPlay.setEnabled(false);
			else
				llPause.setEnabled(false);

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flgOptionSelected = true;
		if (item.getItemId() == R.id.action_about) {
			Intent intentAbout = new Intent(
					"com.jalvaro.tafseerequran7_3.ABOUT");
			startActivity(intentAbout);
		} else
			flgOptionSelected = super.onOptionsItemSelected(item);
		return flgOptionSelected;
	}

	/**
	 * Starting before binding keeps the service alive after this activity unbinds, unlike a
	 * bind-only service created with BIND_AUTO_CREATE.
	 */
	private void ConnectToService() {
		startService(new Intent(this, QService.class));
		doBindService();

	}

	private void init() {
		tvStartTime = findViewById(R.id.textViewStartTime);
		tvEndTime = findViewById(R.id.textViewEndTime);
		tvNowPlaying = findViewById(R.id.textViewNowPlaying);
		ivShare = findViewById(R.id.imageViewShare);
		seekbar = findViewById(R.id.seekBarMain);
		llRewind = findViewById(R.id.llRevind);
		llStop = findViewById(R.id.llStop);
		llPause = findViewById(R.id.llPause);
		llPlay = findViewById(R.id.llPlay);
		llForward = findViewById(R.id.llForward);
		lvAyatList = findViewById(R.id.listViewAyat);
		lvAyatList.setAdapter(new Adapter(this));

		llStop.setOnClickListener(this);
		llRewind.setOnClickListener(this);
		llPause.setOnClickListener(this);
		llPlay.setOnClickListener(this);
		llForward.setOnClickListener(this);
		lvAyatList.setOnItemClickListener(this);
		ivShare.setOnClickListener(this);
	}

	void doBindService() {
		bindService(new Intent(this, QService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	/**
	 * The unregister message must go out before unbindService while the Messenger is still usable;
	 * does nothing if never bound.
	 */
	void doUnbindService() {
		if (mIsBound) {

			if (mService != null) {
				try {
					// unregister this client from the service
					Message msg = Message.obtain(null, 2);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}

			unbindService(mConnection);
			mIsBound = false;

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Code 8 is sent only if still bound; after the Stop button path mIsBound is already
			// false, so this and the unbind are skipped.
			if (mIsBound && mService != null) {
				try {
					// close the player
					Message msg = Message.obtain(null, 8);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}
			doUnbindService();
		} catch (Throwable t) {
			// Throwable is caught so a failed unbind during teardown is logged instead of
			// crashing.
			Log.e("MainActivity", "Failed to unbind from the service", t);
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.llRevind:// Rewind button

			if (mIsBound && mService != null) {
				try {
					Message msg = Message.obtain(null, 6);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}
			break;

		case R.id.llStop:// Stop button
			if (mIsBound && mService != null) {
				try {
					Message msg = Message.obtain(null, 7);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}
			// Order matters: message 7, then unbind, stopService and finish; clearing mIsBound
			// here keeps onDestroy from unbinding twice.
			doUnbindService();
			stopService(new Intent(this, QService.class));
			finish();
			break;

		case R.id.llPause:// pause button.
			if (mIsBound) {
				if (mService != null) {
					try {
						Message msg = Message.obtain(null, 4);
						msg.replyTo = mMessenger;
						mService.send(msg);
					} catch (RemoteException e) {
					}
				}
				// The buttons toggle on mIsBound alone, even if the connection has not arrived and
				// no message was sent.
				llPause.setEnabled(false);
				try {
					llPlay.setEnabled(true);
				} catch (Exception e) {
				}
			}
			break;

		case R.id.llPlay:// play button
			if (mIsBound) {
				if (mService != null) {
					try {
						Message msg = Message.obtain(null, 3);
						msg.replyTo = mMessenger;
						mService.send(msg);
					} catch (RemoteException e) {
					}
				}
				llPlay.setEnabled(false);
				try {
					llPause.setEnabled(true);
				} catch (Exception e) {
				}
			}
			break;

		case R.id.llForward:// forward button
			if (mIsBound && mService != null) {
				try {
					Message msg = Message.obtain(null, 5);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}
			break;

		case R.id.imageViewShare: // share button

			// Plain-text share offered through the system chooser.
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			String shareBody = "\nTafseere Quran 7_3 (Manzil 3 Part 3) link:\n\nAndroid Application\nhttps://apps.example/app-one \n\nTafseere Quran Urdu link:\n\nAndroid Application\nhttps://apps.example/app-two \n\nFacebooke page \nhttps://social.example/page \n\nThanks and regards";
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"Tafseere Quran in Urdu by Dr. Israr Ahmed\n");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
			startActivity(Intent.createChooser(sharingIntent, "Share via"));
			break;
		}
	}

	/**
	 * One list row: a drawable resource id plus its label text.
	 */
	class Singlerow {
		int images;
		String AyatName;

		Singlerow(int img, String name) {
			images = img;
			AyatName = name;

		}
	}

	class Adapter extends BaseAdapter {
		Context context;
		ArrayList<Singlerow> list;

		/**
		 * Builds one row per entry of R.array.AyatList, all with the same play icon, so list
		 * positions match array indices.
		 */
		Adapter(Context c) {
			context = c;
			list = new ArrayList<>();
			String[] ayatList = context.getResources().getStringArray(
					R.array.AyatList);
			int images = R.drawable.ic_media_play;
			for (int i = 0; i < ayatList.length; i++) {
				list.add(new Singlerow(images, ayatList[i]));
			}

		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int index) {
			return list.get(index);
		}

		@Override
		public long getItemId(int index) {
			// The position itself serves as the row id.
			return index;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call; convertView is not reused.
			View row = inflater.inflate(R.layout.singleton, parent, false);
			ImageView image = row.findViewById(R.id.imgPlay);
			TextView tvAyat = row.findViewById(R.id.textViewAyat);

			Singlerow temp = list.get(position);

			image.setImageResource(temp.images);
			tvAyat.setText(temp.AyatName);

			return row;
		}

	}

	/**
	 * Sends the tapped list index in arg1 of code 12; nothing is sent before the connection
	 * exists.
	 */
	private void sendTrackInfo(int position) {
		if (mIsBound && mService != null) {
			try {
				// tell the service which track in the list to play
				Message msg = Message.obtain(null, 12, position, 0);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
			}
			// If the service's static flag reports paused right after sending, the buttons switch
			// to the playing layout (Pause enabled, Play disabled).
			if (QService.isPaused()) {
				llPause.setEnabled(true);
				llPlay.setEnabled(false);
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A list tap selects the track at that position.
		sendTrackInfo(position);
	}

}
