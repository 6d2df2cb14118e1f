/*
 * Drives SoundPlayActivity under Robolectric against three tracks registered with
 * ShadowMediaPlayer, and checks both the MSG codes the activity sends and what the screen shows.
 * The activity's service Intents are only recorded, so pump feeds each one into a single
 * SoundPlayService controller. After that it runs the main looper. setUp registers tracks of 10,
 * 20 and 30 seconds and logs in a fresh account, and open builds the activity on a chosen track.
 * listens polls the server's listen counts for each title.
 */
package com.telrevan.hongruedu;

import static com.telrevan.hongruedu.R.id.*;
import static com.telrevan.hongruedu.TestHelper.*;
import static java.util.List.of;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.*;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.support.v7.widget.RecyclerView;
import android.widget.*;
import com.telrevan.hongruedu.activity.*;
import com.telrevan.hongruedu.bean.*;
import com.telrevan.hongruedu.service.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	ArrayList<Voice> list = new ArrayList<>();
	/**
	 * Keeps each track's MediaInfo so a test can schedule an event or error at an offset before
	 * calling open.
	 */
	MediaInfo[] media = new MediaInfo[3];
	ActivityController<SoundPlayActivity> ac;
	SoundPlayActivity a;
	ServiceController<SoundPlayService> sc;
	/**
	 * The create listener sets this on every new MediaPlayer, so it always refers to the latest
	 * player, even after a track change.
	 */
	ShadowMediaPlayer player;

	@Before
	public void setUp() throws Exception {
		// The tag makes this test's URLs and titles distinct, so the shared server's listen
		// counts, keyed by title, start from zero.
		var tag = newPhone();
		for (int i = 0; i < 3; i++) {
			var u = "http://203.0.113.42/a" + tag + i;
			list.add(new Voice(u, tag + "课" + i, ""));
			// Durations are 10000 * (i + 1) ms, so tracks 0, 1 and 2 show as 00:10, 00:20 and
			// 00:30. The second argument is a 100 ms preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(u), media[i] = new MediaInfo(10000 * (i + 1), 100));
		}
		ShadowMediaPlayer.setCreateListener((p, s) -> player = s);
		login(newAccount("abc123"), "abc123");
	}
	List<Integer> open(int pos) {
		// position picks the starting index in voiceList. setup runs the activity through resume,
		// which records the service Intents that pump then takes.
		ac = Robolectric.buildActivity(SoundPlayActivity.class, new Intent().putExtra("position", pos).putParcelableArrayListExtra("voiceList", list)).setup();
		a = ac.get();
		return pump();
	}
	// Starts the recorded service Intents; returns their MSG codes.
	List<Integer> pump() {
		var m = new ArrayList<Integer>();
		// Each recorded start is taken once, and its MSG extra is added after it is handled (0 if
		// absent). The list therefore keeps the order of sending.
		for (Intent i; (i = shadowOf(a).getNextStartedService()) != null; m.add(i.getIntExtra("MSG", 0))) {
			// Only the first Intent creates the service. Later Intents go to the same controller,
			// the way repeated startService calls reach one running service.
			if (sc == null) sc = Robolectric.buildService(SoundPlayService.class, i).create();
			sc.withIntent(i).startCommand(0, 0);
		}
		// 100 ms of looper time covers the preparation delay set in setUp before the caller checks
		// state.
		run(100);
		return m;
	}
	void run(int ms) { ShadowLooper.idleMainLooper(ms, MILLISECONDS); }
	String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
	List<Integer> click(int id) { a.findViewById(id).performClick(); return pump(); }
	SeekBar bar() { return a.findViewById(seekbar); }
	boolean shown(int id) { return a.findViewById(id).isShown(); }
	void shows(int i, String d) {
		assertEquals(list.get(i).getTest_name(), text(mv_title));
		assertEquals(d, text(tv_duration));
	}
	void listens(int i, int n) throws Exception {
		var c = server().listenCounts;
		var t = list.get(i).getTest_name();
		// Polls until at least n listens are counted for track i's title. It then waits 300 ms
		// more and requires exactly n, so a late extra report fails.
		waitFor(() -> c.getOrDefault(t, 0) >= n);
		Thread.sleep(300);
		assertEquals(n, (int) c.get(t));
	}
	boolean paused() {
		// Counts as paused when the button's bitmap equals the decoded iconfont_shipin_4 mipmap.
		return ((BitmapDrawable) ((ImageView) a.findViewById(iv_play_or_pause)).getDrawable()).getBitmap()
				.sameAs(BitmapFactory.decodeResource(a.getResources(), R.mipmap.iconfont_shipin_4));
	}
	@Test
	public void start() throws Exception {
		// Opening on track 1 sends one Intent with MSG 1002, shows 00:20, sets the bar maximum to
		// the 20000 ms duration, dismisses the loading dialog and counts one listen.
		assertEquals(of(1002), open(1));
		shows(1, "00:20");
		assertEquals(20000, bar().getMax());
		assertTrue(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
		listens(1, 1);
	}
	@Test
	public void progress() {
		// At 1500 ms this fires the player's private buffering listener with 50 percent, which
		// must become secondary progress 5000 of the 10000 ms track.
		media[0].scheduleEventAtOffset(1500, (mp, s) -> ((OnBufferingUpdateListener)
				ReflectionHelpers.getField(mp, "mOnBufferingUpdateListener")).onBufferingUpdate(mp, 50));
		open(0);
		run(3000);
		assertEquals("00:02", text(tv_current_time));
		// The bar stands 100 ms behind the 3000 ms run, while the label above shows whole seconds
		// only.
		assertEquals(2900, bar().getProgress());
		assertEquals(5000, bar().getSecondaryProgress());
	}
	@Test
	public void pauseAndResume() {
		open(0);
		// The first click sends 1001 and shows the paused icon, and the time label must then stay
		// fixed for 3 s. The second click sends 1004 and lets it advance.
		assertEquals(of(1001), click(iv_play_or_pause));
		assertTrue(paused());
		var t = text(tv_current_time);
		run(3000);
		assertEquals(t, text(tv_current_time));
		assertEquals(of(1004), click(iv_play_or_pause));
		assertFalse(paused());
		run(3000);
		assertNotEquals(t, text(tv_current_time));
	}
	@Test
	public void previousNext() throws Exception {
		open(0);
		// Previous from track 0 wraps to the last track and next from 2 wraps back to 0. Track 0
		// ends with two listens: one from open and one from returning.
		assertEquals(of(1005), click(iv_previous));
		shows(2, "00:30");
		assertEquals(of(1006), click(iv_next));
		shows(0, "00:10");
		listens(2, 1);
		listens(0, 2);
	}
	@Test
	public void seek() {
		open(0);
		// Calling the listener with 5000 and fromUser true, as a drag would, must send MSG 1007.
		// After 1 s the label reads 00:05.
		shadowOf(bar()).getOnSeekBarChangeListener().onProgressChanged(bar(), 5000, true);
		assertEquals(of(1007), pump());
		run(1000);
		assertEquals("00:05", text(tv_current_time));
	}
	@Test
	public void list() throws Exception {
		open(0);
		// Each iv_list click toggles between the track list and the seek bar. A third click
		// reopens the list so row 2 can be tapped.
		click(iv_list);
		assertTrue(shown(fl_list));
		assertFalse(shown(seekbar));
		click(iv_list);
		assertFalse(shown(fl_list));
		assertTrue(shown(seekbar));
		click(iv_list);
		((RecyclerView) a.findViewById(mRecyclerView)).findViewHolderForAdapterPosition(2).itemView.performClick();
		// Tapping a row sends 1002, like opening on that track.
		assertEquals(of(1002), pump());
		assertFalse(shown(fl_list));
		shows(2, "00:30");
		listens(2, 1);
	}
	@Test
	public void trackEnd() {
		open(1);
		// Track 1 lasts 20 s, so after 20200 ms playback has moved to track 2. After a further 31
		// s track 2 has also ended, but the screen stays on it and the player is STOPPED rather
		// than wrapping.
		run(20200);
		shows(2, "00:30");
		run(31000);
		shows(2, "00:30");
		assertEquals(ShadowMediaPlayer.State.STOPPED, player.getState());
	}
	@Test
	public void leave() {
		open(0);
		// Destroying the activity must stop the service, and destroying the service then leaves
		// the player in END.
		ac.destroy();
		assertNotNull(shadowOf(a).getNextStoppedService());
		sc.destroy();
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}
	@Test
	public void pauseAfterSkipAndBrokenTrack() {
		// Track 1 raises an error 2000 ms into playback.
		media[1].scheduleErrorAtOffset(2000, 1, 0);
		open(0);
		click(iv_play_or_pause);
		// Skips while paused, then pause and resume must still send 1001 and 1004. Once track 1
		// fails 2 s later, playback moves on to track 2.
		click(iv_next);
		assertEquals(of(1001), click(iv_play_or_pause));
		assertEquals(of(1004), click(iv_play_or_pause));
		run(2000);
		shows(2, "00:30");
	}
}
