/*
 * Covers UserInformationActivity, the profile screen reached from the mine tab, using native
 * graphics so drawn pixels can be read back. open logs in a new account, writes any given Login
 * preferences, opens the profile and waits until the Glide head image is drawn. Field edits go
 * through EditActivity, whose result done hands back to the profile. Head changes go through the
 * popup's camera or album choice, a written image file and a crop Intent, with res delivering each
 * result.
 */
package com.telrevan.hongruedu;

import static android.app.Activity.*;
import static android.provider.MediaStore.*;
import static com.telrevan.hongruedu.TestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.*;
import android.net.Uri;
import android.widget.*;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.telrevan.hongruedu.activity.*;
import com.telrevan.hongruedu.utils.PreferenceHelper;
import java.io.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
	/**
	 * Controllers of MainActivity and of the profile, kept so tests can pause and resume them.
	 */
	ActivityController<?> main, c;
	Activity a, u;
	String m;

	@Before
	public void setUp() throws Exception {
		// Starts the server before any test so the proxy properties are already set.
		server();
	}

	void open(String... info) throws Exception {
		// The login page's started Intent builds MainActivity, and m keeps the account's mobile.
		a = (Activity) (main = Robolectric.buildActivity(MainActivity.class, next(login(m = newAccount("abc123"), "abc123"))).setup()).get();
		// info is read as key, value pairs, written before the mine tab is clicked so the profile
		// reads them.
		for (int i = 0; i < info.length; i += 2) PreferenceHelper.write(a, "Login", info[i], info[i + 1]);
		a.findViewById(R.id.rbtn_mine).performClick();
		a.findViewById(R.id.information).performClick();
		// Pausing main here lets a later main.resume() show values edited on the profile.
		main.pause();
		u = (Activity) (c = Robolectric.buildActivity(UserInformationActivity.class, next(a)).setup()).get();
		waitFor(() -> head() != 0);
	}

	Intent next(Activity a) { return shadowOf(a).getNextStartedActivity(); }

	String text(Activity a, int... ids) {
		String s = "";
		for (int id : ids) s += ((TextView) a.findViewById(id)).getText();
		return s;
	}

	int head() {
		ImageView v = u.findViewById(R.id.headImg);
		// Draws the view into a 60 by 60 bitmap and reads its centre pixel, returning 0 while the
		// drawable is not yet a Glide one.
		Bitmap b = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return v.getDrawable() instanceof GlideDrawable ? b.getPixel(30, 30) : 0;
	}

	Activity edit(int id, String shown, String v) {
		u.findViewById(id).performClick();
		// peek leaves the Intent queued, so done can later take it with next(u) and pass the
		// editor's result back against it.
		Activity ed = Robolectric.buildActivity(EditActivity.class, shadowOf(u).peekNextStartedActivity()).setup().get();
		assertEquals(shown, text(ed, R.id.tv_title, R.id.et_content));
		((TextView) ed.findViewById(R.id.et_content)).setText(v);
		ed.findViewById(R.id.btn_save).performClick();
		return ed;
	}

	void res(Intent i, int r, Intent d) { shadowOf(u).receiveResult(i, r, d); }
	/**
	 * Delivers the editor's result code and Intent to the profile as the answer to the Intent that
	 * started the editor.
	 */
	void done(Activity ed) { res(next(u), shadowOf(ed).getResultCode(), shadowOf(ed).getResultIntent()); }

	Intent shoot(Intent i) throws Exception {
		// Writes a one-pixel red PNG to the EXTRA_OUTPUT path, as a camera app would, so the app
		// finds a real red image there.
		Bitmap.createBitmap(new int[] {Color.RED}, 1, 1, Bitmap.Config.ARGB_8888)
				.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(((Uri) i.getParcelableExtra(EXTRA_OUTPUT)).getPath()));
		return i;
	}

	Intent choose(int id) {
		u.findViewById(R.id.head).performClick();
		// Clicking the head row shows a popup, and id picks its camera or photo button.
		shadowOf(u.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
		return next(u);
	}

	Intent crop() throws Exception {
		Intent cam = shoot(choose(R.id.camera)), crop;
		res(cam, RESULT_OK, null);
		// After the camera returns OK, a crop Intent must follow whose data is the same output
		// Uri.
		assertEquals(ACTION_IMAGE_CAPTURE + "com.android.camera.action.CROP" + cam.getParcelableExtra(EXTRA_OUTPUT),
				cam.getAction() + (crop = next(u)).getAction() + crop.getData());
		return crop;
	}

	@Test
	public void showsThenBack() throws Exception {
		open("username", "王五", "qq", "0", "school", "清华");
		String no = u.getString(R.string.nothing);
		assertEquals("王五" + no + m + no + "清华", text(u, R.id.name, R.id.subject, R.id.phone, R.id.qq, R.id.school));
		assertEquals(0xff9e9e9e, head());
		((LinearLayout) u.findViewById(R.id.head).getParent()).getChildAt(0).performClick();
		assertTrue(u.isFinishing());
	}

	@Test
	public void editsFields() throws Exception {
		// Triples of the row to tap, the TextView showing the value, and the editor title string.
		int[] ids = {R.id.item1, R.id.name, R.string.edit_name, R.id.item2, R.id.subject, R.string.edit_major,
			R.id.item4, R.id.qq, R.string.edit_qq, R.id.item5, R.id.school, R.string.edit_school};
		open("username", "u", "major", "m", "qq", "q", "school", "s");
		for (int i = 0; i < 4; i++) {
			c.pause();
			// The editor shows its title plus the old value, which is letter i of "umqs" as
			// written by open. The new value is i followed by 新.
			Activity ed = edit(ids[3 * i], u.getString(ids[3 * i + 2]) + "umqs".charAt(i), i + "新");
			waitFor(ed::isFinishing);
			done(ed);
			// The new value must show both straight after the result and again after the profile
			// resumes.
			assertEquals(i + "新", text(u, ids[3 * i + 1]));
			c.resume();
			assertEquals(i + "新", text(u, ids[3 * i + 1]));
		}
		main.resume();
		assertEquals("0新", text(a, R.id.tv_username));
		login(m, "abc123");
		// After a fresh login, resuming the profile must still show all four edits.
		c.pause().resume();
		assertEquals("0新1新2新3新", text(u, R.id.name, R.id.subject, R.id.qq, R.id.school));
	}

	@Test
	public void changesHead() throws Exception {
		open();
		// Writing the red image to the crop output and returning OK must end with a red head.
		res(shoot(crop()), RESULT_OK, null);
		waitFor(() -> head() == Color.RED);
		Intent pick = choose(R.id.photo);
		assertEquals(Intent.ACTION_PICK + "image/*", pick.getAction() + pick.getType());
		Uri p = Uri.parse("content://media/external/images/media/7");
		res(pick, RESULT_OK, new Intent().setData(p));
		// The picked Uri becomes the data of the crop Intent that follows.
		assertEquals(p, next(u).getData());
	}

	@Test
	public void failuresKeepOld() throws Exception {
		// An expired token makes each save fail with the login-expired message, leaving the old
		// values.
		open("token", "expired");
		String gone = "登录已失效，请重新登录";
		Activity ed = edit(R.id.item1, "修改姓名", "李四");
		waitShows(ed, gone);
		ed.findViewById(R.id.iv_toback).performClick();
		done(ed);
		assertEquals(u.getString(R.string.nothing), text(u, R.id.name) + PreferenceHelper.readString(u, "Login", "username"));
		// A cancelled camera and an OK pick with no data must start nothing.
		res(choose(R.id.camera), RESULT_CANCELED, null);
		res(choose(R.id.photo), RESULT_OK, null);
		assertNull(next(u));
		res(shoot(crop()), RESULT_OK, null);
		waitShows(u, gone);
		assertEquals("", PreferenceHelper.readString(u, "Login", "head_img"));
	}
}
