/*
 * Lets the user pick a machine, a start date and a validity length in hours, then asks the web
 * service manager for a password, shows it and copies it to the clipboard. The three choices live
 * in machine, startDate and validityHours. Each UI change writes one of them and calls
 * refreshFields, which redraws the text fields from those values; the values are saved in
 * onSaveInstanceState and restored in setupFragment. The fragment registers as a delegate of the
 * shared manager in onCreate and removes itself in onDestroy. requestNewPassword stores the
 * returned action so the callbacks can ignore replies to other requests.
 */
package it.syreren.android.smypass;

import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privezo.alto.AltoAutoCompleteTextView;
import com.privezo.alto.AltoFragment;
import com.privezo.alto.AltoReturnCode;
import com.privezo.alto.AltoUtil;

import it.syreren.android.smypass.SmyPass.Hour;
import it.syreren.android.smypass.SmyPass.Machine;
import it.syreren.android.smypass.adapters.AutocompleteTextViewGenericListAdapter;
import it.syreren.android.smypass.adapters.GenericListAdapter;
import it.syreren.android.smypass.webservice.WebServiceAction;
import it.syreren.android.smypass.webservice.WebServiceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * NewPassword Fragment
 *
 */
public class NewPasswordFragment extends AltoFragment implements WebServiceManager.WebServiceManagerDelegateRequestPassword {

    /**
     * Taken from AppDelegate in onCreate and used by onCreateView to build the machine list, so
     * onCreate must run before the view is created.
     */
    private WebServiceManager webServiceManager;
    /**
     * The pending request; it is non-null only between requestNewPassword and one of the two
     * callbacks, which both clear it.
     */
    private WebServiceAction requestPasswordAction;
    /**
     * The chosen machine, or null until one is picked from the suggestions; checkFields blocks the
     * request while it is null.
     */
    private Machine machine;
    private AutocompleteTextViewGenericListAdapter machineAdapter;
    private Date startDate = new Date(); // By default it's today
    /**
     * Must stay between 1 and 99, because the validity picker uses validityHours-1 as an index
     * into a list of 99 entries.
     */
    private int validityHours = 99;  // By default it's 99 hours

    private View rootView;
    private AltoAutoCompleteTextView txtMachineSerial;
    private TextView txtMachineModel;
    private TextView txtValidityStart;
    private TextView txtValidityTime;
    private TextView txtNewPassword;
    private Button btnRequestNewPassword;
    private ProgressBar activityIndicator;
    private DatePickerDialog datePickerDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.isRootFragment = true;

        webServiceManager = AppDelegate.getInstance().webServiceManager;
        webServiceManager.addDelegate(this);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (rootView != null) return rootView;

        rootView = inflater.inflate(R.layout.fragment_new_password, null);

        // Suggestions come from the current user's machines held by the manager, so currentUser
        // must already be set when this view is built.
        machineAdapter = new AutocompleteTextViewGenericListAdapter(getContext(), R.layout.row_autocomplete_textview, webServiceManager.currentUser.smyPassData.machines);

