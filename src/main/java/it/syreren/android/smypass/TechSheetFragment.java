/*
 * Shows the contents of a tech sheet as a list, either fetched from the web service for the
 * datasheet passed in the arguments or read from saved local content. onCreate registers the
 * fragment as a delegate of the shared WebServiceManager and reads the arguments. setupFragment
 * then shows the local sheet, starts a request, or redraws the sheet kept by onSaveInstanceState.
 * Request results are matched against getTechSheetAction before they reach refreshData. The
 * download menu item saves the sheet as a LocalContent record and starts one image download per
 * content with an image, and downloadActions drives the progress dialog until those downloads end.
 */
package it.syreren.android.smypass;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privezo.alto.AltoFragment;
import com.privezo.alto.AltoReturnCode;
import com.privezo.alto.AltoUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import it.syreren.android.smypass.SmyPass.DataManager;
import it.syreren.android.smypass.SmyPass.Datasheet;
import it.syreren.android.smypass.SmyPass.LocalContent;
import it.syreren.android.smypass.SmyPass.LocalContentContent;
import it.syreren.android.smypass.SmyPass.TechSheet;
import it.syreren.android.smypass.SmyPass.TechSheetContent;
import it.syreren.android.smypass.adapters.TechSheetDetailsListAdapter;
import it.syreren.android.smypass.loaderManager.TouchImageView;
import it.syreren.android.smypass.webservice.DownloadedFile;
import it.syreren.android.smypass.webservice.WebServiceAction;
import it.syreren.android.smypass.webservice.WebServiceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class TechSheetFragment extends AltoFragment implements
        WebServiceManager.WebServiceManagerDelegateGetTechSheetDetails,
        WebServiceManager.WebServiceManagerDelegateDownload {

    /**
     * Web-service source read from the arguments, set only outside local content mode; reloadData
     * uses its id and downloadTechsheet its title.
     */
    private Datasheet datasheet;
    /**
     * When true the sheet comes from saved local content, so setupFragment sends no request and
     * the download menu item is not inflated.
     */
    private boolean isLocalContentMode = false;
    /**
     * Sheet that feeds the list; in local mode it stays null when the uuid matches no saved
     * content.
     */
    private TechSheet currentTechSheet;
    private WebServiceManager webServiceManager;
    private View rootView;

    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TechSheetDetailsListAdapter techSheetDetailsListAdapter;
    /**
     * Action of the request in flight, or null when none is pending.
     */
    private WebServiceAction getTechSheetAction;
    /**
     * Created by showDownloadProgressPopup and dismissed when the last tracked download ends or
     * one fails.
     */
    private AlertDialog progressDialog;
    /**
     * Downloads started by the latest downloadTechsheet call; callbacks for any other action are
     * ignored, and each finished download is removed, so an empty list means every image has
     * arrived.
     */
    private ArrayList<WebServiceAction> downloadActions = new ArrayList<>();

    public TechSheetFragment() {

    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        webServiceManager = AppDelegate.getInstance().webServiceManager;
        // Registered once per fragment instance and removed in onDestroy, so results are delivered
        // even while the view is being recreated.
        webServiceManager.addDelegate( this );

        // retrieve the arguments and set the corresponding fields
        Bundle arguments = getArguments();
        isLocalContentMode = arguments.getBoolean( "isLocalContentMode", false );
        if ( isLocalContentMode ) {
            // A uuid that matches nothing leaves currentTechSheet null, and refreshData passes
            // null contents to the adapter.
            LocalContent localContent = DataManager.getLocalContent( arguments.getString( "localContentUuid" ) );
            if ( localContent != null ) {
                currentTechSheet = localContent.getTechSheet( getContext() );
            }
        } else {
            datasheet = (Datasheet) arguments.getSerializable( "datasheet" );
        }

        // Needed so onCreateOptionsMenu runs, which sets the toolbar title and offers the download
        // item.
        setHasOptionsMenu( true );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        getActivity().setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        // The inflated view is cached in a field, so a later onCreateView returns the same list,
        // adapter and listeners instead of building a second copy.
        if ( rootView != null ) {
            return rootView;
        }

        rootView = inflater.inflate( R.layout.fragment_tech_sheet, null );

        listView = rootView.findViewById( R.id.listView );
        listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                TechSheetContent techSheetContent = (TechSheetContent) techSheetDetailsListAdapter.getItem( position );
                // Only rows with a non-empty imageUrl open the full-screen viewer; a null item or
                // a row without an image ignores the tap.
                if ( techSheetContent != null && techSheetContent.imageUrl != null && techSheetContent.imageUrl.length() > 0 ) {
                    openContentImage( techSheetContent );
                }
            }
        } );

        swipeRefreshLayout = rootView.findViewById( R.id.swipeRefreshLayout );
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // call the web service again
                        reloadData();
                    }
                }
        );

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater menuInflater ) {
        super.onCreateOptionsMenu( menu, menuInflater );
        Toolbar toolbar = getActivity().findViewById( R.id.toolbar );
        TextView lblTitle = toolbar.findViewById( R.id.lblTitle );
        lblTitle.setText( getString( R.string.tech_sheets ) );

        // Clearing removes items added by the activity or by earlier fragments; the download item
        // is offered only for web sheets, since local sheets are already saved.
        menu.clear();

        if ( ! isLocalContentMode ) {
            menuInflater.inflate( R.menu.techsheet_fragment_right_menu, menu );
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // The tap is ignored until a sheet with contents exists, so nothing is saved while
        // currentTechSheet or its contents are missing.
        if ( item.getItemId() == R.id.action_download_techsheet && currentTechSheet != null && currentTechSheet.contents != null ) {
            downloadTechsheet();
        }

        return super.onOptionsItemSelected( item );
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
        // Pairs with the registration in onCreate so the manager stops calling this fragment.
        webServiceManager.removeDelegate( this );
    }

    /**
     * This method is called automatically after Fragment.onCreateView()
     *
     * @param savedInstanceState
     */
    @Override
    public void setupFragment( Bundle savedInstanceState ) {
        // Three cases: a fresh local sheet is shown at once, a fresh web sheet is requested, and a
        // restored fragment reuses its saved sheet without a request.
        if ( savedInstanceState == null ) {
            if ( isLocalContentMode ) {
                refreshData();
            } else {
                // The spinner is stopped by either result callback, and the empty TechSheet keeps
                // currentTechSheet non-null until the result replaces it.
                swipeRefreshLayout.setRefreshing( true );
                currentTechSheet = new TechSheet();
                reloadData();
            }
        } else {
            // The saved sheet already holds the title row inserted by didGetTechSheetDetails, so
            // redrawing it does not add a second one.
            currentTechSheet = (TechSheet) savedInstanceState.getSerializable( "currentTechSheet" );
            refreshData();
        }
    }

    /**
     * This method is called when the fragment data is refreshed
     */
    private void refreshData() {
        // The adapter is created on the first call and fed new contents on later ones. A missing
        // sheet, such as deleted local content, shows the placeholder row.
        ArrayList<TechSheetContent> contents = currentTechSheet != null ? currentTechSheet.contents : null;
        if ( listView.getAdapter() != null ) {
            techSheetDetailsListAdapter.updateData( contents );
            techSheetDetailsListAdapter.notifyDataSetChanged();
        } else {
            techSheetDetailsListAdapter = new TechSheetDetailsListAdapter( getContext(), contents );
            listView.setAdapter( techSheetDetailsListAdapter );
            techSheetDetailsListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );

        // Saves the whole sheet, title row included, so setupFragment can redraw it after
        // recreation without calling the web service.
        outState.putSerializable( "currentTechSheet", currentTechSheet );
    }

    /**
     * This method is called to reload the data
     */
    private void reloadData() {
        // The pending request's action; both result callbacks handle only that action.
        getTechSheetAction = webServiceManager.getTechSheetDetails( datasheet.datasheetId );
    }

    /**
     * Called when the TechSheetDetails have been retrieved
     * @param techSheetDetails
     */
    @Override
    public void didGetTechSheetDetails( WebServiceAction action,  TechSheet techSheetDetails ) {
        // Ignored unless it is this fragment's pending request, since other screens share the
        // manager. Clearing it first turns any further result into a no-op.
        if ( action != getTechSheetAction ) {
            return;
        }
        getTechSheetAction = null;

        // Stops the spinner started by setupFragment or by pull-to-refresh.
        swipeRefreshLayout.setRefreshing( false );
        currentTechSheet = techSheetDetails;

        // we want to show the techsheet title as the first item
        TechSheetContent item = new TechSheetContent();
        item.title = techSheetDetails.title;
        item.contentDescription = techSheetDetails.subTitle;

        // The contents list is changed in place, so the title row becomes list row 0 and
        // downloadTechsheet later saves it as well: a sheet with 3 contents shows and saves 4
        // rows.
        currentTechSheet.contents.add( 0, item );

        refreshData();
    }

    /**
     * Called when an error occurred getting the TechSheetDetails
     * @param returnCode
     */
    @Override
    public void didFailGetTechSheetDetails( WebServiceAction action,  AltoReturnCode returnCode ) {
        // Same pending-action check as the success callback.
        if ( action != getTechSheetAction ) {
            return;
        }
        getTechSheetAction = null;

        swipeRefreshLayout.setRefreshing( false );

        WebServiceManager.manageWebServiceFail( getActivity(), returnCode, getString( R.string.error_retrieving_data ), null );
    }

    private void openContentImage( TechSheetContent techSheetContent ) {
        // The fullscreen theme makes the dialog cover the whole screen.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( getActivity() , android.R.style.Theme_Black_NoTitleBar_Fullscreen );

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate( R.layout.dialog_fullscreen_picture, null );

        final TouchImageView touchImageView = dialogView.findViewById( R.id.imgMedia );
        final ProgressBar activityIndicator = dialogView.findViewById( R.id.activityIndicator );

        // Stays visible until the Picasso callback hides it on success or error.
        activityIndicator.setVisibility( View.VISIBLE );

        Callback callback = new Callback() {
            @Override
            public void onSuccess() {
                activityIndicator.setVisibility( View.GONE );
                // After loading, the view is set to its minimum zoom.
                touchImageView.setZoom( touchImageView.getMinZoom() );
            }

            @Override
            public void onError( Exception e ) {
                activityIndicator.setVisibility( View.GONE );
            }
        };

        // Values starting with "http" are loaded as URLs; any other value is treated as a file
        // path.
        if ( techSheetContent.imageUrl.startsWith( "http" ) ) {       // the picture is online
            Picasso
                    .get()
                    .load( techSheetContent.imageUrl )
                    .into( touchImageView , callback );
        } else {
            try {
                File imgFile = new File( techSheetContent.imageUrl );
                Picasso
                        .get()
                        .load( imgFile )
                        .into( touchImageView , callback );
            } catch (Exception e) {
            }
        }

        alertDialogBuilder.setView( dialogView );

        showDialog( alertDialogBuilder.create() );
    }

    private void downloadTechsheet() {
        // The random uuid identifies the record and also serves as its file name.
        LocalContent localContent = new LocalContent();
        localContent.realmSet$contentUuid( UUID.randomUUID().toString() );
        localContent.realmSet$contentType( LocalContent.LOCAL_CONTENT_TYPE_TECH_SHEET );
        localContent.realmSet$fileName( localContent.realmGet$contentUuid() );
        // The title comes from the datasheet argument, not from the loaded sheet.
        localContent.realmSet$title( datasheet.title );

        localContent.realmSet$downloadDate( new Date() );

        ArrayList<LocalContentContent> localContentContents = new ArrayList<>();

        // A new list replaces the old one, so callbacks from an earlier batch no longer match any
        // tracked action.
        downloadActions = new ArrayList<>();

        // Each content, including the title row at index 0, becomes one LocalContentContent linked
        // to the parent by its uuid.
        for ( TechSheetContent techSheetContent: currentTechSheet.contents ) {
            LocalContentContent localContentContent = new LocalContentContent();

            localContentContent.realmSet$localContentUuid( localContent.realmGet$contentUuid() );
            localContentContent.realmSet$uuid( UUID.randomUUID().toString() );
            localContentContent.realmSet$title( techSheetContent.title );
            localContentContent.realmSet$contentDescription( techSheetContent.contentDescription );
            localContentContent.realmSet$documentOrder( techSheetContent.documentOrder );

            localContentContents.add( localContentContent );
            
            if ( techSheetContent.imageUrl != null && techSheetContent.imageUrl.length() > 0 ) {
                // The file name is the text after the last slash: "a/b/pic.png" gives "pic.png";
                // with no slash lastIndexOf returns -1 and the whole string is kept.
                localContentContent.realmSet$imageFileName( techSheetContent.imageUrl.substring( techSheetContent.imageUrl.lastIndexOf( "/" ) + 1 ) );
                
                // The image is saved at this content's local path; a null action is not tracked,
                // so nothing waits for it.
                WebServiceAction action = webServiceManager.downloadFile( techSheetContent.imageUrl, localContentContent.getLocalPath( getContext() ), 0 );
                if ( action != null ) {
                    downloadActions.add( action );
                }
            }
        }
        
        // The records are saved before any image finishes, so the entry exists while the downloads
        // are still running.
        DataManager.saveLocalContent( localContent, localContentContents );
        
        // With no tracked downloads the save is already complete, so the toast is shown at once
        // instead of the popup.
        if ( downloadActions.size() > 0 ) {
            showDownloadProgressPopup(  0 );
        } else {
            AltoUtil.showToast( getContext(), getString( R.string.file_saved ) );
        }
    }

    private void showDownloadProgressPopup( float progress ) {
        // Progress runs from 0 to 1 and is shown as a whole percentage in place of #PROGRESS#:
        // 0.456 becomes "46".
        String message = getString( R.string.download_in_progress_x ).replace( "#PROGRESS#", String.format( Locale.ITALIAN, "%.0f", progress * 100 ) );

        progressDialog = AltoUtil.showProgressDialog( getContext(), message );

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        } );
    }

    /**
     * Called to notify the current status of the download operation
     *
     * @param progress A float value between 0 and 1 that indicates the progress
     */
    @Override
    public void didProgress(WebServiceAction action,  float progress ) {
        // Every tracked action updates the same dialog, so the percentage shown is that of
        // whichever download reported last; the dialog is created here if none exists.
        if ( downloadActions.contains( action ) ) {
            if ( progressDialog == null ) {
                showDownloadProgressPopup( progress );
            } else {
                String message = getString( R.string.download_in_progress_x ).replace( "#PROGRESS#", String.format( Locale.ITALIAN, "%.0f", progress * 100 ) );

                AltoUtil.updateProgressDialog( progressDialog, message );
            }
        }
    }

    /**
     * Called when the file has been downloaded
     *
     * @param downloadedFile
     */
    @Override
    public void didDownloadFile( WebServiceAction action,  DownloadedFile downloadedFile ) {
        if ( ! downloadActions.contains( action ) ) {
            return;
        }

        // Removing the action first means the size check below sees the count of downloads still
        // running.
        downloadActions.remove( action );

        // The dialog closes and the toast appears only when the last tracked download has
        // finished.
        if ( downloadActions.size() == 0 ) {
            if ( progressDialog != null ) {
                progressDialog.dismiss();
            }

            AltoUtil.showToast( getContext(), getString( R.string.file_saved ) );
        }
    }

    /**
     * Called when the file download failed
     *
     * @param returnCode
     */
    @Override
    public void didFailDownloadFile( WebServiceAction action,  AltoReturnCode returnCode ) {
        if ( ! downloadActions.contains( action ) ) {
            return;
        }

        // The first failure closes the dialog and cancels every download still tracked before the
        // error is reported.
        if ( progressDialog != null ) {
            progressDialog.dismiss();
        }

        // we cancel all the actions
        for ( WebServiceAction downloadAction: downloadActions ) {
            webServiceManager.cancelAction( downloadAction );
        }

        WebServiceManager.manageWebServiceFail( getContext(), returnCode, getString( R.string.error_downloading_file ), null );
    }
}
