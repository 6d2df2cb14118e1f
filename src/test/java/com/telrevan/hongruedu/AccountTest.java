/*
 * Robolectric tests of the account screens, with TestHelper.server() called before each test. They
 * cover getting a code and its countdown, registering then filling in the profile then logging in,
 * a wrong password and a failed request, resetting a password, and the order of the form checks.
 * Small helpers type into and read the screens' TextViews, read the "Login" preferences, and build
 * the register page in register or reset mode.
 */
package com.telrevan.hongruedu;

import static com.telrevan.hongruedu.TestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.telrevan.hongruedu.activity.LoginPageActivity;
import com.telrevan.hongruedu.activity.MainActivity;
import com.telrevan.hongruedu.activity.RegisterPageActivity;
import com.telrevan.hongruedu.activity.WriteInformationActivity;
import com.telrevan.hongruedu.utils.PreferenceHelper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        server();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String pref(Activity a, String key) {
        return PreferenceHelper.readString(a, "Login", key);
    }

    /**
     * The "register" extra picks register or reset mode. Only reset mode gets a title, which
     * resetPasswordReplacesTheOldOne checks.
     */
    private static Activity registerPage(boolean register) {
        Intent intent = new Intent().putExtra("register", register);
        if (!register) intent.putExtra("title", "重置密码");
        return Robolectric.buildActivity(RegisterPageActivity.class, intent).setup().get();
    }

    /** Asks for a code on the page; returns the code the stand-in sent. */
    private static String getCode(Activity a, String mobile) throws Exception {
        type(a, R.id.et_mobile, mobile);
        a.findViewById(R.id.tv_getCode).performClick();
        waitShows(a, "验证码已发送");
        // Reads the code for that mobile from the server object's codes map, so a test can submit
        // the real code.
        return server().codes.get(mobile);
    }

    private static void submit(Activity a, String mobile, String pwd, String code) {
        type(a, R.id.et_mobile, mobile);
        type(a, R.id.et_password, pwd);
        type(a, R.id.et_indentify_code, code);
        a.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void getCodeCountsDownAndSendsSms() throws Exception {
        Activity a = registerPage(true);
        String code = getCode(a, newPhone());
        // Codes are exactly six digits.
        assertTrue(code.matches("\\d{6}"));
        // Right after sending, the label counts down from 60; accepting 50 to 59 allows for time
        // passing before the check.
        assertTrue(text(a, R.id.tv_getCode).matches("重新获取\\((60|5\\d)s\\)"));
        // Advancing the main looper by 61 s runs the whole countdown without waiting in real time,
        // after which the label offers to send again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("重新发送", text(a, R.id.tv_getCode));
    }

    @Test
    public void registerThenFillInformationThenLogin() throws Exception {
        Activity a = registerPage(true);
        String mobile = newPhone();
        String code = getCode(a, mobile);
        // Picks a code certain to differ from the one sent, so this first submit must fail and
        // leave the page open.
        submit(a, mobile, "abc123", code.equals("000000") ? "111111" : "000000");
        waitShows(a, "验证码错误");
        assertFalse(a.isFinishing());
        submit(a, mobile, "abc123", code);
        // The correct code finishes the page and stores the mobile and password in "Login", which
        // WriteInformationActivity then reads.
        waitFor(a::isFinishing);
        assertEquals(mobile, pref(a, "mobile"));
        assertEquals("abc123", pref(a, "password"));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(WriteInformationActivity.class.getName(), next.getComponent().getClassName());

        // Built from the intent the register page started.
        Activity w = Robolectric.buildActivity(WriteInformationActivity.class, next).setup().get();
        type(w, R.id.et_username, "张三");
        type(w, R.id.et_school, "北京大学");
        type(w, R.id.et_major, "会计");
        type(w, R.id.et_qq, "12345");
        w.findViewById(R.id.btn_submit).performClick();
        waitFor(w::isFinishing);
        assertEquals(LoginPageActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());

        // Logging in fills "Login" with the profile just submitted, and is_activation comes back
        // as "0" for this new account.
        Activity login = login(mobile, "abc123");
        assertEquals("张三", pref(login, "username"));
        assertEquals("北京大学", pref(login, "school"));
        assertEquals("会计", pref(login, "major"));
        assertEquals("12345", pref(login, "qq"));
        assertEquals("0", pref(login, "is_activation"));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginRefusesWrongPasswordAndUnreachableServer() throws Exception {
        String mobile = newAccount("abc123");
        Activity a = Robolectric.setupActivity(LoginPageActivity.class);
        type(a, R.id.et_mobile, mobile);
        type(a, R.id.et_password, "wrong12");
        a.findViewById(R.id.btn_login).performClick();
        waitShows(a, "密码错误");
        // A refused login stores no token, so the empty default is read back.
        assertEquals("", pref(a, "token"));
        String port = System.getProperty("http.proxyPort");
        // Post sends requests through the proxy port whenever http.proxyHost is set, so with the
        // port set to 1 the same login must show the request-failure text. The finally block
        // restores the port for later tests.
        System.setProperty("http.proxyPort", "1");
        try {
            a.findViewById(R.id.btn_login).performClick();
            waitShows(a, a.getString(R.string.quest_fail));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void resetPasswordReplacesTheOldOne() throws Exception {
        String mobile = newAccount("old123");
        Activity a = registerPage(false);
        assertEquals("重置密码", text(a, R.id.tv_title));
        submit(a, mobile, "new123", getCode(a, mobile));
        waitFor(a::isFinishing);
        // In reset mode the page only finishes and starts no other screen.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(login(mobile, "new123").isFinishing());
        Activity old = Robolectric.setupActivity(LoginPageActivity.class);
        type(old, R.id.et_mobile, mobile);
        type(old, R.id.et_password, "old123");
        old.findViewById(R.id.btn_login).performClick();
        // After the reset, the old password is refused.
        waitShows(old, "密码错误");
    }

    @Test
    public void formChecksComeInOrder() {
        Activity a = registerPage(true);
        // Each row gives a mobile, a password, a code and the expected message. Each row fixes the
        // previous row's error, so the rows show that the checks run in this order and stop at the
        // first failure.
        String[][] cases = {
                {"", "", "", a.getString(R.string.phone_notnull)},
                {"12345", "", "", a.getString(R.string.right_phone)},
                {"13900001111", "", "", a.getString(R.string.input_pwd)},
                {"13900001111", "abc", "", a.getString(R.string.pwd_rules)},
                {"13900001111", "abc12!", "", "您设置的密码中包含非法字符"},
                {"13900001111", "abc123", "", "一定要输入验证码哦！！"}};
        for (String[] c : cases) {
            submit(a, c[0], c[1], c[2]);
            waitShows(a, c[3]);
        }
        // The get-code link runs its own phone checks.
        type(a, R.id.et_mobile, "");
        a.findViewById(R.id.tv_getCode).performClick();
        waitShows(a, a.getString(R.string.phone_notnull));
        type(a, R.id.et_mobile, "2390000");
        a.findViewById(R.id.tv_getCode).performClick();
        waitShows(a, a.getString(R.string.right_phone));
        // After the failed checks the label is unchanged, so no countdown started.
        assertEquals("获取验证码", text(a, R.id.tv_getCode));
    }
}
