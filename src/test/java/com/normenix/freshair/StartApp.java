/*
 * Opens the splash screen and advances the main looper's clock by three seconds so the splash's
 * delayed hand-off runs. It then takes the login screen and prints the visible text and
 * descriptions of its view tree, depth first.
 */
package com.normenix.freshair;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normenix.freshair.activity.SplanshActivity;
import com.normenix.freshair.activity.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * The README's start command: the cloud stand-in, then the app from its launcher in Robolectric;
 * prints what the login screen shows.
 */
public class StartApp extends CloudTestBase {
    @Test
    public void start() {
        SplanshActivity splash = Robolectric.buildActivity(SplanshActivity.class).setup().get();
        // Runs main-looper tasks due within three seconds; the splash's move to login must fall in
        // that window for next to find LoginActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        LoginActivity login = next(splash, LoginActivity.class);
        System.out.println("Cloud stand-in at " + cloud.url() + "; the login screen shows:");
        print(login.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Returning here also skips the children, since a view that is not visible hides its whole
        // subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText() + (text.getHint() != null ? " (" + text.getHint() + ")" : ""));
        } else if (!(view instanceof ViewGroup) && view.getContentDescription() != null) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
