/*
 * Exercises MainActivity's four tabs and the actions on the mine tab, with each test building
 * MainActivity from the Intent the login page started for a fresh account. click performs a view
 * click, runs the main looper and returns the newest dialog. form reuses click to fill a two-field
 * dialog over several attempts, waiting for each expected message. pref reads the Login
 * preferences the app writes, and next checks which activity was started last. Some tests edit the
 * shared server's data to steer its answers.
 */
package com.telrevan.hongruedu;

import static com.telrevan.hongruedu.R.id.*;
import static com.telrevan.hongruedu.TestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.widget.*;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telrevan.hongruedu.activity.*;
import com.telrevan.hongruedu.utils.PreferenceHelper;
import java.nio.file.Files;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainMineTest {
	/**
	 * P is the password every account registers with. N is the one changePassword switches to.
	 */
	static String P = "abc123", N = "new456";
	MainActivity a;
	String m;

	@Before
	public void setUp() throws Exception {
		m = newAccount(P);
	}

	/**
	 * t is the view clicked once setup finishes, usually a tab button.
	 */
	void open(int t) throws Exception {
		a = Robolectric.buildActivity(MainActivity.class, shadowOf(login(m, P)).getNextStartedActivity()).setup().get();
		click(t);
	}

	String pref(String k) {
		return PreferenceHelper.readString(a, "Login", k);
	}

	static Dialog idle() {
		// Idling first lets posted work run, so a dialog it opens becomes the latest one.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	Dialog click(int id) {
		a.findViewById(id).performClick();
		return idle();
	}

	// k: number, password, message, ...
	Dialog form(int id, String... k) {
		Dialog d = null;
		// Arguments come in triples, and the dialog is reopened for each triple by clicking id
		// again. The last dialog is returned so the caller can check whether the final submit
		// closed it.
		for (int i = 0; i < k.length; i += 3) {
			d = click(id);
			d.<TextView>findViewById(number).setText(k[i]);
			d.<TextView>findViewById(psw).setText(k[i + 1]);
			d.findViewById(sureBtn).performClick();
			// Blocks until the expected message text appears somewhere in the activity window.
			waitShows(a, k[i + 2]);
		}
		return d;
	}

	Intent next(Class<?> k) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(new ComponentName(a, k), i.getComponent());
		return i;
	}

	@Test
	public void tabs() throws Exception {
		open(rbtn_shouye);
		int[] b = {rbtn_shouye, rbtn_zixun, rbtn_shiping, rbtn_mine};
		// The update clause increments i and then clicks tab i, so each pass checks tab i. Once i
		// reaches 4, tab 0 is clicked again and the loop ends.
		for (int i = 0; i < 4; click(b[++i % 4])) {
			for (int j = 0; j < 4; j++) {
				assertEquals(i == j, a.<RadioButton>findViewById(b[j]).isChecked());
				// Fragments are listed in tab order, and only the selected tab's fragment is
				// visible.
				assertEquals(i != j, a.getSupportFragmentManager().getFragments().get(j).isHidden());
			}
			// Only the first two tabs have a fixed title to look for, so i > 1 skips the check.
			assertTrue(i > 1 || shows(a, i < 1 ? "首页" : "资讯"));
		}
		// Key code 4 is KEYCODE_BACK and action 0 is ACTION_DOWN. Pressing back must show the
		// sure_exit toast.
		a.onKeyDown(4, new android.view.KeyEvent(0, 4));
		assertTrue(ShadowToast.showedToast(a.getString(R.string.sure_exit)));
	}

	@Test
	public void mineShowsNameMajorHeadOrNoLogin() throws Exception {
		open(rbtn_mine);
		PreferenceHelper.write(a, "Login", "username", "李四");
		// onResume is called directly so the fragment rereads the name just written.
		a.getSupportFragmentManager().getFragments().get(3).onResume();
		assertTrue(shows(a, "李四") && shows(a, "报考专业：-"));
		assertTrue(ImageLoader.getInstance().getLoadingUriForView(a.<ImageView>findViewById(headImg)).startsWith("http://203.0.113.1/hrjy_"));
		// With the Login preferences cleared, resuming must fall back to the not-logged-in text.
		PreferenceHelper.clean(a, "Login");
		a.getSupportFragmentManager().getFragments().get(3).onResume();
		assertTrue(shows(a, "未登录"));
	}

	@Test
	public void activateCard() throws Exception {
		// Adds a card whose number and password match this account, so the final form attempt
		// succeeds and stores the major.
		server().data.getJSONArray("cards").add(new JSONObject(java.util.Map.of("member_num", m, "member_pwd", P, "major", "法学")));
		open(rbtn_mine);
		assertTrue(shows(a, "用户名"));
		// Attempts are: empty card number, empty password, wrong password, then the right pair.
		Dialog d = form(rll_activate_vip, "", P, "请输入会员卡卡号！！", m, "", "请输入会员卡密码！！", m, "x", "会员卡号或密码错误", m, P, "激活成功");
		assertFalse(d.isShowing());
		assertEquals("法学", pref("examination_major"));
		assertEquals("1", pref("is_activation"));
		// Once activated, a further click shows is_vip instead of the form.
		click(rll_activate_vip);
		assertTrue(shows(a, a.getString(R.string.is_vip)));
	}

	@Test
	public void changePassword() throws Exception {
		open(rbtn_mine);
		// Attempts are: empty old password, empty new one, too short, an illegal character, wrong
		// old password, then success.
		form(changePsw, "", P, "请输入旧密码！！", P, "", "请输入新密码！！", P, "abc12", a.getString(R.string.pwd_rules),
				P, "abc12!", "您输入的新密码中包含非法字符", "x", N, "旧密码错误", P, N, "密码修改成功");
		// Success clears the token and opens the login page, where N must then work.
		assertEquals("", pref("token"));
		next(LoginPageActivity.class);
		login(m, N);
	}

	@Test
	public void version() throws Exception {
		open(rbtn_mine);
		click(version);
		waitShows(a, "当前已是最新版本!   版本为：1.0");
		assertTrue(a.findViewById(version).isEnabled());
		// fluentPut returns the same object, so n can restore version_num to 1 after the update
		// check has seen 2.
		JSONObject n = server().data.getJSONObject("version").fluentPut("version_num", 2);
		click(version);
		// The progress dialog appears first, so wait until the latest alert dialog is something
		// else.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		n.put("version_num", 1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.find_new_version), shadowOf(d).getTitle());
		// -1 is BUTTON_POSITIVE. Confirming must start a VIEW Intent for the server's url.
		d.getButton(-1).performClick();
		idle();
		assertEquals(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(n.getString("url"))).toUri(0), shadowOf(a).getNextStartedActivity().toUri(0));
	}

	@Test
	public void clearCache() throws Exception {
		open(rbtn_mine);
		// A 2048-byte cache file is reported as 2K. After clearing, the dialog reports no cache at
		// all.
		Files.write(a.getCacheDir().toPath().resolve("x"), new byte[2048]);
		Dialog d = click(clearData);
		assertEquals("确定要清除2K缓存吗？", d.<TextView>findViewById(content).getText());
		d.findViewById(sureBtn).performClick();
		waitShows(a, "成功清除2K缓存");
		assertEquals("亲，没有缓存", click(clearData).<TextView>findViewById(content).getText());
	}

	@Test
	public void companyPage() throws Exception {
		open(rbtn_mine);
		click(rll_companyInfo);
		// The started Intent builds BaseWebViewActivity, which must take its title and load a
		// bundled asset page.
		Activity w = Robolectric.buildActivity(BaseWebViewActivity.class, next(BaseWebViewActivity.class)).setup().get();
		assertEquals("公司简介", w.<TextView>findViewById(tv_title).getText());
		assertEquals("file:///android_asset/page8.html", shadowOf(w.<android.webkit.WebView>findViewById(webView)).getLastLoadedUrl());
	}

	@Test
	public void exit() throws Exception {
		open(rbtn_mine);
		((android.support.v7.app.AlertDialog) click(exit)).getButton(-1).performClick();
		idle();
		assertEquals("", pref("token"));
		next(LoginPageActivity.class);
		assertTrue(a.isFinishing());
	}

	@Test
	public void information() throws Exception {
		open(rbtn_mine);
		click(information);
		next(UserInformationActivity.class);
	}
}
