/*
 * Robolectric tests that drive mActivity against a real QService instance. setUp makes every media
 * file report the same duration and routes any bind to QService to the controller's binder, so the
 * screen talks to the instance the tests inspect. open builds the screen and creates the service
 * only when the screen started it. click and tapRow idle the main looper after each action, so the
 * messages between screen and service are delivered before the asserts. The tests cover the list,
 * playback and its buttons, seek limits, stop, share, the about menu and rebinding after the
 * screen is rebuilt.
 */
package com.jalvaro.tafseerequran7_3;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class mActivityTest {

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller is used per test; tearDown destroys it, which closes the player and clears
	 * the running flag.
	 */
	ServiceController<QService> service = Robolectric.buildService(QService.class);

	@Before
	public void setUp() {
		// every track lasts 65 s
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
		// onBind(null) returns the service's messenger binder, and the shadow hands it to every
		// connection bound to QService.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, QService.class), service.get().onBind(null));
	}

	@After
	public void tearDown() {
		service.destroy();
	}

	/** Opens the screen; the service is created when the screen starts it, as the system does. */
	ActivityController<mActivity> open() {
		ActivityController<mActivity> screen = Robolectric.buildActivity(mActivity.class).setup();
		// Without create(), onCreate never runs, so ayatList stays unloaded and isRunning stays
		// false.
		if (shadowOf(app).getNextStartedService() != null)
			service.create();
		idle();
		return screen;
	}

	static void idle() {
		// Runs the main-looper tasks that are already due without advancing the clock, so the
		// one-second tick fires only under idleFor.
		shadowOf(getMainLooper()).idle();
	}

	static void click(View button) {
		button.performClick();
		idle();
	}

	static void tapRow(mActivity a, int position) {
		// Passes no row view and uses the position as the id.
		a.lvAyatList.performItemClick(null, position, position);
		idle();
	}

	int position() {
		// Reads the service's player directly, so a track must be loaded first.
		return service.get().mPlayer.getCurrentPosition();
	}

	@Test
	public void opensAppBindsServiceAndListsAyat() {
		mActivity a = open().get();

		assertTrue(QService.isRunning());
		// Exactly one client, the screen, registered during setup.
		assertEquals(1, service.get().mClients.size());
		String[] titles = app.getResources().getStringArray(R.array.AyatList);
		assertEquals(titles.length, a.lvAyatList.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			View row = a.lvAyatList.getAdapter().getView(i, null, a.lvAyatList);
			assertEquals(titles[i], ((TextView) row.findViewById(R.id.textViewAyat)).getText().toString());
			ImageView icon = row.findViewById(R.id.imgPlay);
			assertEquals(R.drawable.ic_media_play, shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void tapRowPlaysItAndShowsTimes() {
		mActivity a = open().get();
		tapRow(a, 1);

		assertTrue(QService.isPlaying());
		assertEquals("Ayat 2", a.tvNowPlaying.getText().toString());
		// A duration of 65000 ms is 1 minute 5 seconds, shown as "1 : 05 ".
		assertEquals("1 : 05 ", a.tvEndTime.getText().toString());
		assertEquals(65000, a.seekbar.getMax());
		// Advancing the clock 3 s fires the tick at 1, 2 and 3 s, and the last update carries a
		// position of 3000.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("0 : 03 ", a.tvStartTime.getText().toString());
		assertEquals(3000, a.seekbar.getProgress());
	}

	@Test
	public void pauseAndPlayToggleButtonsAndPlayback() {
		mActivity a = open().get();
		// nothing chosen yet: Play starts the first track
		click(a.llPlay);
		assertTrue(QService.isPlaying());
		assertEquals("Ayat 1", a.tvNowPlaying.getText().toString());

		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		click(a.llPause);
		// Read after the pause has been delivered, so it is the position that resuming should
		// report.
		int pausedAt = position();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(QService.isPaused());
		assertFalse(QService.isPlaying());
		assertFalse(a.llPause.isEnabled());
		assertTrue(a.llPlay.isEnabled());

		click(a.llPlay);
		assertTrue(QService.isPlaying());
		assertFalse(QService.isPaused());
		// Resuming sends an update at once, and the paused player has not moved despite the 5 s
		// that passed.
		assertEquals(pausedAt, a.seekbar.getProgress());
		assertFalse(a.llPlay.isEnabled());
		assertTrue(a.llPause.isEnabled());

		// a row chosen while paused plays, and the buttons show it
		click(a.llPause);
		// The row sends code 12, whose play call closes the paused player and starts the new
		// track.
		tapRow(a, 2);
		assertTrue(QService.isPlaying());
		assertEquals("Ayat 3", a.tvNowPlaying.getText().toString());
		assertTrue(a.llPause.isEnabled());
		assertFalse(a.llPlay.isEnabled());
	}

	@Test
	public void forwardAndRewindStayWithinTheTrack() {
		mActivity a = open().get();
		// With no player, seekBy does nothing and no update is sent, so the title stays empty.
		click(a.llForward);
		click(a.llRewind);
		assertEquals("", a.tvNowPlaying.getText().toString());

		tapRow(a, 0);
		int before = position();
		click(a.llForward);
		// Starting at position 0, one forward step gives a progress of 5000.
		assertEquals(before + QService.STEP, a.seekbar.getProgress());
		click(a.llRewind);
		// The first rewind goes from 5000 to 0; the second would give -5000 and is clamped to 0.
		click(a.llRewind);
		assertEquals(0, a.seekbar.getProgress());

		// Runs for i from 0 to 13, since 13 × 5000 = 65000 ≤ 65000, which makes 14 clicks; the
		// position is clamped at 65000.
		for (int i = 0; i * QService.STEP <= 65000; i++)
			click(a.llForward);
		assertEquals(65000, a.seekbar.getProgress());
		// the track has ended: nothing plays
		assertFalse(QService.isPlaying());
	}

	@Test
	public void stopEndsPlaybackAndClosesScreen() {
		mActivity a = open().get();
		tapRow(a, 0);
		click(a.llStop);

		assertFalse(QService.isPlaying());
		// Stop closes the player, unregisters the screen, unbinds, stops the service and finishes
		// the screen.
		assertEquals(null, service.get().mPlayer);
		assertTrue(service.get().mClients.isEmpty());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertEquals(QService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void shareOpensChooserWithSubjectAndText() {
		mActivity a = open().get();
		// The started intent is read right away, with no idle between the click and the assert.
		a.ivShare.performClick();

		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Tafseere Quran in Urdu by Dr. Israr Ahmed\n", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("Thanks and regards"));
	}

	@Test
	public void aboutMenuOpensAboutScreen() {
		mActivity a = open().get();
		shadowOf(a).clickMenuItem(R.id.action_about);

		Intent intent = shadowOf(a).getNextStartedActivity();
		// Resolving through the package manager checks that the intent targets About rather than
		// some other class.
		assertEquals(About.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		About about = Robolectric.buildActivity(About.class, intent).setup().get();
		// About's layout has a TextView as the first child of the content view.
		TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(app.getString(R.string.about_text), text.getText().toString());
	}

	@Test
	public void leaveAndComeBackRebindsToRunningService() {
		ActivityController<mActivity> first = open();
		tapRow(first.get(), 0);
		first.destroy();
		// Delivers the messages queued by the screen's teardown to the service.
		idle();
		// the player is closed and the screen unregistered; the service still runs
		assertFalse(QService.isPlaying());
		assertTrue(service.get().mClients.isEmpty());
		assertTrue(QService.isRunning());

		mActivity second = open().get();
		assertEquals(1, service.get().mClients.size());
		// A new screen opened while nothing plays enables Play and disables Pause.
		assertFalse(second.llPause.isEnabled());
		assertTrue(second.llPlay.isEnabled());

		tapRow(second, 1);
		// The second screen is still open and its track is playing, so the third screen shows the
		// playing state on its buttons.
		mActivity third = open().get();
		assertFalse(third.llPlay.isEnabled());
		assertTrue(third.llPause.isEnabled());
	}
}
