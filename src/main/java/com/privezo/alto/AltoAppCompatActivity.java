/*
 * Base activity that shows fragments in the single R.id.mainFragmentContainer and moves between
 * them through direct calls or through EventBus events it receives while started. Fragments are
 * replaced, pushed onto the back stack under their tag, or popped, and a fragment implementing
 * BackButtonInterface can refuse a pop. Back on a root fragment, or in an isLonelyActivity, shows
 * a toast first and exits only on a second press within backToExitToastTime. A retained headless
 * DataRetainerFragment, found again through the saved state, keeps a shared key-value snapshot
 * across recreation.
 */
package com.privezo.alto;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.AnimRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import it.syreren.android.smypass.AppDelegate;
import it.syreren.android.smypass.R;
import it.syreren.android.smypass.SplashActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AltoAppCompatActivity extends AppCompatActivity {
    public AltoFragment rootFragment;
    /**
     * Dialogs listed here are dismissed in onDestroy if still showing; this class never adds to
     * the list itself.
     */
    public ArrayList<AlertDialog> dialogs;
    /**
     * When true, back never pops fragments and goes straight to the press-again-to-exit check.
     */
    public boolean isLonelyActivity = false;
    /**
     * When true, the toast is skipped and the first qualifying back press goes to the default back
     * handling.
     */
    public boolean backWithoutAsk = false;
    /**
     * Passed to setCustomAnimations in this order for animated transitions; onCreate sets the
     * defaults, so a subclass changes them after super.onCreate.
     */
    @AnimRes public int enterAnimation;
    @AnimRes public int exitAnimation;
    @AnimRes public int popEnterAnimation;
    @AnimRes public int popExitAnimation;
    public DataRetainerFragment dataRetainerFragment;
    private final int BACK_TO_EXIT_DEFAULT_TOAST_TIME_MS = 2000;
    private int backToExitToastTime = BACK_TO_EXIT_DEFAULT_TOAST_TIME_MS;
    /**
     * Set by a first back press that would exit and cleared by a Handler after
     * backToExitToastTime, so only a second press inside that window exits.
     */
    private boolean nextBackShouldExit = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialogs            = new ArrayList<AlertDialog>();
        enterAnimation     = R.anim.enter_from_right;
        exitAnimation      = R.anim.exit_to_left;
        popEnterAnimation  = R.anim.enter_from_left;
        popExitAnimation   = R.anim.exit_to_right;
        initializeDataRetainerFragment(savedInstanceState);

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                AltoAppCompatActivity.this.onBackStackChanged();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only a started activity is registered, so a stopped one in the back stack is not
        // navigated by events meant for the one in front.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (AlertDialog dialog : dialogs) if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /**
     * Posted on the EventBus to navigate the started activity; each event type maps to one onEvent
     * handler below.
     */
    public static class GotoFragmentEvent {
        public final Fragment fragment;
        public final boolean animated;
        public final String fragmentTag;

        public GotoFragmentEvent(Fragment fragment, String fragmentTag, boolean animated) {
            this.fragment = fragment;
            this.fragmentTag = fragmentTag;
            this.animated = animated;
        }
    }

    public static class PushFragmentEvent {
        public final Fragment fragment;
        public final boolean animated;
        public final String fragmentTag;

        public PushFragmentEvent(Fragment fragment, String fragmentTag, boolean animated) {
            this.fragment = fragment;
            this.fragmentTag = fragmentTag;
            this.animated = animated;
        }
    }

    public static class PopFragmentEvent {
        public final String fragmentTag;

        public PopFragmentEvent(String fragmentTag) {
            this.fragmentTag = fragmentTag;
        }
    }

    public static class PopToRootEvent {}


    /**
     * Subscribed with the default thread mode, so the fragment transaction runs on the thread that
     * posted the event.
     */
    @Subscribe
    public void onEvent(GotoFragmentEvent event) {
        gotoFragment(event.fragment, event.fragmentTag, event.animated);
    }

    @Subscribe
    public void onEvent(PushFragmentEvent event) {
        pushFragment(event.fragment, event.fragmentTag, event.animated);
    }

    @Subscribe
    public void onEvent(PopFragmentEvent event) {
        popFragment(event.fragmentTag);
    }

    @Subscribe
    public void onEvent(PopToRootEvent event) {
        popToRoot();
    }

    /**
     * Replaces the container's contents without a back stack entry, so back cannot return to what
     * was shown before.
     */
    public void gotoFragment(Fragment fragment, String tag, boolean animated) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (animated) fragmentTransaction.setCustomAnimations(enterAnimation, exitAnimation, popEnterAnimation, popExitAnimation);
        fragmentTransaction.replace(R.id.mainFragmentContainer, fragment, tag);
        fragmentTransaction.commit();
    }

    /**
     * Adds on top of the current fragment, which stays underneath, and records a back stack entry
     * named by tag for popFragment(tag) to target.
     */
    public void pushFragment(Fragment fragment, String tag, boolean animated) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (animated) fragmentTransaction.setCustomAnimations(enterAnimation, exitAnimation, popEnterAnimation, popExitAnimation);
        fragmentTransaction.add(R.id.mainFragmentContainer, fragment, tag);
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commit();
    }

    /**
     * With a tag, pops every entry above the one named by tag unless that fragment vetoes through
     * shouldBack. Without a tag, a root AltoFragment in the container goes through
     * press-again-to-exit, and anything else pops the top entry, subject to the same veto.
     */
    public void popFragment(String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (tag != null) {
            Fragment mainFragment = getSupportFragmentManager().findFragmentByTag(tag);

            if (mainFragment == null || !BackButtonInterface.class.isAssignableFrom(mainFragment.getClass()) || ((BackButtonInterface) mainFragment).shouldBack()) {
                // Flag 0 leaves the named entry itself on the stack.
                fragmentManager.popBackStack(tag, 0);
            }
        } else {
            Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
            if (mainFragment != null && AltoFragment.class.isAssignableFrom(mainFragment.getClass()) && ((AltoFragment)mainFragment).isRootFragment) {
                if (nextBackShouldExit || backWithoutAsk) {
                    super.onBackPressed();
                } else {
                    AltoUtil.showToast(this, getString(R.string.back_again_to_exit));
                    nextBackShouldExit = true;
                    // After backToExitToastTime ms, 2000 by default, the flag resets, so a second
                    // press at 2500 ms shows the toast again instead of exiting.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nextBackShouldExit = false;
                        }
                    }, backToExitToastTime);
                }
            } else {
                if (mainFragment == null || !BackButtonInterface.class.isAssignableFrom(mainFragment.getClass()) || ((BackButtonInterface) mainFragment).shouldBack()) {
                    fragmentManager.popBackStack();
                }
            }
        }
    }

    /**
     * Pops every back stack entry, undoing each pushFragment still on the stack and leaving
     * fragments placed without an entry, such as by gotoFragment.
     */
    public void popToRoot() {
        // With a null name every back stack entry is popped.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onBackPressed() {
        // An isLonelyActivity skips fragment popping and uses the same press-again-to-exit steps
        // as popFragment's root case.
        if (isLonelyActivity) {
            if (nextBackShouldExit || backWithoutAsk) {
                super.onBackPressed();
            } else {
                AltoUtil.showToast(this, getString(R.string.back_again_to_exit));
                nextBackShouldExit = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nextBackShouldExit = false;
                    }
                }, backToExitToastTime);
            }
        } else {
            popFragment(null);
        }
    }

    public void onBackStackChanged() {

    }


    /**
     * Headless fragment that setRetainInstance keeps across configuration changes, holding a
     * Snapshot map that fragments reach through AltoFragment.getDataRetainerFragment.
     */
    public static class DataRetainerFragment extends Fragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            // Runs once per retained instance, so the snapshot survives recreation; it stays null
            // until the committed add has executed.
            snapshot = new Snapshot();
        }


        public static class Snapshot extends HashMap<String, Object> {

        }
        public Snapshot snapshot;
    }

    /**
     * Reuses the instance that onSaveInstanceState stored under the key "DataRetainerFragment";
     * only when none comes back is a new one created and added with that same tag.
     */
    private void initializeDataRetainerFragment(Bundle savedInstanceState) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState != null) {
            dataRetainerFragment = ((DataRetainerFragment)fragmentManager.getFragment(savedInstanceState,"DataRetainerFragment"));
        }
        if (dataRetainerFragment == null) {
            dataRetainerFragment = new DataRetainerFragment();
            fragmentManager.beginTransaction().add(dataRetainerFragment, "DataRetainerFragment").commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getSupportFragmentManager().putFragment(outState, "DataRetainerFragment", dataRetainerFragment);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


    }

    /**
     * Implemented by fragments that may refuse popFragment; returning false keeps them on screen.
     */
    public interface BackButtonInterface {
        boolean shouldBack();
    }

    /**
     * When AppDelegate's isInitialized is false, starts SplashActivity in a new task that clears
     * the current one, ending this activity too, and returns true; otherwise returns false.
     */
    public boolean checkIfAndroidKilledMyApp() {
        if (!AppDelegate.getInstance().isInitialized) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }
        return false;
    }
}