        txtMachineSerial = rootView.findViewById(R.id.txtMachineSerial);
        txtMachineSerial.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // When the field loses focus its text is rewritten from machine. Typed text that
                // was not picked from the list is replaced by the selected machine's serial, or
                // cleared when none is selected.
                if (!hasFocus) refreshFields();
            }
        });

        txtMachineSerial.setAdapter(machineAdapter);
        txtMachineSerial.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Apart from state restore, picking a suggestion is the only place machine is
                // assigned.
                machine = (Machine) machineAdapter.getItem(position);
                txtMachineSerial.clearFocus();
                ((InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE )).hideSoftInputFromWindow(txtMachineSerial.getWindowToken(), 0);
                refreshFields();
            }
        });

        txtMachineModel = rootView.findViewById(R.id.txtMachineModel);

        // Start Validity Date:
        txtValidityStart = rootView.findViewById(R.id.txtValidityStart);
        txtValidityStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog always opens on today's date, not on the current startDate.
                final Calendar calendar = Calendar.getInstance();
                
                int year = calendar.get(Calendar.YEAR);
                int month =  calendar.get(Calendar.MONTH);
                int day =  calendar.get(Calendar.DAY_OF_MONTH);
                
                DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Only year, month and day change, so startDate keeps the current time of
                        // day. monthOfYear is zero-based, so picking 5 March passes 2.
                        calendar.set(year, monthOfYear, dayOfMonth);
                        startDate = calendar.getTime();
                        refreshFields();
                    }
                };
                
                datePickerDialog = new DatePickerDialog(getContext(), onDateSetListener, year, month, day);
                datePickerDialog.show();
            }
        });

        // Validity Time:
        txtValidityTime = rootView.findViewById(R.id.txtValidityTime);
        txtValidityTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ArrayList<Hour> hours = new ArrayList<Hour>();
                // Builds Hour entries for 1 to 99 at indices 0 to 98. With the default
                // validityHours of 99, the preselected entry is hours.get(98).
                for (int i = 1; i <= 99; i++) hours.add(new Hour(i));
                final Hour selectedHour = hours.get(validityHours-1);

                openSpinner(hours, selectedHour);
            }
        });

        // New Password:
        txtNewPassword = rootView.findViewById(R.id.txtNewPassword);
        txtNewPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field means no password has been received yet, so there is nothing to
                // copy.
                if (txtNewPassword.getText() == null || txtNewPassword.getText().length() == 0) return;
                
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("New password", txtNewPassword.getText().toString());
                clipboard.setPrimaryClip(clip);

                AltoUtil.showToast(getContext(), getString(R.string.password_copied));
            }
        });

        // Button RequestNewPassword:
        btnRequestNewPassword = rootView.findViewById(R.id.btnRequestNewPassword);
        btnRequestNewPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestNewPassword();
            }
        });

        activityIndicator = rootView.findViewById(R.id.activityIndicator);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Setup ToolBar
        TextView lblTitle = getActivity().findViewById(R.id.toolbar).findViewById(R.id.lblTitle);
        lblTitle.setText(getString(R.string.new_password_title));

        menu.clear();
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
        // Pairs with addDelegate in onCreate, so the manager stops calling this fragment once it
        // is destroyed.
        webServiceManager.removeDelegate(this);
    }

    @Override
    public void setupFragment(Bundle savedInstanceState) {
        // Restore saved data if not null
        if (savedInstanceState != null) {
            // Reads back the three values written by onSaveInstanceState. refreshFields below
            // redraws the fields whether or not anything was restored, so the views from
            // onCreateView must already exist.
            machine = (Machine) savedInstanceState.getSerializable("machine");
            startDate = (Date) savedInstanceState.getSerializable("startDate");
            validityHours = savedInstanceState.getInt("validityHours");
        }
        
        refreshFields();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("machine", machine);
        outState.putSerializable("startDate", startDate);
        outState.putInt("validityHours", validityHours);
    }

    /**
     * Shows the given list in a dialog, with selectedItem passed to the adapter. A tap updates
     * state, redraws the fields and closes the dialog.
     */
    private void openSpinner(final ArrayList<? extends GenericListAdapter.Genericable> list, final GenericListAdapter.Genericable selectedItem) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.dialog_spinner, null);
        dialogBuilder.setView(dialogView);
        final AlertDialog dialog = dialogBuilder.create();

        final GenericListAdapter listAdapter = new GenericListAdapter(getContext(), list, selectedItem);

        final ListView listView = dialogView.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = listAdapter.getItem(position);
                // Only Hour items change state; any other item just refreshes the fields and
                // closes the dialog.
                if (item.getClass().isAssignableFrom(Hour.class)) {
                    Hour hour = (Hour) item;
                    validityHours = hour.hour;
                }

                refreshFields();        
                dialog.dismiss();
            }
        });

        listView.setAdapter(listAdapter);
        showDialog(dialog);
    }

    private void refreshFields() {
        txtMachineSerial.setText(machine != null ? machine.serialNumber: null);
        txtMachineModel.setText(machine != null ? machine.model : null);
        // Formatted day first, so 5 March 2024 shows as 05/03/2024.
        txtValidityStart.setText(AltoUtil.dateToString(startDate, "dd/MM/yyyy"));
        // Shown with an hour suffix, for example 99 becomes "99 h".
        txtValidityTime.setText(validityHours + " h");
    }
    
    private void requestNewPassword() {
        // Stops when no machine is chosen; checkFields has already marked the serial field with an
        // error icon.
        if (!checkFields()) return;
        
        activityIndicator.setVisibility(View.VISIBLE);
        // The returned action is kept so didRequestPassword and didFailRequestPassword can
        // recognise the reply to this request.
        requestPasswordAction = webServiceManager.requestPassword(machine, startDate, validityHours);
    }

    @Override
    public void didRequestPassword(WebServiceAction requestAction, String password) {
        // Replies for any action other than the one this fragment started are dropped. Clearing
        // the field afterwards means a second callback for the same action is dropped too.
        if (requestAction != requestPasswordAction) return;
        requestPasswordAction = null;
        activityIndicator.setVisibility(View.GONE);

        // An empty string means the service had no password. A non-empty one is shown and copied
        // at once, so the user does not need to tap the field.
        if (password.length() > 0) {
            txtNewPassword.setText(password);
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("New password", txtNewPassword.getText().toString());
            clipboard.setPrimaryClip(clip);

            AltoUtil.showToast(getContext(), getString(R.string.password_created));
            
        } else {
            AltoUtil.showWarning(getContext(), getString(R.string.no_password_available));
        }
    }

    @Override
    public void didProgress(WebServiceAction action, float progress) {
    
    }
    
    @Override
    public void didFailRequestPassword(WebServiceAction requestAction, AltoReturnCode returnCode) {
        if (requestAction != requestPasswordAction) return;
        requestPasswordAction = null;
        activityIndicator.setVisibility(View.GONE);
        
        // Hands the error display to the manager's shared handler, with a generic data-retrieval
        // message.
        WebServiceManager.manageWebServiceFail(getContext(), returnCode, getString(R.string.error_retrieving_data), null);
    }
    
    private boolean checkFields() {
        // setCompoundDrawables draws nothing unless bounds are set, so the icon is sized here to
        // its minimum width and height.
        final Drawable errorIconDrawable = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_textfield_nok_24dp, null);
        final int minimumWidth = errorIconDrawable.getMinimumWidth();
        final int minimumHeight = errorIconDrawable.getMinimumHeight();
        errorIconDrawable.setBounds(0, 0, minimumWidth, minimumHeight);
        
        final boolean isMachineFieldValid = (machine != null);
        // The icon sits at the right end of the serial field while no machine is chosen, and is
        // removed once one is.
        txtMachineSerial.setCompoundDrawables(null, null, isMachineFieldValid ? null: errorIconDrawable, null);
        
        return isMachineFieldValid;
    }
}
