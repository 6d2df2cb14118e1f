/*
 * Process-wide singleton that keeps the open screens in creation order; BaseActivity adds each
 * screen on create and removes it on destroy. The finish methods only ask screens to finish, so
 * entries remain until each screen's onDestroy removes them.
 */
package com.telrevan.hongruedu.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Use:打开着的页面栈
 */
public class ActivityUtil {

    private static final ActivityUtil instance = new ActivityUtil();
    private final Stack<Activity> activityStack = new Stack<>();

    public static ActivityUtil getAppManager() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * 结束最后打开的页面
     */
    public void finishActivity() {
        if (!activityStack.isEmpty()) {
            // The last element is the most recently created screen still present.
            activityStack.lastElement().finish();
        }
    }

    public void finishActivity(Class<?> cls) {
        // Loops over a copy so the stack can change while screens finish without breaking the
        // loop. The class must match exactly, so subclasses of cls are not finished.
        for (Activity activity : new ArrayList<>(activityStack)) {
            if (activity.getClass().equals(cls)) {
                activity.finish();
            }
        }
    }

    public void finishAllActivity() {
        for (Activity activity : new ArrayList<>(activityStack)) {
            activity.finish();
        }
    }

    public int getActivityCount() {
        return activityStack.size();
    }
}
