package it.syreren.android.smypass;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import it.syreren.android.smypass.SmyPass.DataManager;
import it.syreren.android.smypass.SmyPass.MenuItem;
import webservicestub.WebServiceStub;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user does, from SplashActivity, against the web service stand-in, with the
 * process-wide singletons cleared as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** Users of the stand-in's data file: mrossi has two companies, jsmith one. */
    protected static final String USER = "mrossi", PASSWORD = "rossi123";
    protected static final String SINGLE_COMPANY_USER = "jsmith", SINGLE_COMPANY_PASSWORD = "smith456";

    protected static WebServiceStub webService;
    /** The main screen of the last login, to recreate it. */
    protected ActivityController<MainActivity> mainController;

    @Before
    public void newProcess() throws Exception {
        if (webService == null) webService = WebServiceStub.start(0);
        System.setProperty("smypass.webServiceUrl", webService.baseUrl());
        clearStatic(AppDelegate.class, "instance");
        clearStatic(DataManager.class, "instance");
        clearStatic(EventBus.class, "defaultInstance");
        clearStatic(Picasso.class, "singleton");
        Field fileProviderRoots = FileProvider.class.getDeclaredField("sCache");
        fileProviderRoots.setAccessible(true);
        ((Map<?, ?>) fileProviderRoots.get(null)).clear();
    }

    protected static void clearStatic(Class<?> type, String fieldName) throws Exception {
        Field field = type.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Starts the app from SplashActivity, with the manifest's Picasso provider as a device has it. */
    protected ActivityController<LoginActivity> startAppController() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
    }

    protected LoginActivity startApp() {
        return startAppController().get();
    }

    /**
     * Logs in from a new start and returns the main screen, or null when the login failed. The
     * finished login screen is destroyed, as Android does.
     */
    protected MainActivity login(String username, String password) {
        ActivityController<LoginActivity> controller = startAppController();
        final LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.txtUsername)).setText(username);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null || login.findViewById(R.id.btnLogin).isEnabled());
        Intent next = shadowOf(login).getNextStartedActivity();
        if (next == null) return null;
        controller.pause().stop().destroy();
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        return mainController.get();
    }

    /** Runs the main looper, letting background work end, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in time");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static Fragment shownFragment(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
    }

    protected static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.lblTitle)).getText().toString();
    }

    /** Taps the entry with this code in a menu list (MainFragment's or the drawer's). */
    protected static void tapMenuItem(ListView menu, int itemCode) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).itemCode == itemCode) {
                menu.performItemClick(null, i, i);
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + itemCode);
    }
}
