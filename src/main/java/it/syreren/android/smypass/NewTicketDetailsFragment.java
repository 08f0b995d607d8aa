/*
 * Shows and edits a new support ticket held in currentTicket and submits it through DataManager.
 * setupFragment fills the views from the ticket and then calls refreshFields, which must run again
 * after any change to the ticket. Picker dialogs and the machine autocomplete write straight into
 * currentTicket, while the free-text fields are copied back only in saveTicket. saveTicket
 * validates with checkFields, registers this fragment as a DataManager listener and starts
 * createTicket. The progress, success and failure callbacks then drive a progress dialog, and on
 * success the local ticket is deleted and an event asks for the main screen. currentTicket must be
 * assigned before setupFragment runs, because every method dereferences it.
 */
package it.syreren.android.smypass;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privezo.alto.AltoAutoCompleteTextView;
import com.privezo.alto.AltoFragment;
import com.privezo.alto.AltoReturnCode;
import com.privezo.alto.AltoUtil;

import io.realm.RealmResults;

import it.syreren.android.smypass.SmyPass.AllegatoTicket;
import it.syreren.android.smypass.SmyPass.Company;
import it.syreren.android.smypass.SmyPass.Country;
import it.syreren.android.smypass.SmyPass.DataManager;
import it.syreren.android.smypass.SmyPass.Language;
import it.syreren.android.smypass.SmyPass.Machine;
import it.syreren.android.smypass.SmyPass.Priority;
import it.syreren.android.smypass.SmyPass.RequestType;
import it.syreren.android.smypass.SmyPass.Ticket;
import it.syreren.android.smypass.adapters.AutocompleteTextViewGenericListAdapter;
import it.syreren.android.smypass.adapters.GenericListAdapter;
import it.syreren.android.smypass.webservice.DownloadedFile;
import it.syreren.android.smypass.webservice.WebServiceAction;
import it.syreren.android.smypass.webservice.WebServiceManager;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as a DataManager listener only while a ticket creation is pending or being resumed. It is
 * added in saveTicket or setupFragment and removed in onDestroy.
 */
public class NewTicketDetailsFragment extends AltoFragment implements DataManager.DataManagerInterface {
	//region Views
	private EditText txtName;
	private EditText txtRole;
	private EditText txtPhone;
	private EditText txtMobile;
	private EditText txtEmail;
	private EditText txtNote;
	private TextView txtCompany;
	private TextView txtLanguage;
	private TextView txtPriority;
	private TextView txtRequestType;
	private TextView txtMachineModel;
	private ProgressBar activityIndicator;
	private AltoAutoCompleteTextView txtMachineSerial;
	//endregion

	private View rootView;
	/**
	 * Taken from AppDelegate in onCreate, so it is available before onCreateView and setupFragment
	 * use currentUser.smyPassData.
	 */
	private WebServiceManager webServiceManager;
	/**
	 * The creation request now in flight, or null. Callbacks compare against it by identity, so
	 * events for any other action are ignored.
	 */
	private WebServiceAction createTicketAction;
	private AlertDialog progressDialog;
	/**
	 * Lists the machines of the ticket's company. It is rebuilt whenever the company is set, and
	 * the serial field's item click reads from it.
	 */
	private AutocompleteTextViewGenericListAdapter machineAdapter;

	/**
	 * Picker choices are stored here immediately, but the text fields reach it only when
	 * saveTicket runs.
	 */
	public Ticket currentTicket;
	/**
	 * Set by typing, by a picker choice or by a machine pick, and cleared only after the server
	 * confirms creation.
	 */
	public boolean anyMod = false;
	private TextWatcher textChangedListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		webServiceManager = AppDelegate.getInstance().webServiceManager;

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view tree and its listeners are built only once; later calls return the cached root,
		// so the fields keep their content.
		if (rootView != null) { return rootView; }
		rootView = inflater.inflate(R.layout.fragment_new_ticket_details, null);

		// A single watcher instance, attached to the six free-text fields in loadFields, that
		// marks any keystroke as an unsaved change.
		textChangedListener = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { anyMod = true; }

