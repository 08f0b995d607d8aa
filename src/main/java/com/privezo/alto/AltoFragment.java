/*
 * Base fragment that forwards navigation calls to its host, which must be an AltoAppCompatActivity
 * because each forwarding method casts getActivity. It runs the overridable setupFragment once per
 * instance and dismisses the dialogs it registered when destroyed.
 */
package com.privezo.alto;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AltoFragment extends Fragment {
    private boolean isSetup = false;
    /**
     * Weak references, so registering a dialog does not keep it alive; entries already collected
     * are skipped in onDestroy.
     */
    private ArrayList<WeakReference<? extends AlertDialog>> dialogs;
    /**
     * When true, the host's popFragment(null) treats back on this fragment as press-again-to-exit
     * instead of popping.
     */
    public boolean isRootFragment = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogs = new ArrayList<WeakReference<? extends AlertDialog>>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (WeakReference<? extends AlertDialog> dialogWR : dialogs) {
            if (dialogWR.get() != null && dialogWR.get().isShowing()) dialogWR.get().dismiss();
        }
    }
    public void gotoFragment(AltoFragment fragment, String tag, boolean animated) {
        AltoAppCompatActivity activity = ((AltoAppCompatActivity)getActivity());
        activity.gotoFragment(fragment, tag, animated);
    }

    public void pushFragment(AltoFragment fragment, String tag, boolean animated) {
        AltoAppCompatActivity activity = ((AltoAppCompatActivity)getActivity());
        activity.pushFragment(fragment, tag, animated);
    }

    public void popFragment(String tag) {
        AltoAppCompatActivity activity = ((AltoAppCompatActivity)getActivity());
        activity.popFragment(tag);
    }

    public void popToRoot() {
        AltoAppCompatActivity activity = ((AltoAppCompatActivity)getActivity());
        activity.popToRoot();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated can run again when the view is rebuilt on the same instance, and
        // isSetup keeps setup to the first call; a new instance starts unset again.
        if (!isSetup) setupFragment(savedInstanceState);
        isSetup = true;
    }

    public void setupFragment(Bundle savedInstanceState) {

    }

    public void showDialog(AlertDialog dialog) {
        addDialog(dialog);
        dialog.show();
    }

    public void addDialog(AlertDialog dialog) {
        // Needs onCreate to have run, since dialogs is created there.
        dialogs.add(new WeakReference<AlertDialog>(dialog));
    }

    public AltoAppCompatActivity.DataRetainerFragment getDataRetainerFragment() {
        return ((AltoAppCompatActivity)getActivity()).dataRetainerFragment;
    }
}
