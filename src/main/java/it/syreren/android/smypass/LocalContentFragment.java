/*
 * Shows the contents saved on the device in a list and routes each tap by content type. PDFs go to
 * an external viewer through a FileProvider content URI, while tech sheets and trouble shootings
 * are pushed as fragments in local-content mode. The view is inflated once and kept in rootView.
 * The adapter is built in setupFragment, which uses listView and so needs the view created first.
 * A confirmed long press deletes the content through DataManager and reloads the adapter from a
 * fresh list.
 */
package it.syreren.android.smypass;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.privezo.alto.AltoFragment;
import com.privezo.alto.AltoUtil;

import it.syreren.android.smypass.SmyPass.DataManager;
import it.syreren.android.smypass.SmyPass.LocalContent;
import it.syreren.android.smypass.adapters.LocalContentsListAdapter;

import java.io.File;

/**
 * Lists the contents saved on the device. A tap opens one, a long press offers to delete it.
 */
public class LocalContentFragment extends AltoFragment {

    /**
     * FileProvider authority used to share saved PDFs with other apps.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "it.syreren.android.smypass.files";

    private View rootView;
    private ListView listView;
    private LocalContentsListAdapter localContentsListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRootFragment = true;
        // Without this, onCreateOptionsMenu is never called, so the toolbar title below would not
        // be set.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Portrait is requested on every call, including when the kept view is returned.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // A repeat call on the same fragment instance returns the existing view, so the listeners
        // are attached only once.
        if (rootView != null) return rootView;

        rootView = inflater.inflate(R.layout.fragment_local_content, null);

        listView = rootView.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LocalContent localContent = (LocalContent) localContentsListAdapter.getItem(position);
                // getItem may return null, and then the tap is ignored.
                if (localContent != null) openLocalContent(localContent);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                LocalContent localContent = (LocalContent) localContentsListAdapter.getItem(position);
                if (localContent != null) askToDelete(localContent.realmGet$contentUuid());
                // Returning true consumes the long press, so it is not also handled as a normal
                // click.
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The title label lives in the activity's toolbar, not in this fragment's view.
        TextView lblTitle = getActivity().findViewById(R.id.toolbar).findViewById(R.id.lblTitle);
        lblTitle.setText(getString(R.string.menu_local_content));

        // Clearing the menu leaves this screen with no action items, whatever other fragments
        // added.
        menu.clear();
    }

    @Override
    public void setupFragment(Bundle savedInstanceState) {
        // DataManager is read once here; later changes reach the list only through updateData, as
        // in askToDelete.
        localContentsListAdapter = new LocalContentsListAdapter(getContext(), DataManager.getLocalContents());
        listView.setAdapter(localContentsListAdapter);
    }

    private void openLocalContent(LocalContent localContent) {
        // A content type that matches none of the cases is ignored.
        switch (localContent.realmGet$contentType()) {
            case LocalContent.LOCAL_CONTENT_TYPE_PDF:
                // getUriForFile throws IllegalArgumentException if the authority or the file's
                // path does not match the app's FileProvider configuration.
                Uri pdfUri = FileProvider.getUriForFile(getContext().getApplicationContext(), FILE_PROVIDER_AUTHORITY, new File(localContent.getLocalPath(getContext())));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(pdfUri, "application/pdf");
                // Grants the chosen viewer read access to the content URI; without it, the viewer
                // cannot open the file.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    // Any exception from starting the chooser shows a warning instead of crashing
                    // the screen.
                    startActivity(Intent.createChooser(intent, "Open File"));
                } catch (Exception e) {
                    AltoUtil.showWarning(getContext(), getString(R.string.error_opening_file));
                }
                break;
            case LocalContent.LOCAL_CONTENT_TYPE_TECH_SHEET:
                // Tech sheets and trouble shootings share the argument setup in localModeFragment
                // and differ only in fragment class and tag.
                pushFragment(localModeFragment(new TechSheetFragment(), localContent), "techSheetFragment", true);
                break;
            case LocalContent.LOCAL_CONTENT_TYPE_TROUBLE_SHOOTING:
                pushFragment(localModeFragment(new TroubleShootingFragment(), localContent), "troubleShootingFragment", true);
                break;
        }
    }

    /**
     * Sets isLocalContentMode to true and localContentUuid to the content's UUID, replacing any
     * arguments the fragment had, and returns the same fragment.
     */
    private AltoFragment localModeFragment(AltoFragment fragment, LocalContent localContent) {
        Bundle args = new Bundle();
        args.putBoolean("isLocalContentMode", true);
        args.putString("localContentUuid", localContent.realmGet$contentUuid());
        fragment.setArguments(args);
        return fragment;
    }

    private void askToDelete(final String localContentUuid) {
        // One listener serves both buttons: only the positive button deletes, and either button
        // dismisses the dialog.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    DataManager.deleteLocalContent(getContext(), localContentUuid, true);
                    // The whole list is reloaded after deleting by UUID, so the removed row
                    // disappears.
                    localContentsListAdapter.updateData(DataManager.getLocalContents());
                }
                dialog.dismiss();
            }
        };

        showDialog(new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.attention))
                .setMessage(getString(R.string.delete_local_content_warning))
                .setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener)
                .create());
    }
}