			@Override
			public void afterTextChanged(Editable s) { }
		};

		activityIndicator = rootView.findViewById(R.id.activityIndicator);
		txtName = rootView.findViewById(R.id.txtName);
		txtRole = rootView.findViewById(R.id.txtRole);
		txtPhone = rootView.findViewById(R.id.txtPhone);
		txtMobile = rootView.findViewById(R.id.txtMobile);
		txtEmail = rootView.findViewById(R.id.txtEmail);
		txtNote = rootView.findViewById(R.id.txtNote);
		txtCompany = rootView.findViewById(R.id.txtCompany);
		txtCompany.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Preselects the company only when the ticket already has a code; otherwise the
				// picker opens with nothing selected.
				Company selectedCompany = null;
				if (currentTicket.realmGet$smiCompanyCode() != null) {
					selectedCompany = webServiceManager.currentUser.smyPassData.getCompanyByCode(currentTicket.realmGet$smiCompanyCode());
				}
				openSpinner(webServiceManager.currentUser.smyPassData.companies, selectedCompany);
			}
		});
		txtLanguage = rootView.findViewById(R.id.txtLanguage);
		txtLanguage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a fixed list of language codes. The ticket's code is matched
				// case-insensitively, and a null or unknown code leaves nothing preselected.
				ArrayList<Language> languages = new ArrayList<Language>();
				languages.add(new Language("en"));
				languages.add(new Language("fr"));
				languages.add(new Language("it"));
				languages.add(new Language("ru"));
				languages.add(new Language("es"));

				Language selectedLanguage = null;
				for (Language language : languages) {
					if (language.languageIso.equalsIgnoreCase(currentTicket.realmGet$customerLanguageIso())) {
						selectedLanguage = language;
						break;
					}
				}

				openSpinner(languages, selectedLanguage);
			}
		});
		txtPriority = rootView.findViewById(R.id.txtPriority);
		txtPriority.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ticket's priorityId is matched with equals, so an exact code is needed; a
				// null id selects nothing.
				ArrayList<Priority> priorities = new ArrayList<Priority>();
				priorities.add(new Priority("B"));
				priorities.add(new Priority("M"));
				priorities.add(new Priority("A"));

				Priority selectedPriority = null;
				for (Priority priority : priorities) {
					if (priority.priorityId.equals(currentTicket.realmGet$priorityId())) {
						selectedPriority = priority;
						break;
					}
				}

				openSpinner(priorities, selectedPriority);
			}
		});
		txtRequestType = rootView.findViewById(R.id.txtRequestType);
		txtRequestType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same pattern as the priority picker: a fixed list of codes, with an exact match
				// against requestTypeId for the preselection.
				ArrayList<RequestType> requestTypes = new ArrayList<RequestType>();
				requestTypes.add(new RequestType("D"));
				requestTypes.add(new RequestType("B"));
				requestTypes.add(new RequestType("1"));

				RequestType selectedRequestType = null;
				for (RequestType requestType : requestTypes) {
					if (requestType.requestId.equals(currentTicket.realmGet$requestTypeId())) {
						selectedRequestType = requestType;
						break;
					}
				}


				openSpinner(requestTypes, selectedRequestType);
			}
		});
		txtMachineSerial = rootView.findViewById(R.id.txtMachineSerial);
		// On losing focus the serial text is rewritten from the ticket's stored serial. Typed text
		// that was never picked from the dropdown is therefore dropped.
		txtMachineSerial.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					refreshFields();
				}
			}
		});
		txtMachineSerial.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				// Stores the chosen machine's serial, then clears focus and hides the keyboard, so
				// that refreshFields can show the matching serial and model.
				Machine machine = (Machine) machineAdapter.getItem(position);
				currentTicket.realmSet$machineSerial(machine.serialNumber);
				anyMod = true;
				txtMachineSerial.clearFocus();
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtMachineSerial.getWindowToken(), 0);
				refreshFields();
			}
		});
		txtMachineModel = rootView.findViewById(R.id.txtMachineModel);

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Sets the activity toolbar title. The menu is cleared before inflating, so items added by
		// other fragments do not stay visible.
		Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
		TextView lblTitle = toolbar.findViewById(R.id.lblTitle);
		lblTitle.setText(getString(R.string.menu_new_ticket));

		menu.clear();
		inflater.inflate(R.menu.new_ticket_fragment_right_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_save_ticket) {
			// Clearing focus first runs the serial field's focus listener, so its text is
			// normalised before saveTicket reads the form.
			txtMachineSerial.clearFocus();
			saveTicket(true);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop () {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops DataManager from calling back into a destroyed fragment.
		DataManager.getInstance(null).removeListener(this);
	}

	@Override
	public void setupFragment(Bundle args) {
		// If DataManager already has a creation in progress, the fragment re-attaches to it and
		// shows its current progress instead of starting anew.
		createTicketAction = DataManager.getInstance(null).createTicketAction;
		if (createTicketAction != null) {
			DataManager.getInstance(null).addListener(this);
			showTicketProgressPopup(createTicketAction.progress);
		}

		// loadFields runs first because it may set the company code and machine adapter that
		// refreshFields reads.
		loadFields();
		refreshFields();
	}

	private void loadFields() {
		// With exactly one company available it is chosen automatically and its machines are
		// loaded. With none or several, the machine adapter is created only when a company is
		// picked in openSpinner.
		if (webServiceManager.currentUser.smyPassData.companies != null && webServiceManager.currentUser.smyPassData.companies.size() == 1) {
			Company theCompany = webServiceManager.currentUser.smyPassData.companies.get(0);
			currentTicket.realmSet$smiCompanyCode(theCompany.companyCode);

			machineAdapter = new AutocompleteTextViewGenericListAdapter(getContext(), R.layout.row_autocomplete_textview, webServiceManager.currentUser.smyPassData.getMachinesByCompany(currentTicket.realmGet$smiCompanyCode()));
			txtMachineSerial.setAdapter(machineAdapter);
		}

		// The texts are set before the watcher is attached below, so loading a saved ticket does
		// not mark anyMod.
		txtName.setText(currentTicket.realmGet$customerName());
		txtRole.setText(currentTicket.realmGet$customerRole());
		txtPhone.setText(currentTicket.realmGet$customerPhone());
		txtMobile.setText(currentTicket.realmGet$customerMobile());
		txtEmail.setText(currentTicket.realmGet$customerEmail());
		txtNote.setText(currentTicket.realmGet$note());

		// cambiamenti su altri campi
		txtName.addTextChangedListener(textChangedListener);
		txtRole.addTextChangedListener(textChangedListener);
		txtPhone.addTextChangedListener(textChangedListener);
		txtMobile.addTextChangedListener(textChangedListener);
		txtEmail.addTextChangedListener(textChangedListener);
		txtNote.addTextChangedListener(textChangedListener);
	}

	private void refreshFields() {
		// Rebuilds every picker label and the machine fields from currentTicket. It is called
		// after each change, so the ticket is the single source of what is shown.
		Company company = webServiceManager.currentUser.smyPassData.getCompanyByCode(currentTicket.realmGet$smiCompanyCode());
		txtCompany.setText(company != null ? company.name : null);

		txtLanguage.setText(AltoUtil.getString(getContext(), Language.getSpokenLanguage(currentTicket.realmGet$customerLanguageIso())));
		txtPriority.setText(AltoUtil.getString(getContext(), Priority.getDescription(currentTicket.realmGet$priorityId())));
		txtRequestType.setText(AltoUtil.getString(getContext(), RequestType.getDescription(currentTicket.realmGet$requestTypeId())));

		Machine selectedMachine = webServiceManager.currentUser.smyPassData.getMachineBySerial(currentTicket.realmGet$machineSerial());
		// An unknown or null serial gives no machine, which blanks both the serial and model
		// fields.
		txtMachineSerial.setText(selectedMachine != null ? selectedMachine.serialNumber : null);
		txtMachineModel.setText(selectedMachine != null ? selectedMachine.model : null);

		// Machine entry stays disabled until a company is set, because the machine list is built
		// per company.
		txtMachineSerial.setEnabled(currentTicket.realmGet$smiCompanyCode() != null);
	}

	/**
	 * Generic single-choice dialog over items that implement Genericable. The tapped item's class
	 * decides which ticket field receives the choice.
	 */
	private void openSpinner(ArrayList<? extends GenericListAdapter.Genericable> items, GenericListAdapter.Genericable selected) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_spinner, null);
		dialogBuilder.setView(dialogView);
		final AlertDialog alertDialog = dialogBuilder.create();

		final GenericListAdapter theAdapter = new GenericListAdapter(getContext(), items, selected);

		final ListView listView = dialogView.findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = theAdapter.getItem(position);
				// A new company clears the stored machine serial and reloads the machine list,
				// since a serial from the old company would no longer match.
				if (item.getClass().isAssignableFrom(Company.class)) {
					Company company = (Company) item;
					currentTicket.realmSet$smiCompanyCode(company.companyCode);
					currentTicket.realmSet$machineSerial(null);
					machineAdapter = new AutocompleteTextViewGenericListAdapter(getContext(), R.layout.row_autocomplete_textview, webServiceManager.currentUser.smyPassData.getMachinesByCompany(currentTicket.realmGet$smiCompanyCode()));
					txtMachineSerial.setAdapter(machineAdapter);
				}
				else if (item.getClass().isAssignableFrom(Country.class)) {
					Country country = (Country) item;
					currentTicket.realmSet$customerCountryIso(country.isoCode);
				}
				else if (item.getClass().isAssignableFrom(Language.class)) {
					Language language = (Language) item;
					currentTicket.realmSet$customerLanguageIso(language.languageIso);
				}
				else if (item.getClass().isAssignableFrom(Priority.class)) {
					Priority priority = (Priority) item;
					currentTicket.realmSet$priorityId(priority.priorityId);
				}
				else if (item.getClass().isAssignableFrom(RequestType.class)) {
					RequestType requestType = (RequestType) item;
					currentTicket.realmSet$requestTypeId(requestType.requestId);
				}
				else if (item.getClass().isAssignableFrom(Machine.class)) {
					Machine machine = (Machine) item;
					currentTicket.realmSet$machineSerial(machine.serialNumber);
				}
				// Every branch counts as a change; the labels are refreshed before the dialog
				// closes.
				anyMod = true;
				refreshFields();
				alertDialog.dismiss();
			}
		});

		listView.setAdapter(theAdapter);
		showDialog(alertDialog);
	}

	/**
	 * Copies the text fields and attachments into the ticket. With withMessages false it stops
	 * there, with no validation, upload or message.
	 */
	public void saveTicket(boolean withMessages) {
		currentTicket.realmSet$customerName(txtName.getText().toString());
		currentTicket.realmSet$customerRole(txtRole.getText().toString());
		currentTicket.realmSet$customerPhone(txtPhone.getText().toString());
		currentTicket.realmSet$customerMobile(txtMobile.getText().toString());
		currentTicket.realmSet$customerEmail(txtEmail.getText().toString());
		currentTicket.realmSet$note(txtNote.getText().toString());

		// Replaces the ticket's allegati with the getUnmanaged form of each stored attachment for
		// this ticket uuid. If the query gives null, the existing list is kept.
		RealmResults<AllegatoTicket> results = DataManager.getAllegatiTicket(currentTicket.realmGet$ticketUuid());
		if (results != null) {
			currentTicket.allegati = new ArrayList<AllegatoTicket>();
			for (AllegatoTicket allegato : results) {
				currentTicket.allegati.add(allegato.getUnmanaged());
			}
		}

		if (! withMessages) { return; }

		// checkFields reads from currentTicket, so it must come after the copies above. The
		// listener is added before createTicket starts, so no early callback is lost.
		if (checkFields()) {
			DataManager.getInstance(null).addListener(this);
			showTicketProgressPopup(0);
			createTicketAction = DataManager.getInstance(null).createTicket(currentTicket);
		} else {
			AltoUtil.showToast(getContext(), getString(R.string.invalid_form));
		}
	}

	public void showTicketProgressPopup(float progress) {
		// Progress is a fraction. For example, 0.456 times 100 is 45.6, which "%.0f" rounds to
		// "46" for the #PROGRESS# placeholder.
		String progressText = getString(R.string.save_in_progress_x).replace("#PROGRESS#", String.format(Locale.ITALIAN,"%.0f", progress * 100));
		progressDialog = AltoUtil.showProgressDialog(getContext(), progressText);
		// Cancelling the dialog, for example with back, cancels the pending request through
		// webServiceManager if there is one.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				// l'utente ha premuto il pulsante back, annulliamo la richiesta (se presente)
				if (createTicketAction != null) {
					webServiceManager.cancelAction(createTicketAction);
				}
			}
		});
	}

	@Override
	public void dataManagerDidProgress(WebServiceAction action, float progress) {
		// Handles only the current creation. If no dialog exists yet, it opens one at the reported
		// progress; otherwise it just updates the text.
		if (action == createTicketAction) {
			if (progressDialog == null) {
				showTicketProgressPopup(progress);
			}
			else {
				String progressText = getString(R.string.save_in_progress_x).replace("#PROGRESS#", String.format(Locale.ITALIAN,"%.0f", progress * 100));
				AltoUtil.updateProgressDialog(progressDialog, progressText);
			}
		}
	}

	@Override
	public void dataManagerDidCreateTicket(WebServiceAction action, String ticketNumber) {
		// Clearing the action first means a later dialog cancel no longer targets the finished
		// request.
		if (action != createTicketAction) { return; }
		createTicketAction = null;

		activityIndicator.setVisibility(View.GONE);

		// The ticket is now on the server, so there are no unsaved changes left, and the local
		// copy is deleted by uuid below.
		anyMod = false;

		if (progressDialog != null) { progressDialog.dismiss(); }

		String ticketCreated = getString(R.string.ticket_x_created).replace("#TICKET_NUMBER#", ticketNumber);
		AltoUtil.showToast(getContext(), ticketCreated);

		DataManager.getInstance(getContext()).deleteTicket(getContext(), currentTicket.realmGet$ticketUuid());

		gotoMain();
	}

	@Override
	public void dataManagerDidFailCreateTicket(WebServiceAction action, AltoReturnCode retCode) {
		// On failure the ticket and anyMod stay as they are, so the user can fix the form and save
		// again.
		if (action != createTicketAction) { return; }
		createTicketAction = null;

		activityIndicator.setVisibility(View.GONE);

		if (progressDialog != null) { progressDialog.dismiss(); }

		WebServiceManager.manageWebServiceFail(getContext(), retCode, getString(R.string.error_saving_data), null);
	}

	//region Interface Unused Methods
	@Override
	public void dataManagerDidDownloadFile(WebServiceAction action, DownloadedFile downloadedFile) { }

	@Override
	public void dataManagerDidFailDownloadFile(WebServiceAction action, AltoReturnCode retCode) { }
	//endregion

	//region Private Methods
	private boolean isGlobalPhoneNumber(String phoneNo) {
		// Spaces are stripped before the PhoneNumberUtils check. For example, "+39 02 1234"
		// becomes "+39021234".
		phoneNo = phoneNo.replace(" ", "");
		return PhoneNumberUtils.isGlobalPhoneNumber(phoneNo);
	}

	private boolean checkFields() {
		// setCompoundDrawables draws nothing without bounds, so the error icon's bounds are set to
		// its minimum size.
		Drawable errorIndicator = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_textfield_nok_24dp, null);
		errorIndicator.setBounds(0, 0, errorIndicator.getMinimumWidth(), errorIndicator.getMinimumHeight());

		boolean companyValid = (currentTicket.realmGet$smiCompanyCode() != null && currentTicket.realmGet$smiCompanyCode().length() > 0);
		boolean nameValid = (currentTicket.realmGet$customerName() != null && currentTicket.realmGet$customerName().length() > 0);
		// At least one number must be usable, and any number entered must itself be valid. For
		// example, with phone "" and a valid mobile, phoneValid holds through the first clause and
		// mobileValid through the second.
		boolean phoneValid = (AltoUtil.isEmptyString(currentTicket.realmGet$customerPhone()) && currentTicket.realmGet$customerMobile() != null && isGlobalPhoneNumber(currentTicket.realmGet$customerMobile())) ||
								(! AltoUtil.isEmptyString(currentTicket.realmGet$customerPhone()) && isGlobalPhoneNumber(currentTicket.realmGet$customerPhone()));
		boolean mobileValid = (AltoUtil.isEmptyString(currentTicket.realmGet$customerMobile()) && currentTicket.realmGet$customerPhone() != null && isGlobalPhoneNumber(currentTicket.realmGet$customerPhone())) ||
								(! AltoUtil.isEmptyString(currentTicket.realmGet$customerMobile()) && isGlobalPhoneNumber(currentTicket.realmGet$customerMobile()));
		boolean emailValid = (currentTicket.realmGet$customerEmail() != null && currentTicket.realmGet$customerEmail().length() > 0);
		// Only a non-null serial is required. Blank text counts as missing, because refreshFields
		// keeps only serials picked from known machines.
		boolean machineValid = (currentTicket.realmGet$machineSerial() != null);

		// All markers are updated before returning, so every invalid field is flagged at once and
		// the marks on fields that became valid are cleared.
		txtCompany.setCompoundDrawables(null, null, companyValid ? null : errorIndicator, null);
		txtName.setCompoundDrawables(null, null, nameValid ? null : errorIndicator, null);
		txtPhone.setCompoundDrawables(null, null, phoneValid ? null : errorIndicator, null);
		txtMobile.setCompoundDrawables(null, null, mobileValid ? null : errorIndicator, null);
		txtEmail.setCompoundDrawables(null, null, emailValid ? null : errorIndicator, null);
		txtMachineSerial.setCompoundDrawables(null, null, machineValid ? null : errorIndicator, null);

		return companyValid && nameValid && phoneValid && mobileValid && emailValid && machineValid;
	}

	private void gotoMain() {
		// Navigation is left to whatever subscribes to GotoMainEvent on the default EventBus.
		EventBus.getDefault().post(new NewTicketFragment.GotoMainEvent());
	}
	//endregion
}
