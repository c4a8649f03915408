package com.drabenor.checkout;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host does, under Robolectric: the stand-in order API server, then the
 * Episode app's part (EpisodeAPI.launchBlurbShadowApp with a cover image file that it writes),
 * then the shipping screen that this started. Prints the texts of that screen. Only the README's
 * start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartCheckout {

    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAccount(new Account("reader@example.com", "example"));

        Activity episode = Robolectric.buildActivity(Activity.class).setup().get();
        EpisodeAPI.launchBlurbShadowApp(episode, "episode-1", "USD", "7x7", "softcover",
                "My Summer", TestSupport.image("cover"), null, null);
        Activity screen = Robolectric.buildActivity(MainShadowActivity.class,
                shadowOf(episode).getNextStartedActivityForResult().intent).setup().get();
        System.out.println("Started " + screen.getClass().getSimpleName() + ":");
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
