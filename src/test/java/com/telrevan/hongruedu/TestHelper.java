package com.telrevan.hongruedu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import com.telrevan.hongruedu.activity.LoginPageActivity;
import com.telrevan.hongruedu.activity.RegisterPageActivity;
import com.telrevan.hongruedu.utils.PreferenceHelper;

import org.robolectric.Robolectric;

import stub.StubServer;

/** Shared by the tests: the server stand-in behind the proxy setting, and waiting on the main looper. */
public final class TestHelper {

    private static StubServer server;
    private static int phones, port;

    /** Starts the stand-in once (per Robolectric sandbox) and points the app's proxy setting at it. */
    public static synchronized StubServer server() throws Exception {
        if (server == null) {
            server = new StubServer("stubs/server/data.json");
            port = server.start(0);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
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

    /** Registers a new account through the register page, as a user would; returns its mobile. */
    public static String newAccount(String pwd) throws Exception {
        server();
        String mobile = newPhone();
        Activity a = Robolectric.setupActivity(RegisterPageActivity.class);
        ((TextView) a.findViewById(R.id.et_mobile)).setText(mobile);
        a.findViewById(R.id.tv_getCode).performClick();
        waitFor(() -> server.codes.containsKey(mobile));
        ((TextView) a.findViewById(R.id.et_password)).setText(pwd);
        ((TextView) a.findViewById(R.id.et_indentify_code)).setText(server.codes.get(mobile));
        a.findViewById(R.id.btn_login).performClick();
        waitFor(a::isFinishing);
        shadowOf(a).getNextStartedActivity(); // WriteInformationActivity: left unfilled here
        return mobile;
    }
}
