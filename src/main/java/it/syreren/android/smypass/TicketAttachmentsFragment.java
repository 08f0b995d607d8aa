/*
 * Shows the attachments of one ticket in a list, and in new-ticket mode lets the user add a photo,
 * a video or any picked file, or delete one by long press. New photos are saved straight from
 * memory; videos are compressed first, and picked files are resolved to a path and checked for
 * extension and size. Every save goes through saveAllegato, which reloads the list afterwards.
 * Tapping an attachment opens its local copy or, if there is none, downloads it through
 * DataManager. Progress and the result come back through the DataManagerInterface callbacks, which
 * act only on the action held in downloadAction. currentTicketUuid and newTicketMode must be set
 * before setupFragment runs. Outside new-ticket mode, the caller must supply currentAllegati,
 * because reloadData does not fill it then.
 */
package it.syreren.android.smypass;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.privezo.alto.AltoAction;
import com.privezo.alto.AltoFragment;
import com.privezo.alto.AltoReturnCode;
import com.privezo.alto.AltoUtil;
import com.iceteck.silicompressorr.SiliCompressor;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import it.syreren.android.smypass.SmyPass.AllegatoTicket;
import it.syreren.android.smypass.SmyPass.Constants;
import it.syreren.android.smypass.SmyPass.DataManager;
import it.syreren.android.smypass.adapters.AllegatiListAdapter;
import it.syreren.android.smypass.cameraManager.CameraManager;
import it.syreren.android.smypass.cameraManager.CameraManagerMedia;
import it.syreren.android.smypass.cameraManager.FileChoser;
import it.syreren.android.smypass.loaderManager.TouchImageView;
import it.syreren.android.smypass.webservice.DownloadedFile;
import it.syreren.android.smypass.webservice.WebServiceAction;
import it.syreren.android.smypass.webservice.WebServiceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class TicketAttachmentsFragment extends AltoFragment implements DataManager.DataManagerInterface {
    private View rootView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private ProgressBar activityIndicator;
    /**
     * Ticket whose attachments are listed. Each new attachment is stamped with it, and in
     * new-ticket mode DataManager is queried with it.
     */
    public String currentTicketUuid;
    /**
     * List given to the adapter. In new-ticket mode each reload replaces it with fresh copies read
     * from DataManager; otherwise it is used as the caller set it.
     */
    public ArrayList<AllegatoTicket> currentAllegati;
    private AllegatiListAdapter allegatiListAdapter;
    /**
     * Enables the add menu and the long-press delete dialog, and makes reloadData rebuild the list
     * from DataManager.
     */
    public boolean newTicketMode=false;
    private Drawable placeholder;
    /**
     * Set to true after every save attempt, successful or not. Nothing in this class reads it.
     */
    public boolean anyMod=false;
    private WebServiceManager webServiceManager;
    /**
     * The download this fragment waits for. The callbacks compare incoming actions to it by
     * reference, and it is cleared once the download ends or fails.
     */
    private WebServiceAction downloadAction;
    /**
     * Current download progress popup. It is replaced each time showDownloadProgressPopup runs.
     */
    private AlertDialog progressDialog;
    /**
     * Whether the camera asked for last records a video, so a granted permission resumes it.
     */
    private boolean cameraForVideo=false;
    /**
     * Request code for the generic file picker, routed to manageFileResult in onActivityResult.
     */
    public static final int FILE_INTENT_CODE=105;

    /**
     * Must match the authority of a FileProvider declared in the app manifest, otherwise
     * FileProvider.getUriForFile throws when a file is opened with an external app.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "it.syreren.android.smypass.files";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared service manager, used for the current user's allowed extensions and for
        // cancelling a download.
        webServiceManager = AppDelegate.getInstance().webServiceManager;
        setHasOptionsMenu(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated view is cached and returned again, so the list, adapter and listeners
        // survive when the fragment's view is recreated.
        if(rootView!=null)
            return rootView;

        rootView = inflater.inflate(R.layout.fragment_new_ticket_attachments, null);

        listView = rootView.findViewById(R.id.listView);
        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AllegatoTicket allegato=(AllegatoTicket)allegatiListAdapter.getItem(position);
                if(allegato!=null)
                    openAllegato(allegato);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Outside new-ticket mode the long press is consumed without doing anything, so
                // attachments cannot be deleted.
                if(!newTicketMode)
                    return true;

                AllegatoTicket allegato =(AllegatoTicket) allegatiListAdapter.getItem(position);
                if(allegato!=null)
                    showLongClickDialog(allegato);
                return true;
            }
        });

        activityIndicator=rootView.findViewById(R.id.activityIndicator);

        swipeRefreshLayout=rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
            }
        });

        placeholder = getContext().getDrawable(R.drawable.picture_placeholder);


        return rootView;
    }

    // -------------------- Menu --------------------

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clears items added by others, so only this fragment's add action shows, and only in
        // new-ticket mode.
        menu.clear();
        if(newTicketMode) {
            // Set title
            Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            TextView lblTitle = toolbar.findViewById(R.id.lblTitle);
            lblTitle.setText(getString(R.string.menu_new_ticket));

            inflater.inflate(R.menu.new_ticket_attachments_fragment_right_menu, menu);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add action opens the source picker, and the event is still passed to the superclass,
        // whose result is returned.
        if (item.getItemId() == R.id.action_add_allegato) {
            openNewAllegatoDialog();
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


    public void onDestroy() {
        super.onDestroy();

        DataManager dataManager = DataManager.getInstance(null);
        // Stops DataManager from delivering download callbacks to a destroyed fragment.
        dataManager.removeListener(this);
    }

    @Override
    public void setupFragment(Bundle savedInstanceState) {
        // Check if we're downloading
        downloadAction = DataManager.getInstance(null).downloadAction;
        // A download started earlier is still running, so the fragment listens again and shows the
        // popup at the progress already reached. Callbacks then match the restored downloadAction.
        if(downloadAction!=null) {
            DataManager.getInstance(null).addListener(this);
            showDownloadProgressPopup(downloadAction.progress);
        }


        activityIndicator.setVisibility(View.VISIBLE);
        reloadData();

    }


    /**
     * Shared by setup, pull-to-refresh, saves and deletes. It always ends by stopping both the
     * refresh spinner and the activity indicator.
     */
    private void reloadData() {
        // Reload data
        if(newTicketMode) {
            // Copy the data
            currentAllegati=new ArrayList<>();
            // A new list is built on each reload, so the adapter receives a different object and
            // must be given it through updateData.
            for (AllegatoTicket item : DataManager.getAllegatiTicket(currentTicketUuid)) {
                currentAllegati.add(item.getUnmanaged());
            }
        }


        // The adapter is created only once, with the application context, and later reloads only
        // hand it the new list.
        if (allegatiListAdapter == null) {
            allegatiListAdapter = new AllegatiListAdapter(getContext().getApplicationContext(), currentAllegati);
            listView.setAdapter(allegatiListAdapter);
            allegatiListAdapter.notifyDataSetChanged();
        } else {
            allegatiListAdapter.updateData(currentAllegati);
        }


        swipeRefreshLayout.setRefreshing(false);
        activityIndicator.setVisibility(View.GONE);

    }



    private void openNewAllegatoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_allegato_picker, null);
        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();

        // === Camera Photo ===
        Button btnCamera = dialogView.findViewById(R.id.btnCamera);
        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check for extension
                String name = "test.jpg";
                // A sample name with the photo extension is tested, so the camera is refused when
                // the user's allowed extensions do not include jpg.
                if(!isFileAllowed(name)) {
                    AltoUtil.showWarning(getActivity(), getString(R.string.invalid_file));
                    return;
                }


                // Check for permissions
                CameraManager cameraManager = CameraManager.getInstance();
                // Stored before the permission check, so that after a permission request
                // onRequestPermissionsResult resumes photo capture and not video.
                cameraForVideo = false;
                try {
                    // If permission is not yet granted, nothing opens here and the capture
                    // continues from onRequestPermissionsResult. An exception from the check shows
                    // the camera-permission warning.
                    boolean isGranted = cameraManager.checkCameraPermission(TicketAttachmentsFragment.this);
                    if(isGranted)
                        cameraManager.openCameraForPicture(TicketAttachmentsFragment.this);
                } catch (Exception e) {
                    AltoUtil.showWarning(getContext(), getString(R.string.no_camera_permission));
                }

                // The picker closes in every case except a refused extension, which returns before
                // this line.
                dialog.dismiss();
            }
        });


        // === Camera Video ===
        Button btnVideo=dialogView.findViewById(R.id.btnVideo);
        btnVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check for extension
                String name = "test.mp4";
                // The video path is refused early when mp4 is not among the allowed extensions.
                if(!isFileAllowed(name)) {
                    AltoUtil.showWarning(getActivity(), getString(R.string.invalid_file));
                    return;
                }

                // Check for permissions
                CameraManager cameraManager = CameraManager.getInstance();
                // Marks the pending capture as video, so a later permission grant opens the video
                // camera with the same maximum duration.
                cameraForVideo = true;
                try {
                    boolean isGranted = cameraManager.checkCameraPermission(TicketAttachmentsFragment.this);
                    if(isGranted)
                        cameraManager.openCameraForVideo(TicketAttachmentsFragment.this, Constants.ALLEGATO_TICKET_VIDEO_MAX_DURATION);
                } catch (Exception e) {
                    AltoUtil.showWarning(getContext(), getString(R.string.no_camera_permission));
                }
                dialog.dismiss();
            }
        });

        // === Open from file ===
        Button btnFile=dialogView.findViewById(R.id.btnFile);
        btnFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Check for permissions
                CameraManager cameraManager = CameraManager.getInstance();
                try {
                    // The real name is unknown until a file is picked, so extension and size are
                    // checked afterwards in manageFileResult.
                    boolean isGranted = cameraManager.checkExternalPermissions(TicketAttachmentsFragment.this);
                    if(isGranted)
                        openFilePicker();
                } catch (Exception e) {
                    AltoUtil.showWarning(getContext(), getString(R.string.no_external_permission));
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        // === Cancel ===
        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        showDialog(dialog);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // After the permission is granted, case REQUEST_CAMERA resumes the photo or video capture
            // that asked for it and case REQUEST_READ_EXTERNAL_STORAGE opens the roll.
            case CameraManager.REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CameraManager cameraManager = CameraManager.getInstance();
                    if (cameraForVideo)
                        cameraManager.openCameraForVideo(this, Constants.ALLEGATO_TICKET_VIDEO_MAX_DURATION);
                    else
                        cameraManager.openCameraForPicture(this);
                }
                return;
            }
            // A granted storage permission opens the roll through CameraManager, whose result uses
            // ROLL_INTENT_CODE, not the generic file picker used when permission was already
            // granted.
            case CameraManager.REQUEST_READ_EXTERNAL_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CameraManager cameraManager = CameraManager.getInstance();
                    cameraManager.openRoll(this);
                }
                return;


        }
    }

    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type can be picked; the allowed-extension rule is applied after the file is
        // resolved.
        intent.setType("*/*");


        startActivityForResult(intent, FILE_INTENT_CODE);

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){

        // Verify if resultCode is 0, meaning cancel
        if(resultCode == Activity.RESULT_CANCELED)
            return;

        // Request codes not listed here are ignored.
        switch (requestCode) {
            // Both camera request codes and the roll share one handler, since getMedia tells
            // photos and videos apart and reads a picked uri.
            case CameraManager.CAMERA_PICTURE_INTENT_CODE:
            case CameraManager.CAMERA_VIDEO_INTENT_CODE:
            case CameraManager.ROLL_INTENT_CODE:
                if (resultCode==Activity.RESULT_OK) {
                    manageCameraResult(data);
                }
                else
                    AltoUtil.showWarning(getContext(), getString(R.string.error_retrieving_data));
                break;

            case FILE_INTENT_CODE:
                if (resultCode==Activity.RESULT_OK) {
                    manageFileResult(data);
                }
                else
                    AltoUtil.showWarning(getContext(), getString(R.string.error_retrieving_data));
                break;

        }

    }

    private void manageCameraResult(Intent data) {
        CameraManager cameraManager = CameraManager.getInstance();

        // Media is read with the attachment resolution limit. A null result means the returned
        // data could not be used as a photo or video.
        CameraManagerMedia media = cameraManager.getMedia(getActivity(), data, Constants.ALLEGATO_TICKET_MAX_RES);
        if (media == null) {
            AltoUtil.showWarning(getActivity(), getString(R.string.invalid_file));
        } else {
            if (media.isVideo()) {
                // The random factor gives 0 to 9999, padded to five digits: 0.0423 × 10000 = 423
                // becomes media00423.mp4. Different attachments can get the same name.
                String fileName = String.format(Locale.ITALIAN, "media%05d.mp4", (long) (Math.random()*10000));
                // Videos are not saved yet; they go through compression and a size check first.
                manageVideoReturn(media.mediaFilePath, fileName);
            } else {
                String fileName = String.format(Locale.ITALIAN, "media%05d.jpg", (long) (Math.random()*10000));

                AllegatoTicket allegato = new AllegatoTicket();
                allegato.realmSet$allegatoUuid(UUID.randomUUID().toString());
                allegato.realmSet$ticketUuid(currentTicketUuid);
                allegato.realmSet$creationDate(new Date());
                allegato.realmSet$fileName(fileName);
                // Photos are saved from the in-memory bytes that getMedia returned, and their
                // recorded size is mediaSize.
                allegato.realmSet$fileSize(media.mediaSize);


                saveAllegato(allegato, new ByteArrayInputStream(media.mediaData));
            }

        }
    }

    private void manageFileResult(Intent data){

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_progress, null);
        builder.setView(dialogView);

        final AlertDialog alertDialog = builder.create();
        // The dialog cannot be dismissed by touch or back, so path resolution ends only through
        // its result or the Cancel button.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        TextView lblMessage=dialogView.findViewById(R.id.lblMessage);
        lblMessage.setText(getString(R.string.retrieving_file));

        // Resolves the picked uri to a file path in the background and calls the listener with the
        // path, or with null if it fails.
        AltoAction altoAction = FileChoser.getPath(getActivity().getApplicationContext(), data.getData(), new FileChoser.FileChoserListener(){
            @Override
            public void fileChoserDidGetPath(String path) {
                // The progress dialog closes before any check, so each warning below shows with no
                // dialog behind it.
                alertDialog.dismiss();

                if(path==null) {
                    AltoUtil.showWarning(getContext(), getString(R.string.error_retrieving_data));
                    return;
                }

                // Check for extension
                if(!isFileAllowed(path)) {
                    AltoUtil.showWarning(getActivity(), getString(R.string.invalid_file));
                    return;
                }

                File file = new File(path);
                // The stored name is the last path segment of the resolved file, so picked files
                // keep their own names.
                String fileName = file.getName();
                // Check for dimension

                if (file.length() > Constants.ALLEGATO_TICKET_MAX_SIZE) {
                    String message = getString(R.string.file_too_big).replace("#FILE_MAX_SIZE#", AltoUtil.getFormattedSize(Constants.ALLEGATO_TICKET_MAX_SIZE));
                    AltoUtil.showWarning(getContext(), message);
                    return;
                }

                // Check if file can be read
                InputStream inputStream;
                try {
                    // Opening the stream here proves the file is readable before any entity is
                    // built. The open stream is handed to saveAllegato.
                    inputStream = new FileInputStream(file);
                } catch (Exception e) {
                    e.printStackTrace();
                    AltoUtil.showWarning(getContext(), getString(R.string.error_retrieving_data));
                    return;
                }


                // Save the file
                AllegatoTicket allegato = new AllegatoTicket();
                allegato.realmSet$allegatoUuid(UUID.randomUUID().toString());
                allegato.realmSet$ticketUuid(currentTicketUuid);
                allegato.realmSet$creationDate(new Date());
                allegato.realmSet$fileName(fileName);
                allegato.realmSet$fileSize(file.length());

                // Create the entity
                saveAllegato(allegato, inputStream);

            }
        });

        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the path resolution, so the listener above is not expected to run.
                altoAction.cancel(true);
                alertDialog.dismiss();
            }
        });

        showDialog(alertDialog);
    }
    private void manageVideoReturn(String videoPath, String fileName) {
        // Compress the video
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_progress, null);
        builder.setView(dialogView);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        TextView lblMessage=dialogView.findViewById(R.id.lblMessage);
        lblMessage.setText(getString(R.string.video_compression_in_progress));

        // Compression runs in the background and reports success, the output path and its length
        // in bytes to the listener.
        AltoAction compressAction = compressVideo(getContext(), videoPath, new CompressVideoListener() {
            @Override
            public void onComplete(boolean success, final String filePath, long dimension) {
                alertDialog.dismiss();
                if(success) {
                    AllegatoTicket allegato = new AllegatoTicket();
                    allegato.realmSet$allegatoUuid(UUID.randomUUID().toString());
                    allegato.realmSet$ticketUuid(currentTicketUuid);
                    allegato.realmSet$creationDate(new Date());
                    allegato.realmSet$fileName(fileName);
                    // The recorded size is the compressed file's length, not the original
                    // recording's.
                    allegato.realmSet$fileSize(dimension);

                    File file = new File(filePath);
                    // The limit is checked on the compressed output, so a recording larger than
                    // the limit is accepted if compression brings it under.
                    if (file.length() > Constants.ALLEGATO_TICKET_MAX_SIZE) {
                        String message = getString(R.string.file_too_big).replace("#FILE_MAX_SIZE#", AltoUtil.getFormattedSize(Constants.ALLEGATO_TICKET_MAX_SIZE));
                        AltoUtil.showWarning(getContext(), message);
                        return;
                    }

                    // Check if file can be read
                    InputStream inputStream;
                    try {
                        inputStream = new FileInputStream(file);
                    } catch (Exception e) {
                        e.printStackTrace();
                        AltoUtil.showWarning(getContext(), getString(R.string.error_retrieving_data));
                        return;
                    }

                    saveAllegato(allegato, inputStream);

                } else {
                    AltoUtil.showWarning(getActivity(), getString(R.string.error_retrieving_data));
                }
            }
        });

        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the compression task and closes the dialog.
                compressAction.cancel(true);
                alertDialog.dismiss();
            }
        });
        showDialog(alertDialog);

    }

    /**
     * Receives the compression result. On failure the path is null and the dimension is 0.
     */
    public interface CompressVideoListener {
        void onComplete(boolean success, String filePath, long dimension);
    }
    /**
     * Compresses the video into the app cache directory and returns the running action, so the
     * caller can cancel it.
     */
    public AltoAction compressVideo(final Context context, final String videoFilePath, final CompressVideoListener listener) {
        final AltoAction altoAction=new AltoAction();

        altoAction.backgroundTask = new Runnable() {
            @Override
            public void run() {
                try {
                    String cacheDir = context.getCacheDir().getPath();
                    String output = SiliCompressor.with(context).compressVideo(videoFilePath, cacheDir );
                    // auxObject is set only when compression returns without an exception, so null
                    // later means failure.
                    altoAction.auxObject=output;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        altoAction.postExecuteTask = new Runnable() {
            @Override
            public void run() {
                if(altoAction.auxObject==null) {
                    listener.onComplete(false, null, 0);
                } else {
                    String path = (String) altoAction.auxObject;
                    File file = new File(path);
                    // The dimension passed on is the byte length of the output file, read after
                    // compression finishes.
                    long dimension = file.length();
                    listener.onComplete(true, path, dimension);
                }
            }
        };

        // AltoAction is started on AsyncTask's shared thread pool instead of the serial default
        // used by execute(), so compression does not wait behind other queued tasks.
        altoAction.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return altoAction;
    }

    /**
     * The extension from AltoUtil.getFileExtension is compared, ignoring case, with each extension
     * allowed for the current user. For example, an allowed "pdf" accepts an extension read as
     * "PDF". An empty list rejects every file.
     */
    private boolean isFileAllowed(String name) {
        String extension = AltoUtil.getFileExtension(name);
        for(String item : webServiceManager.currentUser.smyPassData.fileExtensions) {
            if(extension.equalsIgnoreCase(item))
                return true;
        }

        return false;
    }

    /**
     * The save runs in the background. Afterwards, on the UI thread, a failure is shown, and
     * anyMod is set and the list reloaded whether or not the save succeeded.
     */
    private void saveAllegato(AllegatoTicket allegato, InputStream inputStream) {
        // The indicator stays visible until the post-execute step hides it.
        activityIndicator.setVisibility(View.VISIBLE);
        AltoAction altoAction = new AltoAction();
        altoAction.backgroundTask = new Runnable() {
            @Override
            public void run() {
                // The save result is stored on the action so the post-execute step can read it
                // after the background work ends.
                altoAction.success = DataManager.getInstance(getContext()).saveAllegatoTicket(allegato, inputStream);
            }
        };
        altoAction.postExecuteTask = new Runnable() {
            @Override
            public void run() {
                if(!altoAction.success)
                    AltoUtil.showWarning(getContext(), getString(R.string.error_saving_data));
                activityIndicator.setVisibility(View.GONE);
                anyMod=true;
                reloadData();
            }
        };


        altoAction.execute();
    }

    /**
     * Reachable only in new-ticket mode, through the long-click listener.
     */
    private void showLongClickDialog(final AllegatoTicket allegato) {
        // Init dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_attachment_long_click, null);
        builder.setView(dialogView);

        // Create the dialog
        final AlertDialog alertDialog = builder.create();


        // === Delete ===
        Button btnDelete = dialogView.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Verify if we can delete the file
                boolean canDeleteFile = true;


                // Entries are compared by reference, so only other entries are checked. If another
                // one has the same file name, canDeleteFile is false and the stored file is kept
                // for it. For example, two entries both named media00423.jpg share one file.
                for (AllegatoTicket item : currentAllegati) {
                    if (item != allegato) {
                        if (item.realmGet$fileName().equals(allegato.realmGet$fileName())) {
                            canDeleteFile = false;
                            break;
                        }
                    }
                }

                DataManager.getInstance(getContext());
                // Deletes the entry by uuid and removes its file only when no other entry uses
                // that name. The reload then rebuilds the list from DataManager.
                DataManager.deleteAllegatoTicket(getContext(), allegato.realmGet$allegatoUuid(), canDeleteFile);

                reloadData();
                alertDialog.dismiss();
            }
        });


        // === Cancel ===
        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        showDialog(alertDialog);
    }

    private void openAllegato(final AllegatoTicket allegato) {
        // The local path decides the next step: if a file exists there it opens at once; if not,
        // the user is asked to download it to that same path.
        String localPath = allegato.getLocalPath(getContext());

        if(new File(localPath).exists()) {
            openFile(localPath);
        } else {
            // Show dialog to confirm
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            // Starts the download; the file opens later in
                            // dataManagerDidDownloadFile.
                            downloadAndOpenAllegato(allegato);
                            dialog.dismiss();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                    }
                }
            };

            AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.attention))
                .setMessage(getString(R.string.file_not_found_try_download))
                .setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener).show();
            showDialog(alertDialog);
        }

    }

    private void openFile(String filePath) {
        // Images and videos are shown in a full-screen, untitled dialog built with this builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = null;

        String extension = AltoUtil.getFileExtension(filePath);
        // The switch compares the extension exactly, so only these lowercase spellings are shown
        // in this dialog. Anything else goes to an external app.
        switch (extension) {
            case "png":
            case "jpeg":
            case "jpg":
                dialogView = inflater.inflate(R.layout.dialog_fullscreen_picture, null);

                final TouchImageView touchImageView = dialogView.findViewById(R.id.imgMedia);
                final ProgressBar activityIndicator=dialogView.findViewById(R.id.activityIndicator);
                activityIndicator.setVisibility(View.VISIBLE);

                Picasso.get().load("file://"+filePath).into(touchImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        activityIndicator.setVisibility(View.GONE);
                        // Once the image loads, zoom is reset to its minimum so the whole picture
                        // is shown.
                        touchImageView.setZoom(touchImageView.getMinZoom());
                    }

                    @Override
                    public void onError(Exception e) {
                        activityIndicator.setVisibility(View.GONE);
                    }
                });

                break;

            case "mp4":
            case "mov":
                dialogView = inflater.inflate(R.layout.dialog_fullscreen_video, null);

                final VideoView videoView=dialogView.findViewById(R.id.videoView);
                final FrameLayout frameLayout = dialogView.findViewById(R.id.videoViewWrapper);

                videoView.setVideoURI(Uri.parse(filePath));
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // The controller is built only once the video size is known. It is moved
                        // from the parent it was attached to into the dialog's wrapper layout, so
                        // it shows inside the full-screen dialog.
                        mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                                MediaController mediaController = new MediaController(getContext());
                                videoView.setMediaController(mediaController);
                                mediaController.setAnchorView(videoView);
                                ((ViewGroup) mediaController.getParent()).removeView(mediaController);
                                frameLayout.addView(mediaController);
                                mediaController.setVisibility(View.VISIBLE);
                            }
                        });
                        // Playback starts as soon as the player is prepared.
                        videoView.start();
                    }
                });

                break;

            default:
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                File file = new File(filePath);
                // Other types go to an external app through a content uri from the FileProvider,
                // typed by the MIME type of the extension and granted read and write permission.
                Uri fileUri = FileProvider.getUriForFile(getContext().getApplicationContext(), FILE_PROVIDER_AUTHORITY, file);
                intent.setDataAndType(fileUri, mimeTypeMap.getMimeTypeFromExtension(extension));
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Intent chooserIntent = Intent.createChooser(intent, "Open File");
                try {
                    startActivity(chooserIntent);
                } catch (Exception e) {
                    // If no app can handle the intent, a warning is shown instead.
                    AltoUtil.showWarning(getContext(), getString(R.string.error_opening_file));
                }

                break;
        }

        // Only the image and video cases create a view, so the external-app case shows no dialog.
        if(dialogView != null) {
            builder.setView(dialogView);
            showDialog(builder.create());
        }

    }

    private void downloadAndOpenAllegato(final AllegatoTicket allegato) {
        // Listening starts before the download, so its progress and result callbacks are not
        // missed.
        DataManager.getInstance(null).addListener(this);

        showDownloadProgressPopup(0);


        String localPath = allegato.getLocalPath(getContext());
        // Storing the action lets the callbacks ignore other downloads and lets the popup cancel
        // this one. The file is written to the path openAllegato checks.
        downloadAction = DataManager.getInstance(null).downloadFile(allegato.realmGet$allegatoUrl(), localPath, 0);

    }

    public void dataManagerDidDownloadFile(WebServiceAction action, DownloadedFile downloadedFile) {
        // Only the download this fragment started or restored in setupFragment is handled.
        if(action != downloadAction)
            return;

        // Cleared first, so cancelling the popup can no longer reach a finished action.
        downloadAction=null;

        activityIndicator.setVisibility(View.GONE);
        if(progressDialog != null)
            progressDialog.dismiss();
        // Refreshes the list rows once the downloaded file is on disk.
        allegatiListAdapter.notifyDataSetChanged();

        openFile(downloadedFile.localFilePath);

    }

    public void dataManagerDidFailDownloadFile(WebServiceAction action, AltoReturnCode altoReturnCode) {
        if(action != downloadAction)
            return;

        downloadAction=null;

        activityIndicator.setVisibility(View.GONE);
        if(progressDialog != null)
            progressDialog.dismiss();

        // The failure is reported with a download-specific message.
        WebServiceManager.manageWebServiceFail(getContext(), altoReturnCode, getString(R.string.error_downloading_file), null);
    }

    public void dataManagerDidProgress(WebServiceAction action, float progress) {
        if(action!=downloadAction)
            return;

        // No popup exists yet, so one is created at the reported progress; otherwise only its text
        // is updated. For example, progress 0.374 becomes 37.4, formatted by %.0f as "37".
        if(progressDialog == null)
            showDownloadProgressPopup(progress);
        else {
            String message = getString(R.string.download_in_progress_x).replace("#PROGRESS#", String.format(Locale.ITALIAN, "%.0f", progress * 100));
            AltoUtil.updateProgressDialog(progressDialog, message);
        }
    }


    /**
     * Ticket creation events are ignored by this fragment.
     */
    public void dataManagerDidCreateTicket(WebServiceAction action, String ticketUuid) {

    }

    /**
     * Ticket creation failures are ignored by this fragment.
     */
    public void dataManagerDidFailCreateTicket(WebServiceAction action, AltoReturnCode altoReturnCode) {

    }


    public void showDownloadProgressPopup(float progress) {
        // The placeholder in the message is replaced with the progress as a whole percentage, so 0
        // shows as "0".
        String message = getString(R.string.download_in_progress_x).replace("#PROGRESS#", String.format(Locale.ITALIAN, "%.0f", progress * 100));
        progressDialog = AltoUtil.showProgressDialog(getContext(), message);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the popup cancels the download only while one is still pending; after
                // completion or failure downloadAction is null and nothing is cancelled.
                if(downloadAction!=null)
                    webServiceManager.cancelAction(downloadAction);
            }
        });
    }
}
