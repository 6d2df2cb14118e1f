package com.telrevan.hongruedu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import com.telrevan.hongruedu.activity.LoginPageActivity;
import com.telrevan.hongruedu.utils.PreferenceHelper;

import org.robolectric.Robolectric;

import stub.StubServer;

/** Shared by the tests: the server stand-in behind the proxy setting, and waiting on the main looper. */
public final class TestHelper {

    private static StubServer server;
    private static int phones;

    /** Starts the stand-in once and points the app's proxy setting at it. */
    public static synchronized StubServer server() throws Exception {
        if (server == null) {
            server = new StubServer("stubs/server/data.json");
            System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        return server;
    }

    /** A mobile number no test has used yet. */
    public static synchronized String newPhone() {
        return String.format("1390000%04d", ++phones);
    }

    /** Runs the main looper until cond holds, for at most 20 s. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** True when a visible TextView of the activity's window shows exactly text (a snackbar, say). */
    public static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    public static void waitShows(Activity activity, String text) {
        waitFor(() -> shows(activity, text));
    }

    private static boolean find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** POSTs a form straight to the stand-in (for setting up accounts a test starts from). */
    public static JSONObject post(String url, String... pairs) throws Exception {
        server();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return JSON.parseObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Logs in through the login page as a user would; returns that page once the answer is handled. */
    public static Activity login(String mobile, String pwd) throws Exception {
        server();
        Activity a = Robolectric.setupActivity(LoginPageActivity.class);
        ((TextView) a.findViewById(R.id.et_mobile)).setText(mobile);
        ((TextView) a.findViewById(R.id.et_password)).setText(pwd);
        a.findViewById(R.id.btn_login).performClick();
        waitFor(() -> !PreferenceHelper.readString(a, "Login", "token").isEmpty());
        return a;
    }

    /** Registers a new account on the stand-in with the given password; returns its mobile. */
    public static String newAccount(String pwd) throws Exception {
        String mobile = newPhone();
        post("http://203.0.113.42/api/index.php/app/user/GetVerifyCode", "mobile", mobile);
        post("http://203.0.113.42/api/index.php/app/user/Register", "mobile", mobile, "pwd", pwd, "code", server.codes.get(mobile));
        return mobile;
    }
}
