/*
 * Shows a list of datasheets of one type, fetched through the web service manager with a search
 * filter, and in landscape a tappable synoptic image whose points narrow that filter. The search
 * fragment or a synoptic tap sets currentFilter, reloadData starts a request and keeps its action,
 * and didGetDatasheetCollection accepts only that action's result before refreshData redraws the
 * synoptic and the list. Picking an item opens a PDF, video or detail screen, or downloads the PDF
 * through the data manager, whose callbacks are matched on the stored download action. They drive
 * a progress dialog and save the local content record.
 */
package it.syreren.android.smypass;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privezo.alto.AltoFragment;
import com.privezo.alto.AltoReturnCode;
import com.privezo.alto.AltoUtil;
import com.squareup.picasso.Picasso;

import it.syreren.android.smypass.SmyPass.DataManager;
import it.syreren.android.smypass.SmyPass.Datasheet;
import it.syreren.android.smypass.SmyPass.DatasheetCollection;
import it.syreren.android.smypass.SmyPass.DatasheetSearchFilter;
import it.syreren.android.smypass.SmyPass.Keyword;
import it.syreren.android.smypass.SmyPass.LocalContent;
import it.syreren.android.smypass.SmyPass.SerieTag;
import it.syreren.android.smypass.SmyPass.SynopticPoi;
import it.syreren.android.smypass.adapters.DatasheetsListAdapter;
import it.syreren.android.smypass.webservice.DownloadedFile;
import it.syreren.android.smypass.webservice.WebServiceAction;
import it.syreren.android.smypass.webservice.WebServiceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class DatasheetsFragment extends AltoFragment implements SearchDatasheetFragment.SearchDatasheetFragmentListener, DatasheetsListAdapter.DatasheetsListAdapterListener, WebServiceManager.WebServiceManagerDelegateGetDatasheetCollection, DataManager.DataManagerInterface {

    /**
     * Half-width of the hit box around each synoptic point, as a fraction of the drawn image's
     * width and height: a touch at normalized (0.55, 0.30) hits a point at (0.50, 0.25) because
     * both gaps are 0.05.
     */
    private static final float SYNOPTIC_TOUCH_TOLERANCE_PERC = 0.10f;

    private LinearLayout datasheetsContainer;
    private ViewGroup synopticContainer;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View rootView;
    private ListView listView;
    private DatasheetsListAdapter datasheetsListAdapter;
    private TextView lblSynopticTitle;
    private Button btnPrevSynoptic;

    /**
     * Starts true because the search panel is shown first; the menu toggle and
     * didGetDatasheetCollection read it to decide whether to slide the panel in or out.
     */
    private boolean isSearchFragmentVisible = true;
    private int searchFragmentHeight;

    private WebServiceManager webServiceManager;
    /**
     * Filter sent on every reload. Its datasheetType comes from the arguments and is forced again
     * on each search, while synoptic taps change only synopticId.
     */
    private DatasheetSearchFilter currentFilter;
    /**
     * Last collection received; null until the first successful response, and left as it is when a
     * response carries null.
     */
    private DatasheetCollection currentDatasheetCollection;

    private ImageView imgSynoptic;
    /**
     * Action of the request in flight; the result callbacks drop any action that is not this one,
     * so a newer reload supersedes an older one.
     */
    private WebServiceAction getDatasheetAction;

    public int datasheetType; //1: Tech sheets, otherwise trouble shootings
    /**
     * Download in progress, started here or picked up from the data manager in setupFragment; the
     * progress, success and failure callbacks match against it.
     */
    private WebServiceAction downloadAction;
    private SearchDatasheetFragment searchDatasheetFragment;

    private AlertDialog progressDialog;
    /**
     * Record of the PDF being downloaded. It is built before the download starts, saved when the
     * download completes, and kept in saved state so a recreated fragment can still save it.
     */
    private LocalContent localContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isRootFragment = true;
        webServiceManager = AppDelegate.getInstance().webServiceManager;
        webServiceManager.addDelegate(this);

        currentFilter = new DatasheetSearchFilter();
        // The arguments must carry datasheetType; copying it into the filter limits requests to
        // that type.
        datasheetType = getArguments().getInt("datasheetType");
        currentFilter.datasheetType = datasheetType;

        setHasOptionsMenu(true);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Tablets may rotate so the landscape synoptic can appear; phones stay portrait, where
        // refreshData hides the synoptic.
        if(AltoUtil.isTablet(getContext())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        else
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        // The view is built once and returned again when the view is recreated, so the listeners
        // and the adapter survive a return from a pushed fragment.
        if(rootView != null) return rootView;

        rootView = inflater.inflate(R.layout.fragment_datasheets, null);
        datasheetsContainer = rootView.findViewById(R.id.datasheetsContainer);

        lblSynopticTitle = rootView.findViewById(R.id.lblSynopticTitle);
        imgSynoptic = rootView.findViewById(R.id.imgSynoptic);
        imgSynoptic.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // With no points or no loaded drawable there is nothing to hit.
                if(currentDatasheetCollection.synopticPois == null || currentDatasheetCollection.synopticPois.size() <= 0 || imgSynoptic.getDrawable() == null) return false;

                // Raw screen coordinates become offsets from the image view's top-left corner.
                int[] imgScreenPos = new int[2];
                imgSynoptic.getLocationOnScreen(imgScreenPos);
                float inputX =  event.getRawX() - imgScreenPos[0];
                float inputY =  event.getRawY() - imgScreenPos[1];

                float imgLayoutWidth = (float) imgSynoptic.getMeasuredWidth();
                float imgLayoutHeight = (float) imgSynoptic.getMeasuredHeight();
                float imgWidth = (float) imgSynoptic.getDrawable().getIntrinsicWidth();
                float imgHeight = (float) imgSynoptic.getDrawable().getIntrinsicHeight();
                float imgAspectRatio = imgWidth / imgHeight;

                float horizontalPadding = 0.0f;
                float verticalPadding = 0.0f;

                //The image is scaled to fit within the parent layout. There may be some padding
                //on the axis where the image is relatively shorter than the view
                if(imgAspectRatio >= imgLayoutWidth / imgLayoutHeight)
                {
                    //The image should fill the parent's width
                    verticalPadding = (imgLayoutHeight - imgLayoutWidth / imgAspectRatio) / 2;
                }
                else
                {
                    //The image should fill the parent's height
                    horizontalPadding = (imgLayoutWidth - imgAspectRatio * imgLayoutHeight) / 2;
                }

                // Shrinking to the drawn area and shifting by the padding turns the touch into a
                // 0..1 position on the picture. With a 1000x500 view and an 800x800 image, the
                // ratio 1 is below 2, so horizontalPadding is (1000-500)/2=250, and a touch at
                // x=500 maps to (500-250)/500=0.5.
                imgLayoutWidth -= 2 * horizontalPadding;
                imgLayoutHeight -= 2 * verticalPadding;

                inputX -= horizontalPadding;
                inputY -= verticalPadding;

                inputX /= imgLayoutWidth;
                inputY /= imgLayoutHeight;

                for(SynopticPoi p: currentDatasheetCollection.synopticPois)
                {
                    // Point positions are in the drawable's intrinsic pixels, so dividing by the
                    // intrinsic size puts them on the same 0..1 scale as the touch.
                    float poiX = p.posX / imgWidth;
                    float poiY = p.posY / imgHeight;

                    // The first point within tolerance on both axes wins: its id becomes the
                    // filter's synopticId, and a reload starts with the spinner shown.
                    if(Math.abs(inputX - poiX) <= SYNOPTIC_TOUCH_TOLERANCE_PERC && Math.abs(inputY - poiY) <= SYNOPTIC_TOUCH_TOLERANCE_PERC)
                    {
                        currentFilter.synopticId = p.poiId;
                        swipeRefreshLayout.setRefreshing(true);
                        reloadData();
                        break;
                    }
                }

                return false;
            }
        });

        btnPrevSynoptic = rootView.findViewById(R.id.btnPrevSynoptic);
        btnPrevSynoptic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentDatasheetCollection != null)
                {
                    // Goes back one synoptic level by reloading with the collection's
                    // previousSynopticId; refreshData shows this button only when that id is 0 or
                    // more.
                    currentFilter.synopticId = currentDatasheetCollection.previousSynopticId;
                    swipeRefreshLayout.setRefreshing(true);
                    reloadData();
                }
            }
        });

        listView = rootView.findViewById(R.id.listView);
        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Datasheet datasheet = (Datasheet) datasheetsListAdapter.getItem(position);
                if(datasheet != null) {
                    // Items with a PDF offer a choice between opening and downloading; the others
                    // go straight to openDatasheet.
                    if(datasheet.pdfUrl != null)
                    {
                        showOptionDialog(datasheet);
                    }
                    else
                    {
                        openDatasheet(datasheet);
                    }
                }
            }
        });

        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads with currentFilter unchanged.
                reloadData();
            }
        });

        synopticContainer = rootView.findViewById(R.id.synopticContainer);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        TextView lblTitle = toolbar.findViewById(R.id.lblTitle);
        // Any datasheetType other than the tech sheet constant shows the trouble shootings title.
        lblTitle.setText(getString(datasheetType == Datasheet.DATASHEET_TYPE_TECH_SHEET ? R.string.tech_sheets : R.string.trouble_shootings));

        // Clearing first drops items left by other fragments before this fragment's menu is
        // inflated.
        menu.clear();
        inflater.inflate(R.menu.datasheet_fragment_right_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_show_search_fragment:

                if(isSearchFragmentVisible)
                {
                    hideSearchView();
                }
                else
                {
                    showSearchView();
                }

                break;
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
        // Undoes addDelegate from onCreate and addListener from setupFragment or
        // downloadPdfDatasheet.
        webServiceManager.removeDelegate(this);
        DataManager.getInstance(null).removeListener(this);
    }

    @Override
    public void setupFragment(Bundle savedInstanceState) {

        // A download started before the fragment was recreated is picked up again: the listener is
        // registered anew and the dialog shows the action's last progress.
        downloadAction = DataManager.getInstance(null).downloadAction;
        if(downloadAction != null)
        {
            DataManager.getInstance(null).addListener(this);
            showDownloadProgressPopup(downloadAction.progress);
        }

        if(savedInstanceState != null)
        {
            // The saved filter replaces the default one and is reloaded straight away. The record
            // of a PDF still downloading comes back too, so it is saved when the download ends.
            currentFilter = (DatasheetSearchFilter)savedInstanceState.getSerializable("currentFilter");
            localContent = (LocalContent)savedInstanceState.getSerializable("localContent");
            swipeRefreshLayout.setRefreshing(true);
            reloadData();
        }

        setupSearchView(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The search fragment is stored through the fragment manager only while it is added, since
        // putFragment needs a fragment held by that manager.
        if(searchDatasheetFragment != null && searchDatasheetFragment.isAdded()) {
            FragmentManager fragmentSupport = getActivity().getSupportFragmentManager();
            fragmentSupport.putFragment(outState, "searchDatasheetFragment", searchDatasheetFragment);
        }

        outState.putSerializable("currentFilter", currentFilter);
        outState.putSerializable("localContent", localContent);
    }

    //Setup the Filter Fragment.
    private void setupSearchView(Bundle savedInstanceState)
    {
        // On restore the same search fragment is fetched back from the manager; otherwise a new
        // one is made.
        if(savedInstanceState != null)
        {
            FragmentManager fragmentSupport = getActivity().getSupportFragmentManager();
            searchDatasheetFragment = (SearchDatasheetFragment)fragmentSupport.getFragment(savedInstanceState, "searchDatasheetFragment");
        }
        else
        {
            searchDatasheetFragment = new SearchDatasheetFragment();
        }

        // The synoptic stays hidden until a collection arrives and refreshData decides by
        // orientation.
        synopticContainer.setVisibility(View.GONE);
        searchDatasheetFragment.addListener(this);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replacing with a fixed tag swaps out any search fragment already in the container.
        fragmentTransaction.replace(R.id.searchFragmentContainer, searchDatasheetFragment, "searchDatasheetFragment");
        fragmentTransaction.commit();
    }

    private void reloadData()
    {
        // Overwriting the stored action makes the callbacks ignore the result of any earlier
        // request.
        getDatasheetAction = webServiceManager.getDatasheetCollection(currentFilter);
    }

    private void refreshData()
    {
        //Refresh the synoptic
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // The synoptic is shown only in landscape; in portrait the bitmap is cleared and the
            // container hidden.
            lblSynopticTitle.setText(currentDatasheetCollection.synopticTitle);
            btnPrevSynoptic.setVisibility(currentDatasheetCollection.previousSynopticId >= 0 ? View.VISIBLE : View.GONE);
            btnPrevSynoptic.setText("< " + currentDatasheetCollection.previousSynopticTitle);
            // Picasso loads the image asynchronously, so a touch before the image arrives finds no
            // drawable and is ignored.
            Picasso.get().load(currentDatasheetCollection.imageUrl).into(imgSynoptic);
            synopticContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            imgSynoptic.setImageBitmap(null);
            synopticContainer.setVisibility(View.GONE);
        }

        //Refresh the datasheet table
        if(listView.getAdapter() != null)
        {
            datasheetsListAdapter.updateData(currentDatasheetCollection.datasheets);
            datasheetsListAdapter.notifyDataSetChanged();
        }
        else
        {
            datasheetsListAdapter = new DatasheetsListAdapter(getContext(), currentDatasheetCollection.datasheets, this);
            listView.setAdapter(datasheetsListAdapter);
            datasheetsListAdapter.notifyDataSetChanged();
        }
    }

    //Delegate callback for the search bar
    @Override
    public void searchDatasheetFragmentBtnSearch(DatasheetSearchFilter filter) {
        currentFilter = filter;
        currentFilter.datasheetType = datasheetType; //force the permitted datasheet type

        swipeRefreshLayout.setRefreshing(true);
        reloadData();
    }

    @Override
    public void didGetDatasheetCollection(WebServiceAction action, DatasheetCollection datasheetCollection) {
        // Results for any action other than the latest request are dropped.
        if(action != getDatasheetAction) return;
        getDatasheetAction = null;
        swipeRefreshLayout.setRefreshing(false);

        if(datasheetCollection != null)
        {
            currentDatasheetCollection = datasheetCollection;
            // A non-empty result slides the search panel away to reveal the list; an empty one
            // leaves the panel open for another search.
            if(currentDatasheetCollection.datasheets != null && currentDatasheetCollection.datasheets.size() > 0 && isSearchFragmentVisible)
            {
                hideSearchView();
            }
        }

        // Also runs when the response is null, redrawing with the previous collection.
        refreshData();
    }

    @Override
    public void didFailGetDatasheetCollection(WebServiceAction action, AltoReturnCode altoReturnCode) {
        if(action != getDatasheetAction) return;
        getDatasheetAction = null;
        swipeRefreshLayout.setRefreshing(false);

        String msg = getString(R.string.error_retrieving_data);
        WebServiceManager.manageWebServiceFail(getActivity(), altoReturnCode, msg, null);
    }

    @Override
    public void onSelectSerieTag(SerieTag serieTag) {
        // A series tag starts a fresh filter that holds only that machine series and hands it to
        // the search fragment; no request is sent here, and datasheetType is forced again when
        // that fragment reports a search.
        currentFilter = new DatasheetSearchFilter();
        currentFilter.machineSerie = webServiceManager.currentUser.smyPassData.getMachineSerieById(serieTag.serieId);
        searchDatasheetFragment.reloadDataWithFilter(currentFilter);
    }

    @Override
    public void onSelectKeyword(Keyword keyword) {
        // Each keyword is added once: a repeat, compared with equals, leaves the list as it is
        // before the search fragment gets the updated filter.
        if(currentFilter.keywords == null)
        {
            currentFilter.keywords = new ArrayList<>();
        }

        if(!currentFilter.keywords.contains(keyword))
        {
            currentFilter.keywords.add(keyword);
        }
        searchDatasheetFragment.reloadDataWithFilter(currentFilter);
    }

    private void gotoTechSheet(Datasheet datasheet)
    {
        TechSheetFragment techSheetFragment = new TechSheetFragment();

        Bundle args = new Bundle();
        args.putSerializable("datasheet", datasheet);
        techSheetFragment.setArguments(args);

        pushFragment(techSheetFragment, "techSheetFragment", true);
    }

    private void gotoTroubleShooting(Datasheet datasheet)
    {
        TroubleShootingFragment fragment = new TroubleShootingFragment();

        Bundle args = new Bundle();
        args.putSerializable("datasheet", datasheet);
        fragment.setArguments(args);

        pushFragment(fragment, "troubleShootingFragment", true);
    }

    private void gotoDatasheetPdf(Datasheet datasheet)
    {
        // The PDF URL goes to whatever app handles ACTION_VIEW for it.
        Intent browserIntent=new Intent(Intent.ACTION_VIEW, Uri.parse(datasheet.pdfUrl));
        startActivity(browserIntent);
    }

    private void gotoVideo(Datasheet datasheet)
    {
        Intent browserIntent=new Intent(Intent.ACTION_VIEW, Uri.parse(datasheet.videoUrl));
        startActivity(browserIntent);
    }

    private void showSearchView()
    {
        final View searchView = searchDatasheetFragment.getView();
        searchView.setVisibility(View.VISIBLE);
        // Slides back to y 0; clearing the listener stops a hide animation's end action from
        // hiding the panel again.
        searchView.animate().y(0).setDuration(300).setListener(null);
        isSearchFragmentVisible = true;
    }
    private void hideSearchView()
    {
        final View searchView = searchDatasheetFragment.getView();

        // The list stays hidden while the panel slides and is shown only when the animation ends,
        // so it does not show under the moving panel.
        datasheetsContainer.setVisibility(View.INVISIBLE);
        // Moving up by the view's own height puts it just above its parent's top edge.
        searchView.animate().y(-searchView.getHeight()).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                searchView.setVisibility(View.GONE);
                datasheetsContainer.setVisibility(View.VISIBLE);
            }
        });
        // The flag flips at once, not at the end of the animation, so a quick second toggle
        // reverses the slide.
        isSearchFragmentVisible = false;
    }

    private void showOptionDialog(final Datasheet datasheet)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View dialogView = inflater.inflate(R.layout.dialog_datasheet_options, null);
        builder.setView(dialogView);

        final AlertDialog alertDialog = builder.create();

        Button btnOpen = dialogView.findViewById(R.id.btnOpen);
        btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatasheet(datasheet);
                alertDialog.dismiss();
            }
        });

        Button btnDownload = dialogView.findViewById(R.id.btnDownload);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadPdfDatasheet(datasheet);
                alertDialog.dismiss();
            }
        });

        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        showDialog(alertDialog);
    }

    private void openDatasheet(Datasheet datasheet)
    {
        // The order decides what opens: a PDF first, then a video, then a detail screen chosen by
        // the datasheet's own type. With none of these, nothing happens.
        if(datasheet.pdfUrl != null)
        {
            gotoDatasheetPdf(datasheet);
        }
        else if(datasheet.videoUrl != null)
        {
            gotoVideo(datasheet);
        }
        else if(datasheet.hasDetails)
        {
            if(datasheet.datasheetType == Datasheet.DATASHEET_TYPE_TECH_SHEET)
            {
                gotoTechSheet(datasheet);
            }
            else
            {
                gotoTroubleShooting(datasheet);
            }
        }
    }

    private void downloadPdfDatasheet(Datasheet datasheet)
    {
        //Download the PDF as LocalContent
        DataManager.getInstance(null).addListener(this);

        localContent = new LocalContent();
        // A random UUID gives each download its own id, which is also used as the file name.
        localContent.contentUuid = UUID.randomUUID().toString();
        localContent.contentType = LocalContent.LOCAL_CONTENT_TYPE_PDF;
        localContent.fileName = localContent.contentUuid;
        localContent.title = datasheet.title;
        localContent.downloadDate = new Date();

        showDownloadProgressPopup(0.0f);
        // The stored action becomes the one that the progress, success and failure callbacks
        // match.
        downloadAction = DataManager.getInstance(null).downloadFile(datasheet.pdfUrl, localContent.getLocalPath(getContext()), 0);
    }

    @Override
    public void didProgress(WebServiceAction action, float progress) {

    }

    @Override
    public void dataManagerDidProgress(WebServiceAction action, float progress) {
        // Ignores progress from any download other than the current one.
        if(action != downloadAction) return;

        // The dialog is created on the first progress report if none is showing.
        if(progressDialog == null)
        {
            showDownloadProgressPopup(progress);
        }
        else
        {
            String progressMsg = getString(R.string.download_in_progress_x);
            // Progress is a 0..1 fraction shown as a whole percentage: 0.456 becomes 45.6, which
            // formats to 46.
            String progressStr = String.format(Locale.ITALIAN, "%.0f", progress * 100);
            String msg = progressMsg.replace("#PROGRESS#", progressStr);
            AltoUtil.updateProgressDialog(progressDialog, msg);
        }
    }

    @Override
    public void dataManagerDidDownloadFile(WebServiceAction action, DownloadedFile downloadedFile) {
        if(action != downloadAction) return;
        // Clearing the action first stops the dialog's cancel listener from cancelling a finished
        // download.
        downloadAction = null;

        if(progressDialog != null)
        {
            progressDialog.dismiss();
        }

        DataManager.getInstance(getContext());
        // The data manager is fetched with a context before the static save; the boolean result
        // picks the toast or the warning.
        if(DataManager.saveLocalContent(localContent, null))
        {
            AltoUtil.showToast(getContext(), getString(R.string.file_saved));
        }
        else
        {
            AltoUtil.showWarning(getContext(), getString(R.string.error_saving_data));
        }
    }

    @Override
    public void dataManagerDidFailDownloadFile(WebServiceAction action, AltoReturnCode altoReturnCode) {
        if(action != downloadAction) return;
        downloadAction = null;

        if(progressDialog != null)
        {
            progressDialog.dismiss();
        }

        String msg = getString(R.string.error_downloading_file);
        // The failure handling gets the download error message along with the return code.
        WebServiceManager.manageWebServiceFail(getContext(), altoReturnCode, msg, null);
    }

    public void showDownloadProgressPopup(float progress)
    {
        String progressMsg = getString(R.string.download_in_progress_x);
        String progressStr = String.format(Locale.ITALIAN, "%.0f", progress * 100);
        String msg = progressMsg.replace("#PROGRESS#", progressStr);

        // The stored reference is replaced by the new dialog. Cancelling it cancels the current
        // download through the web service manager.
        progressDialog = AltoUtil.showProgressDialog(getContext(), msg);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(downloadAction != null)
                {
                    webServiceManager.cancelAction(downloadAction);
                }
            }
        });
    }

    @Override
    public void dataManagerDidCreateTicket(WebServiceAction action, String ticketUuid) {

    }

    @Override
    public void dataManagerDidFailCreateTicket(WebServiceAction action, AltoReturnCode altoReturnCode) {

    }
}
