/*
 * Checks where StartPageActivity sends the user. With no stored token its two buttons start the
 * register and login pages. With a token in the Login preferences it starts MainActivity itself
 * and finishes.
 */
package com.telrevan.hongruedu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.telrevan.hongruedu.activity.LoginPageActivity;
import com.telrevan.hongruedu.activity.MainActivity;
import com.telrevan.hongruedu.activity.RegisterPageActivity;
import com.telrevan.hongruedu.activity.StartPageActivity;
import com.telrevan.hongruedu.utils.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartPageActivityTest {

    /**
     * Returns the class name of the latest unconsumed started activity, and throws
     * NullPointerException if there is none.
     */
    private static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void withoutTokenButtonsOpenRegisterAndLogin() {
        Activity a = Robolectric.setupActivity(StartPageActivity.class);
        a.findViewById(R.id.btn_register).performClick();
        assertEquals(RegisterPageActivity.class.getName(), next(a));
        a.findViewById(R.id.btn_login).performClick();
        assertEquals(LoginPageActivity.class.getName(), next(a));
    }

    @Test
    public void withTokenOpensMain() {
        // The token is written before setup so onCreate finds it.
        PreferenceHelper.write(RuntimeEnvironment.getApplication(), "Login", "token", "t");
        Activity a = Robolectric.setupActivity(StartPageActivity.class);
        assertEquals(MainActivity.class.getName(), next(a));
        assertEquals(true, a.isFinishing());
    }
}
