package com.solderio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: `mvn -q test -Dtest=Launch` opens the launcher
 * activity and prints the text of each view shown on its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** The activity that the package manager's launch intent names, created and resumed. */
    static Activity start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent in = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Class<? extends Activity> cls =
                Class.forName(in.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, in).setup().get();
    }

    @Test
    public void launch() throws Exception {
        Activity a = start();
        print(a.getWindow().getDecorView());
    }

    private static void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int k = 0; k < g.getChildCount(); k++) print(g.getChildAt(k));
        }
    }
}
