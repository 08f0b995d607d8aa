/*
 * Boots the app in one Robolectric run. It starts a local web service and points
 * smypass.webServiceUrl at it, builds SplashActivity, and advances the main looper two seconds so
 * the splash starts its next activity. It then builds LoginActivity from that intent. The login
 * window is laid out at 480 by 800, drawn into a bitmap and written as PNG. Its visible texts are
 * then printed depth first, and finally the service is stopped.
 */
package it.syreren.android.smypass;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import webservicestub.WebServiceStub;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here, against the web service stand-in: from
 * SplashActivity past the splash to the login screen, whose texts it prints and whose picture it
 * saves to target/login-screen.png. Run by `mvn -Pstart test`; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 asks the service for a free port, and baseUrl then reports the address it
        // actually uses.
        WebServiceStub webService = WebServiceStub.start(0);
        System.setProperty("smypass.webServiceUrl", webService.baseUrl());
        System.out.println("Web service stand-in at " + webService.baseUrl());

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Two seconds of looper time must cover the splash delay; the intent the splash started is
        // then read from its shadow.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        shadowOf(getMainLooper()).idle();

        View screen = login.getWindow().getDecorView();
        // Exact measure specs force the decor view to 480 by 800, matching the bitmap, since no
        // real window sizes it.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/login-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screen: " + login.getClass().getSimpleName());
        printTexts(screen);
        System.out.println("Saved target/login-screen.png");
        webService.stop();
    }

    /**
     * Walks the view tree depth first, skipping any view that is not VISIBLE together with its
     * children. An empty text prints the hint in parentheses instead.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String shown = textView.getText().length() > 0 ? textView.getText().toString() : "(" + textView.getHint() + ")";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
