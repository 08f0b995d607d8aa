/*
 * Shows the steps of a trouble shooting, loaded either from the web service for a datasheet or
 * from previously saved local content, and can save the fetched steps as local content. onCreate
 * picks the mode from the arguments. Local mode loads the trouble shooting at once, while remote
 * mode keeps the datasheet for reloadData. A fetched result gets an intro row holding the
 * datasheet title as its first step, then refreshData hands the steps to the adapter. The download
 * menu item, offered only in remote mode, copies each step into a new LocalContent record and
 * saves it through DataManager.
 */
package it.syreren.android.smypass;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.privezo.alto.AltoFragment;
import com.privezo.alto.AltoReturnCode;
import com.privezo.alto.AltoUtil;

import it.syreren.android.smypass.SmyPass.DataManager;
import it.syreren.android.smypass.SmyPass.Datasheet;
import it.syreren.android.smypass.SmyPass.LocalContent;
import it.syreren.android.smypass.SmyPass.LocalContentContent;
import it.syreren.android.smypass.SmyPass.TroubleShooting;
import it.syreren.android.smypass.SmyPass.TroubleShootingContent;
import it.syreren.android.smypass.adapters.TroubleShootingDetailsListAdapter;
import it.syreren.android.smypass.webservice.WebServiceAction;
import it.syreren.android.smypass.webservice.WebServiceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class TroubleShootingFragment extends AltoFragment implements WebServiceManager.WebServiceManagerDelegateGetTroubleShootingDetails {

    private View rootView;
    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private TroubleShootingDetailsListAdapter troubleShootingDetailsListAdapter;

    private TroubleShooting currentTroubleShooting;
    private Datasheet datasheet;
    /**
     * Fixed in onCreate. It decides where the steps come from and whether the download menu is
     * offered.
     */
    private boolean isLocalContentMode;

    private WebServiceAction getTroubleShootingAction;

    private WebServiceManager webServiceManager;

    // fragment life cycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webServiceManager = AppDelegate.getInstance().webServiceManager;
        webServiceManager.addDelegate(this);

        Bundle args = getArguments();
        // Arguments must be present; a missing flag means remote mode.
        isLocalContentMode = args.getBoolean("isLocalContentMode", false);

        if (isLocalContentMode) {
            // If no local content matches the uuid, currentTroubleShooting stays null.
            LocalContent localContent = DataManager.getLocalContent(args.getString("localContentUuid"));
            if (localContent != null) {
                currentTroubleShooting = localContent.getTroubleShooting(getContext());
            }
        } else {
            datasheet = (Datasheet) args.getSerializable("datasheet");
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // forzatura portrait mode
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Returns the already built layout when the view is requested again, so the list and
        // listeners are kept.
        if (rootView != null) {
            return rootView;
        }

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_tech_sheet, null);

        listView = rootView.findViewById(R.id.listView);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        // In local mode there is no datasheet, so reloadData only stops the spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // cambio la label
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        TextView txtTitle = toolbar.findViewById(R.id.lblTitle);
        txtTitle.setText(getString(R.string.trouble_shootings));

        menu.clear();

        // Local mode shows no download action.
        if (!isLocalContentMode) {
            inflater.inflate(R.menu.techsheet_fragment_right_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        if (item.getItemId() == R.id.action_download_techsheet && currentTroubleShooting != null
                && currentTroubleShooting.contents != null) {
            downloadTroubleshooting();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        webServiceManager.removeDelegate(this);
    }

    // setup del fragment
    @Override
    public void setupFragment(Bundle savedInstanceState) {
        // A first start in local mode shows the content loaded in onCreate. In remote mode it
        // shows an empty trouble shooting while the request runs. A restore shows the saved object
        // without a request.
        if (savedInstanceState == null) {
            // start primario (da menu) non è arrivato nessun dato
            if (isLocalContentMode) {
                refreshData();
            }
            else {
                swipeRefreshLayout.setRefreshing(true);
                currentTroubleShooting = new TroubleShooting();
                reloadData();
            }
        } else {
            // è stato fatto il restore
            currentTroubleShooting = (TroubleShooting) savedInstanceState.getSerializable("currentTroubleShooting");

            refreshData();
        }
    }

    private void refreshData() {
        // A missing trouble shooting, such as deleted local content, shows the placeholder row.
        ArrayList<TroubleShootingContent> contents = currentTroubleShooting != null ? currentTroubleShooting.contents : null;
        if (listView.getAdapter() != null) {
            troubleShootingDetailsListAdapter.updateData(contents);
            troubleShootingDetailsListAdapter.notifyDataSetChanged();
        } else {
            troubleShootingDetailsListAdapter = new TroubleShootingDetailsListAdapter(getContext(), contents);
            listView.setAdapter(troubleShootingDetailsListAdapter);
            troubleShootingDetailsListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The whole trouble shooting is saved, including the intro row added after fetching.
        outState.putSerializable("currentTroubleShooting", currentTroubleShooting);
    }

    private void reloadData() {
        // local content has no datasheet to reload from
        if (datasheet == null) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        // The returned action is kept so the callbacks can recognise their own response.
        getTroubleShootingAction = webServiceManager.getTroubleShootingDetails(datasheet.datasheetId);
    }

    // datasource delegate
    @Override
    public void didGetTroubleShootingDetails(WebServiceAction webServiceAction, TroubleShooting troubleShooting) {
        // Only the response to this fragment's pending request is accepted, since other screens
        // share the manager. Once it has been handled, later ones are ignored.
        if (webServiceAction != getTroubleShootingAction) {
            return;
        }

        getTroubleShootingAction = null;
        swipeRefreshLayout.setRefreshing(false);

        currentTroubleShooting = troubleShooting;
        // The intro row carries only the datasheet title and goes in at index 0. For example, 3
        // returned steps give 4 rows with the title first. This row is also copied by a later
        // download, with whatever stepOrder a new TroubleShootingContent has.
        TroubleShootingContent introTroubleShootingContent = new TroubleShootingContent();
        introTroubleShootingContent.stepDescription = datasheet.title;
        // contents must be non-null here, or the insert fails.
        currentTroubleShooting.contents.add(0, introTroubleShootingContent);
        refreshData();
    }

    @Override
    public void didFailGetTroubleShootingDetails(WebServiceAction webServiceAction, AltoReturnCode altoReturnCode) {
        if (webServiceAction != getTroubleShootingAction) {
            return;
        }

        getTroubleShootingAction = null;
        swipeRefreshLayout.setRefreshing(false);

        // Errors are reported through the manager's shared failure handler; the list keeps what it
        // showed before.
        WebServiceManager.manageWebServiceFail(getActivity(), altoReturnCode, getString(R.string.error_retrieving_data), null);
    }

    private void downloadTroubleshooting() {
        LocalContent localContent = new LocalContent();
        // The random uuid also serves as the file name. Each download creates a new record, even
        // when the same datasheet was saved before.
        localContent.contentUuid =  UUID.randomUUID().toString();
        localContent.contentType = LocalContent.LOCAL_CONTENT_TYPE_TROUBLE_SHOOTING;
        localContent.fileName = localContent.contentUuid;
        localContent.title = datasheet.title;
        localContent.downloadDate = new Date();

        ArrayList<LocalContentContent> localContentContents = new ArrayList<>();
        // One record is made per step, linked to the parent by its uuid. The title is left null,
        // and the step description and order are copied.
        for (TroubleShootingContent troubleShootingContent : currentTroubleShooting.contents) {
            LocalContentContent localContentContent = new LocalContentContent();
            localContentContent.localContentUuid = localContent.contentUuid;
            localContentContent.uuid = UUID.randomUUID().toString();
            localContentContent.title = null;
            localContentContent.contentDescription = troubleShootingContent.stepDescription;
            localContentContent.documentOrder = troubleShootingContent.stepOrder;
            localContentContents.add(localContentContent);
        }

        // The parent and all its step records are saved in one call.
        DataManager.saveLocalContent(localContent, localContentContents);

        AltoUtil.showToast(getContext(), getString(R.string.file_saved));

    }

    @Override
    public void didProgress(WebServiceAction action, float progress) {

    }
}
