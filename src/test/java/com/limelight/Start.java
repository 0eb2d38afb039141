package com.limelight;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.limelight.moonlight.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app on this machine: the backend and host stand-ins, then the launcher activity under
 * Robolectric pointed at them. The user accepts the privacy policy; the home screen is written to
 * target/home-screen.png and its texts are printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w820dp-h480dp")
public class Start {
    @Test
    public void start() throws Exception {
        StandIns standIns = new StandIns();
        standIns.cloudHost("CloudPC-1");
        standIns.provideServices();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The consent dialog is added through a posted transaction, so the loop idles the main
        // looper until the tag resolves; the cast below relies on that fragment being a framework
        // DialogFragment, whose getDialog holds the accept button.
        StandIns.waitFor("the privacy policy", () -> home.getFragmentManager().findFragmentByTag("PrivacyPolicyConsent") != null);
        ((DialogFragment) home.getFragmentManager().findFragmentByTag("PrivacyPolicyConsent"))
                .getDialog().findViewById(R.id.btn_accept).performClick();
        // With a condition that is already true, waitFor idles the main looper once for 50 ms and
        // returns, so the work posted by the accept click runs before the screen is drawn.
        StandIns.waitFor("the home screen", () -> true);

        View root = home.getWindow().getDecorView();
        // The decor view's size follows the w820dp-h480dp qualifiers in @Config, and native
        // graphics mode makes draw produce real pixels.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (OutputStream out = new FileOutputStream("target/home-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen (" + root.getWidth() + "x" + root.getHeight() + ") written to target/home-screen.png; it shows:");
        print(root);
        standIns.stop();
    }

    private static void print(View view) {
        // An INVISIBLE or GONE view ends the walk for its whole subtree, so a visible child inside
        // a hidden parent is not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextView subclasses, so their labels print too; empty texts
        // are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
