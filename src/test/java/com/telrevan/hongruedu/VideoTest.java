/*
 * Tests the video tab's list and VideoPlayActivity against the shared server. videos logs in a
 * fresh account, opens the video tab and waits for the first ten items. swipe repeats a
 * synthesised touch drag until a condition holds, which drives paging and pull-to-refresh. open
 * taps item 1 and returns the started Intent, and player builds the player from that Intent,
 * keeping its ShadowVideoView in v. press checks the latest alert dialog's title and message, then
 * answers it.
 */
package com.telrevan.hongruedu;

import static com.telrevan.hongruedu.TestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.*;
import android.support.v7.widget.*;
import android.view.*;
import android.widget.VideoView;
import com.telrevan.hongruedu.activity.*;
import com.telrevan.hongruedu.widgets.MediaController;
import java.time.Duration;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	static String URL = "http://203.0.113.10/hrjy/uploads/video/2.mp4";
	/**
	 * Set by player and read by the tests that follow it.
	 */
	static ShadowVideoView v;

	@Before public void setUp() throws Exception { server(); }
	static Activity videos() throws Exception {
		Intent i = shadowOf(login(newAccount("abc123"), "abc123")).getNextStartedActivity();
		Activity m = Robolectric.buildActivity(MainActivity.class, i).setup().get();
		m.findViewById(R.id.rbtn_shiping).performClick();
		waitFor(() -> n(m) == 10);
		return m;
	}
	static RecyclerView rv(Activity m) { return m.findViewById(R.id.mRecyclerView); }
	static int n(Activity m) { return rv(m).getAdapter().getItemCount(); }
	static void idle(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
	static boolean drag(View w, int dy) {
		long t = SystemClock.uptimeMillis();
		// A positive dy starts near the top edge to pull down, and a negative one starts near the
		// bottom to push up.
		float x = w.getWidth() / 2f, y = dy > 0 ? 5 : w.getHeight() - 5; // 0 down, 1 up, 2 move
		// Sends twelve events 50 ms apart: a down at i = 0, moves that reach the full dy at i =
		// 10, then an up at i = 11 at the same point.
		for (int i = 0; i < 12; i++) w.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, i < 1 ? 0 : i > 10 ? 1 : 2, x, y + dy * Math.min(i, 10) / 10f, 0));
		idle(1000);
		// Always false, so inside swipe's waitFor a drag never counts as the condition being met.
		return false;
	}
	/**
	 * The condition is checked before each drag, so no drag happens once it holds.
	 */
	static void swipe(View w, int dy, java.util.function.BooleanSupplier done) { waitFor(() -> done.getAsBoolean() || drag(w, dy)); }
	static Intent open() throws Exception {
		Activity m = videos();
		rv(m).findViewHolderForAdapterPosition(1).itemView.performClick();
		return shadowOf(m).getNextStartedActivity();
	}
	static Activity player() throws Exception {
		Activity a = Robolectric.buildActivity(VideoPlayActivity.class, open()).setup().get();
		v = shadowOf((VideoView) a.findViewById(R.id.PLVideoView));
		return a;
	}
	static void press(Activity a, int msg, boolean ok) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.tishi), shadowOf(d).getTitle());
		assertEquals(a.getString(msg), shadowOf(d).getMessage());
		d.getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
	}

	@Test
	public void listPagesRefreshesAndEnds() throws Exception {
		Activity m = videos();
		assertEquals(2, ((GridLayoutManager) rv(m).getLayoutManager()).getSpanCount());
		assertEquals(View.GONE, m.findViewById(R.id.progressContainer).getVisibility());
		// Each push loads 10 more and a pull refresh resets to 10. The third page holds only 5,
		// and one more push shows the no-more-data text with the count still 25.
		swipe(rv(m), -300, () -> n(m) == 20);
		swipe(m.findViewById(R.id.mSwipeRefresh), 400, () -> n(m) == 10);
		swipe(rv(m), -300, () -> n(m) == 20);
		swipe(rv(m), -300, () -> n(m) == 25);
		swipe(rv(m), -300, () -> shows(m, "没有更多数据"));
		assertEquals(25, n(m));
	}

	@Test
	public void loadMoreFailureRetriesPage() throws Exception {
		Activity m = videos();
		String port = System.getProperty("http.proxyPort");
		// Port 1 makes the next page request fail. The finally block restores the port even if the
		// wait times out.
		System.setProperty("http.proxyPort", "1");
		try {
			swipe(rv(m), -300, () -> shows(m, m.getString(R.string.quest_fail)));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertEquals(10, n(m));
		drag(rv(m), 50);
		swipe(rv(m), -300, () -> n(m) > 10);
		// The failed page is requested again rather than skipped, so the count is exactly 20.
		assertEquals(20, n(m));
	}

	@Test
	public void loadMoreEmptyPageRetriesPage() throws Exception {
		Activity m = videos();
		swipe(rv(m), -300, () -> n(m) == 20);
		var videos = server().data.getJSONArray("videos");
		// Items from index 20 on are removed so the third page comes back empty, then restored.
		// The retry must fetch them, giving 25.
		var later = new java.util.ArrayList<>(videos.subList(20, videos.size()));
		videos.removeAll(later);
		try {
			swipe(rv(m), -300, () -> shows(m, "没有更多数据"));
		} finally {
			videos.addAll(later);
		}
		drag(rv(m), 50);
		swipe(rv(m), -300, () -> n(m) > 20);
		assertEquals(25, n(m));
	}

	@Test
	public void tapOpensPlayer() throws Exception {
		Intent i = open();
		assertEquals(VideoPlayActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("第2讲 会计要素与会计等式", i.getStringExtra("title"));
		assertEquals("2", i.getStringExtra("video_id"));
		assertEquals(URL, i.getStringExtra("url"));
	}

	@Test
	public void playShowsToolbarAndTurns() throws Exception {
		var plays = server().playCounts;
		// Read before opening so exactly one new play report can be checked.
		int before = plays.getOrDefault("2", 0);
		Activity a = player();
		assertEquals(URL, v.getVideoPath());
		assertEquals(ShadowVideoView.START, v.getCurrentVideoState());
		assertNotEquals(0, a.getWindow().getAttributes().flags & 1024); // FLAG_FULLSCREEN
		assertTrue(ReflectionHelpers.getField(a.findViewById(R.id.PLVideoView), "mMediaController") instanceof MediaController);
		waitFor(() -> plays.getOrDefault("2", 0) == before + 1);
		View bar = a.findViewById(R.id.rfl_toolbar);
		// Action 0 then 1 at one point makes a tap, which shows the toolbar until 3 s have passed.
		for (int e = 0; e < 2; e++) a.dispatchTouchEvent(MotionEvent.obtain(0, 0, e, 160, 200, 0)); // tap
		assertEquals(View.VISIBLE, bar.getVisibility());
		idle(3000);
		assertEquals(View.GONE, bar.getVisibility());
		// A fresh MediaPlayer is passed to onPrepared so the activity registers its size listener
		// on it, read back by reflection. A portrait size leaves orientation unspecified, and a
		// landscape size requests landscape.
		MediaPlayer mp = new MediaPlayer();
		v.getOnPreparedListener().onPrepared(mp);
		MediaPlayer.OnVideoSizeChangedListener f = ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener");
		f.onVideoSizeChanged(mp, 360, 640);
		assertEquals(-1, a.getRequestedOrientation()); // unspecified
		f.onVideoSizeChanged(mp, 640, 360);
		assertEquals(0, a.getRequestedOrientation()); // landscape
	}

	@Test
	public void errorBoxCloses() throws Exception {
		Activity a = player();
		// An error opens the wufabofang dialog, and confirming it finishes the player.
		v.getOnErrorListener().onError(null, 1, 0);
		press(a, R.string.wufabofang, true);
		assertTrue(a.isFinishing());
	}

	@Test
	public void endBoxReplaysOrCloses() throws Exception {
		Activity a = player();
		// Completion opens the play_finish dialog. Confirming restarts playback, while declining
		// the second time finishes the player.
		v.getOnCompletionListener().onCompletion(null);
		press(a, R.string.play_finish, true);
		assertEquals(ShadowVideoView.START, v.getPrevVideoState()); // again
		assertFalse(a.isFinishing());
		v.getOnCompletionListener().onCompletion(null);
		press(a, R.string.play_finish, false);
		assertTrue(a.isFinishing());
	}
}
