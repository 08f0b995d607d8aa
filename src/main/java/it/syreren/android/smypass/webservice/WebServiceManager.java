/*
 * Wraps the app's JSON POST endpoints and plain file downloads, turning each server call into a
 * configured WebServiceAction whose outcome is reported to registered listener objects. Each
 * public operation gets a preconfigured action from its matching post...RequestData helper, which
 * sets the URL under WEB_SERVICE_URL, the timeouts and the request and response kinds. It then
 * attaches up to three Runnables: customizeConnectionTask builds the request body into
 * outputString, parseTask turns inputJSON into an AltoReturnCode through the parse helpers, and
 * postExecuteTask reads action.result and calls the success or failure callback by name on every
 * delegate. Apart from login and downloads, each request sends the username and encrypted password
 * held in currentUser, which login itself never assigns. A static helper turns a failed
 * AltoReturnCode into a dialog or a toast.
 */
package it.syreren.android.smypass.webservice;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.privezo.alto.AltoJSONObject;
import com.privezo.alto.AltoReturnCode;
import com.privezo.alto.AltoReturnCode.Codes;
import com.privezo.alto.AltoUtil;

import io.realm.RealmResults;

import it.syreren.android.smypass.AppDelegate;
import it.syreren.android.smypass.R;
import it.syreren.android.smypass.SmyPass.AllegatoTicket;
import it.syreren.android.smypass.SmyPass.Company;
import it.syreren.android.smypass.SmyPass.DataManager;
import it.syreren.android.smypass.SmyPass.Datasheet;
import it.syreren.android.smypass.SmyPass.DatasheetCollection;
import it.syreren.android.smypass.SmyPass.DatasheetSearchFilter;
import it.syreren.android.smypass.SmyPass.Keyword;
import it.syreren.android.smypass.SmyPass.Machine;
import it.syreren.android.smypass.SmyPass.MachineSerie;
import it.syreren.android.smypass.SmyPass.PasswordEncrypter;
import it.syreren.android.smypass.SmyPass.SerieTag;
import it.syreren.android.smypass.SmyPass.SmiResponse;
import it.syreren.android.smypass.SmyPass.SmyPassData;
import it.syreren.android.smypass.SmyPass.SynopticPoi;
import it.syreren.android.smypass.SmyPass.TechSheet;
import it.syreren.android.smypass.SmyPass.TechSheetContent;
import it.syreren.android.smypass.SmyPass.Ticket;
import it.syreren.android.smypass.SmyPass.TroubleShooting;
import it.syreren.android.smypass.SmyPass.TroubleShootingContent;
import it.syreren.android.smypass.SmyPass.User;
import it.syreren.android.smypass.webservice.WebServiceAction.WebServiceActionResponseType;
import it.syreren.android.smypass.webservice.WebServiceAction.WebServiceActionType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebServiceManager implements WebServiceAction.WebServiceActionDelegate {

	/**
	 * Root of the listener interfaces. Every object passed to addDelegate must implement it,
	 * because didProgress casts each list entry to this type.
	 */
	public interface WebServiceManagerDelegateBase {
		void didProgress(WebServiceAction webServiceAction, float progress);
	}

	/**
	 * The method names in these interfaces must match the strings passed to delegatesCallMethod,
	 * since dispatch finds them by reflection. Renaming one without the string makes the call fail
	 * with only a log line.
	 */
	public interface WebServiceManagerDelegateLogin extends WebServiceManagerDelegateBase {
		void didLogin(WebServiceAction webServiceAction, User user);
		void didFailLogin(WebServiceAction webServiceAction, AltoReturnCode returnCode);
	}

	/**
	 * On success the listener receives the ticket number the server assigned. When the server
	 * replied with a non-success status, the failure code carries an SmiResponse as its object.
	 */
	public interface WebServiceManagerDelegateCreateTicket extends WebServiceManagerDelegateBase {
		void didCreateTicket(WebServiceAction webServiceAction, String numeroTicketAssegnato);
		void didFailCreateTicket(WebServiceAction webServiceAction, AltoReturnCode returnCode);
	}

	/**
	 * Both outcomes expose the DownloadedFile: directly on success, and as the return code's
	 * object on failure, so the listener can tell which download ended.
	 */
	public interface WebServiceManagerDelegateDownload extends WebServiceManagerDelegateBase {
		void didDownloadFile(WebServiceAction webServiceAction, DownloadedFile downloadedFile);
		void didFailDownloadFile(WebServiceAction webServiceAction, AltoReturnCode returnCode);
	}

	/**
	 * The success list is parsed from ticketList and may be empty when the server returns no
	 * tickets.
	 */
	public interface WebServiceManagerDelegateGetTickets extends WebServiceManagerDelegateBase {
		void didGetTickets(WebServiceAction webServiceAction, ArrayList<Ticket> listaTickets);
		void didFailGetTickets(WebServiceAction webServiceAction, AltoReturnCode returnCode);
	}

	public interface WebServiceManagerDelegateGetChatToken extends WebServiceManagerDelegateBase {
		void didGetChatToken(WebServiceAction webServiceAction, String token);
		void didFailGetChatToken(WebServiceAction webServiceAction, AltoReturnCode returnCode);
	}

	/**
	 * On success the listener receives the string read from the response's password field.
	 */
	public interface WebServiceManagerDelegateRequestPassword extends WebServiceManagerDelegateBase {
		void didRequestPassword(WebServiceAction webServiceAction, String password);
		void didFailRequestPassword(WebServiceAction webServiceAction, AltoReturnCode returnCode);
	}

	/**
	 * On success the listener receives the collection parsed from
	 * technicalSheetsTroubleshootingData, with its go-back data and its list of datasheets.
	 */
	public interface WebServiceManagerDelegateGetDatasheetCollection extends WebServiceManagerDelegateBase {
		void didGetDatasheetCollection(WebServiceAction webServiceAction, DatasheetCollection collection);
		void didFailGetDatasheetCollection(WebServiceAction webServiceAction, AltoReturnCode returnCode);
	}

	/**
	 * A technicalSheet object without a valid title is reported through the failure callback as a
	 * parsing error.
	 */
	public interface WebServiceManagerDelegateGetTechSheetDetails extends WebServiceManagerDelegateBase {
		void didGetTechSheetDetails(WebServiceAction webServiceAction, TechSheet techSheet);
		void didFailGetTechSheetDetails(WebServiceAction webServiceAction, AltoReturnCode returnCode);
	}

	/**
	 * Any troubleShooting object present in a successful response is delivered on the success
	 * path, even one with no steps.
	 */
	public interface WebServiceManagerDelegateGetTroubleShootingDetails extends WebServiceManagerDelegateBase {
		void didGetTroubleShootingDetails(WebServiceAction webServiceAction, TroubleShooting troubleShooting);
		void didFailGetTroubleShootingDetails(WebServiceAction webServiceAction, AltoReturnCode returnCode);
	}

	private final String WEB_SERVICE_URL_DEVELOP = "https://webservices.vendor.example/ws-smypass-mobile";
	private final String WEB_SERVICE_URL_PRODUCTION = "https://webservices.vendor.example/ws-smypass-mobile";

	/**
	 * Timeouts are in milliseconds, and each builder uses one value for both connect and read. For
	 * example, 30000 gives login 30 s for each phase.
	 */
	private final int LOGIN_TIMEOUT_MS = 30000;
	/**
	 * At 180000 ms, three minutes for each phase, this is the longest timeout here. It applies to
	 * ticket creation, whose request can carry attachment files.
	 */
	private final int CREATE_TICKET_TIMEOUT_MS = 180000;
	/**
	 * Used only as the connection timeout for downloads; the read timeout comes from the caller of
	 * downloadFile.
	 */
	private final int DOWNLOAD_FILE_TIMEOUT_MS = 30000;
	private final int GET_TICKETS_TIMEOUT = 30000;
	/**
	 * 15000 ms, or 15 s per phase. The password, datasheet, tech sheet and troubleshooting calls
	 * below use the same value.
	 */
	private final int GET_CHAT_TOKEN_TIMEOUT = 15000;
	private final int REQUEST_PASSWORD_TIMEOUT = 15000;
	private final int GET_DATASHEETS_TIMEOUT = 15000;
	private final int GET_TECH_SHEET_DETAILS_TIMEOUT = 15000;
	private final int GET_TROUBLE_SHOOTING_DETAILS_TIMEOUT = 15000;

	/**
	 * Every endpoint path is appended to this base, for example "/login_smypass_mobile". The
	 * system property smypass.webServiceUrl, when given, replaces it.
	 */
	private String WEB_SERVICE_URL = System.getProperty("smypass.webServiceUrl", WEB_SERVICE_URL_PRODUCTION);

	/**
	 * Credentials of the signed-in user. Every request except login and downloadFile reads
	 * username and encryptedPassword from it while building its body. If it is null, the body
	 * builder's catch swallows the NullPointerException and outputString is left unset.
	 */
	public User currentUser;

	/**
	 * Raw list of listener objects of any type, in registration order, which is also the order in
	 * which callbacks are delivered. Each entry must implement WebServiceManagerDelegateBase and
	 * may implement any subset of the outcome interfaces.
	 */
	private ArrayList delegateList;

	public WebServiceManager() {
		delegateList = new ArrayList();
	}


	//----------
	// DELEGATE MANAGER METHODS
	//----------

	public void cancelAction(WebServiceAction action) {
		// The manager keeps no list of running actions, so callers must keep the action returned
		// by a request method in order to cancel it here.
		action.cancel(true);
	}

	public void addDelegate(Object delegate) {
		// Duplicates are detected with equals through contains, so registering the same listener
		// twice still yields one callback per event.
		if (!delegateList.contains(delegate)) {
			delegateList.add(delegate);
		}
	}

	public void removeDelegate(Object delegate) {
		// A null argument is ignored, and removing a listener that was never added leaves the list
		// unchanged.
		if (delegate != null) {
			delegateList.remove(delegate);
		}
	}

	// Invokes the named callback via reflection on every registered delegate
	private void delegatesCallMethod(String methodName, Object arg1, Object arg2) {
		// Each delegate is searched with getMethod using the runtime classes of the arguments,
		// which finds only a public method whose parameter types equal those classes exactly. A
		// delegate lacking the method raises NoSuchMethodException, which is only logged. That
		// lets a listener implement just the callbacks it needs while the loop still reaches the
		// rest.
		for (Object delegate : delegateList) {
			Class delegateClass = delegate.getClass();
			Method theMethod;
			try {
				// A null second argument selects a one-parameter lookup. A callback with a null
				// payload would therefore look for a single-argument method rather than the
				// two-argument one the interfaces declare.
				if (arg2 == null) {
					theMethod = delegateClass.getMethod(methodName,
							new Class[]{arg1.getClass()});
					theMethod.invoke(delegate, new Object[]{arg1});
				} else {
					theMethod = delegateClass.getMethod(methodName,
							new Class[]{arg1.getClass(), arg2.getClass()});
					theMethod.invoke(delegate, new Object[]{arg1, arg2});
				}
			} catch (IllegalAccessException ex) {
				Log.i(AppDelegate.TAG, ex.toString());
			} catch (IllegalArgumentException ex) {
				Log.i(AppDelegate.TAG, ex.toString());
			} catch (InvocationTargetException ex) {
				Log.i(AppDelegate.TAG, ex.toString());
			} catch (NoSuchMethodException ex) {
				Log.i(AppDelegate.TAG, ex.toString());
			}
		}
	}

	//----------
	// WEB SERVICE DELEGATE CALLBACKS
	//----------

	@Override
	public void didProgress(WebServiceAction webServiceAction, float progress) {
		// Reached only for actions that have this manager as their delegate. Because the cast is
		// unchecked, an entry that does not implement WebServiceManagerDelegateBase throws
		// ClassCastException here, and the entries after it get no progress.
		for (WebServiceManagerDelegateBase delegate : (ArrayList<WebServiceManagerDelegateBase>)delegateList) {
			delegate.didProgress(webServiceAction, progress);
		}
	}


	//----------
	// LOGIN
	//----------

	public WebServiceAction login(final String username, String password) {

		// A null action means the endpoint URL could not be built, which can only come from a
		// malformed WEB_SERVICE_URL. Callers must read a null return as no request having started.
		WebServiceAction action = postLoginRequestData();
		if (action == null) {
			return null;
		}

		// Encrypted once, before the tasks are created, so the request body and the User handed to
		// didLogin carry the same value. The plain password is neither stored nor put in the body.
		final String encryptedPassword = PasswordEncrypter.encryptPassword(password);

		action.parseTask = new Runnable() {
			public void run() {
				// Stores the outcome in action.result, the field the post-execute task inspects to
				// choose a callback.
				action.result = parseLoginResponseData(action.inputJSON);
			}
		};

		action.postExecuteTask = new Runnable() {
			public void run() {
				// Clears the action's delegate, so this action sends no further didProgress calls
				// to the manager.
				action.setDelegate(null);

				// Only WEB_SERVICE_MANAGER_OK counts as success; every other code goes to
				// didFailLogin.
				if (action.result.returnCode == Codes.WEB_SERVICE_MANAGER_OK) {
					User user = (User)action.result.object;
					// parseUser never fills encryptedPassword, so it is attached here for later
					// requests, which read currentUser.encryptedPassword. The caller still has to
					// assign the returned User to currentUser.
					user.encryptedPassword = encryptedPassword;
					delegatesCallMethod("didLogin", action, user);
				}
				else {
					// The whole AltoReturnCode goes to the failure callback, so listeners can read
					// returnCode and, for server rejections, the SmiResponse in its object.
					delegatesCallMethod("didFailLogin", action, action.result);
				}
			}
		};

		action.customizeConnectionTask = new Runnable() {
			public void run() {
				// Login is the only body without a language field and without stored credentials.
				// It carries the typed username, the encrypted password, and app and device
				// details.
				JSONObject jsonData = new JSONObject();
				AppDelegate app = AppDelegate.getInstance();
				try {
					jsonData.put("username", username);
					jsonData.put("password", encryptedPassword);
					jsonData.put("appName", app.bundleId);
					jsonData.put("appVersionNumber", String.valueOf(app.appVersionCode));
					jsonData.put("appVersionName", String.valueOf(app.appVersionName));
					jsonData.put("device", app.deviceModel);
					jsonData.put("deviceUdid", app.udid);
					jsonData.put("deviceModelInfo", app.deviceModel);
					jsonData.put("os", "Android");
					jsonData.put("versionOs", app.osVersion);
				}
				catch (Exception e) {
					return;
				}

				action.outputString = jsonData.toString();
			}
		};

		action.execute();
		return action;
	}

	/**
	 * Builds a form-data POST that expects JSON and uses LOGIN_TIMEOUT_MS for both connect and
	 * read. Every JSON builder below follows this shape, differing only in endpoint path and
	 * timeout constant.
	 */
	private WebServiceAction postLoginRequestData() {

		WebServiceAction action = new WebServiceAction();

		action.actionType = WebServiceActionType.WEB_SERVICE_ACTION_REST_POST_FORM_DATA;
		action.expectedResponseType = WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_JSON;
		action.connectionTimeoutMS = LOGIN_TIMEOUT_MS;
		action.readTimeoutMS = LOGIN_TIMEOUT_MS;
		String urlString = WEB_SERVICE_URL + "/login_smypass_mobile";

		try {
			// URL construction checks only syntax; no connection is opened here.
			action.url = new URL(urlString);
		} catch (MalformedURLException e) {
			return null;
		}

		return action;
	}

	/**
	 * Returns one of three codes: OK with a User, ERROR_SERVER_RESPONSE with the SmiResponse when
	 * the status is not a success, or ERROR_PARSING when the cast, the envelope, userData or any
	 * nested field fails.
	 */
	private AltoReturnCode parseLoginResponseData(Object responseData) {

		try {
			JSONObject theResponse = (JSONObject)responseData;

			SmiResponse smiResponse = parseSmiResponse(theResponse);
			// Checked before userData is touched, so a rejected login never reaches parseUser.
			if (!smiResponse.isSuccess()) {
				return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_ERROR_SERVER_RESPONSE, smiResponse);
			}

			User user = null;

			// has guards against a missing key. A present but invalid userData makes parseUser
			// return null and falls through to the parsing error below.
			if (theResponse.has("userData")) {
				JSONObject userData = theResponse.getJSONObject("userData");
				user = parseUser(userData);
			}

			if (user != null) {
				return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_OK, user);
			}

			return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
		}
		catch (Exception e) {
			return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
		}
	}


	//----------
	// CREATE TICKET
	//----------

	public WebServiceAction createTicket(final Ticket ticket, final Context context) {
		// Builds a ticket creation request. Its body holds credentials, the ticket fields and
		// attachment metadata, while the attachment files themselves are listed in outputFiles.
		// The context is used only to resolve each attachment's local path.
		WebServiceAction action = postCreateTicketRequestData();
		if (action == null) {
			return null;
		}

		action.parseTask = new Runnable() {
			public void run() {
				action.result = parseCreateTicketResponseData(action.inputJSON);
			}
		};

		action.postExecuteTask = new Runnable() {
			public void run() {
				action.setDelegate(null);
				if (action.result.returnCode == Codes.WEB_SERVICE_MANAGER_OK) {
					// The object here is the ticket number string produced by
					// parseCreateTicketResponseData.
					delegatesCallMethod("didCreateTicket", action, action.result.object);
				}
				else {
					delegatesCallMethod("didFailCreateTicket", action, action.result);
				}
			}
		};

		action.customizeConnectionTask = new Runnable() {
			public void run() {
				AppDelegate app = AppDelegate.getInstance();
				JSONObject jsonData = new JSONObject();
				try {
					jsonData.put("username", currentUser.username);
					jsonData.put("password", currentUser.encryptedPassword);
					jsonData.put("language", app.currentLanguageCode);
					jsonData.put("languageIso", app.currentLanguageCode);
					jsonData.put("appName", app.bundleId);
					jsonData.put("appVersionNumber", String.valueOf(app.appVersionCode));
					jsonData.put("appVersionName", String.valueOf(app.appVersionName));
					jsonData.put("device", app.deviceModel);
					jsonData.put("deviceUdid", app.udid);
					jsonData.put("deviceModelInfo", app.deviceModel);
					jsonData.put("os", "Android");
					jsonData.put("versionOs", app.osVersion);
					// Always the device's current date in yyyy-MM-dd, never a value taken from the
					// ticket.
					jsonData.put("lastSynchroDate", AltoUtil.dateToString(new Date(), "yyyy-MM-dd"));

					// The same ticketUuid is the key used to load the attachments below.
					jsonData.put("mobileUUID", ticket.ticketUuid);
					// The request sends smiCompanyCode, whereas parseTicket later fills smiCompany
					// from the same companyRef field.
					jsonData.put("companyRef", ticket.smiCompanyCode);
					jsonData.put("contactNameAndSurname", ticket.customerName);
					jsonData.put("contactRole", ticket.customerRole);
					jsonData.put("contactPhoneNumber", ticket.customerPhone);
					jsonData.put("contactMobileNumber", ticket.customerMobile);
					jsonData.put("contactEMail", ticket.customerEmail);
					jsonData.put("contactLanguageIso", ticket.customerLanguageIso);
					jsonData.put("priority", ticket.priorityId);
					jsonData.put("requestSubject", ticket.requestTypeId);
					jsonData.put("machineSerialNumber", ticket.machineSerial);
					jsonData.put("note", ticket.note);

					RealmResults<AllegatoTicket> allegati = DataManager.getAllegatiTicket(ticket.ticketUuid);
					// With no attachments, neither the attachments key nor outputFiles is set, so
					// the request carries only the JSON body.
					if (allegati.size() > 0) {
						JSONArray postAttachments = new JSONArray();
						// A fresh list for each build. The JSON metadata and the file list are
						// filled in the same order, so entry i of attachments describes entry i of
						// outputFiles.
						action.outputFiles = new ArrayList<WebServiceFile>();

						for (int i=0; i<allegati.size(); i++) {
							AllegatoTicket allegato = allegati.get(i);
							JSONObject postAllegato = composeAllegatoTicket(allegato);
							postAttachments.put(postAllegato);

							// Only the final entry is flagged. With three attachments, i runs 0,
							// 1, 2 and only i == 2 gives true.
							Boolean isLastFile = (i == allegati.size() - 1);
							// The same getPhpPath value appears as FILECODEUK in this entry's JSON
							// metadata.
							WebServiceFile wsFile = new WebServiceFile(allegato.getPhpPath(), allegato.getLocalPath(context), isLastFile);
							action.outputFiles.add(wsFile);
						}

						jsonData.put("attachments", postAttachments);
					}
				}
				catch (Exception e) {
					return;
				}

				action.outputString = jsonData.toString();
			}
		};

		// Registers the manager so that progress from this upload is forwarded through
		// didProgress; postExecuteTask clears it again.
		action.setDelegate(this);
		action.execute();
		return action;
	}

	/**
	 * Uses CREATE_TICKET_TIMEOUT_MS for connect and read, 180 s each, against the create_ticket
	 * path.
	 */
	private WebServiceAction postCreateTicketRequestData() {

		WebServiceAction action = new WebServiceAction();

		action.actionType = WebServiceActionType.WEB_SERVICE_ACTION_REST_POST_FORM_DATA;
		action.expectedResponseType = WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_JSON;
		action.connectionTimeoutMS = CREATE_TICKET_TIMEOUT_MS;
		action.readTimeoutMS = CREATE_TICKET_TIMEOUT_MS;
		String urlString = WEB_SERVICE_URL + "/create_ticket";

		try {
			action.url = new URL(urlString);
		} catch (MalformedURLException e) {
			return null;
		}

		return action;
	}

	/**
	 * Success needs both a success status and a ticketNumber key. org.json getString never returns
	 * null, so the null check below catches only the case where the key is absent.
	 */
	private AltoReturnCode parseCreateTicketResponseData(Object responseData) {

		try {
			JSONObject theResponse = (JSONObject)responseData;

			SmiResponse smiResponse = parseSmiResponse(theResponse);
			if (!smiResponse.isSuccess()) {
				return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_ERROR_SERVER_RESPONSE, smiResponse);
			}

			String numeroTicketAssegnato = null;

			if (theResponse.has("ticketNumber")) {
				numeroTicketAssegnato = theResponse.getString("ticketNumber");
			}

			if (numeroTicketAssegnato != null) {
				return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_OK, numeroTicketAssegnato);
			}

			return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
		}
		catch (Exception e) {
			return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
		}
	}

	/**
	 * Produces one attachment's metadata entry with uppercase keys. The creation date is formatted
	 * yyyy-MM-dd HH:mm:ss, and the creator comes from currentUser.userCode rather than from the
	 * attachment. On any exception it prints the stack trace and returns null.
	 */
	private JSONObject composeAllegatoTicket(AllegatoTicket allegato) {

		final String dateFormat = "yyyy-MM-dd HH:mm:ss";

		JSONObject jsonData = new JSONObject();

		try {
			jsonData.put("SPMOB_UUID", allegato.allegatoUuid);
			jsonData.put("FILEN_CO", allegato.fileName);
			jsonData.put("UTCRE_CO", currentUser.userCode);
			jsonData.put("CREAZ_DA", AltoUtil.dateToString(allegato.creationDate, dateFormat));
			jsonData.put("FILECODEUK", allegato.getPhpPath());
			return jsonData;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	//----------
	// DOWNLOAD FILE
	//----------

	public WebServiceAction downloadFile(final String url, final String localFilePath, final int timeoutMS) {
		// Unlike the JSON requests, no body is built and no response is parsed: parseTask and
		// customizeConnectionTask are null, and the outcome code comes from the action itself. The
		// url here is a full address, not a path under WEB_SERVICE_URL, and a malformed one makes
		// this return null.
		WebServiceAction action = postDownloadFileRequestData(url, timeoutMS);
		if (action == null) {
			return null;
		}

		// The same DownloadedFile instance is stored as auxObject and handed to either callback,
		// so its fileUrl and localFilePath identify the download in both cases.
		final DownloadedFile file = new DownloadedFile();
		file.fileUrl = url;
		file.localFilePath = localFilePath;
		action.auxObject = file;
		action.parseTask = null;

		action.postExecuteTask = new Runnable() {
			public void run() {
				action.setDelegate(null);
				if (action.result.returnCode == Codes.WEB_SERVICE_MANAGER_OK) {
					delegatesCallMethod("didDownloadFile", action, file);
				}
				else {
					// Overwrites the result's object with the file, so the failure listener also
					// knows which download failed.
					action.result.object = file;
					delegatesCallMethod("didFailDownloadFile", action, action.result);
				}
			}
		};

		action.customizeConnectionTask = null;
		action.setDelegate(this);
		action.execute();
		return action;
	}

	/**
	 * The connection timeout is fixed at DOWNLOAD_FILE_TIMEOUT_MS while the read timeout is the
	 * caller's. For example, timeoutMS 120000 allows two minutes of reading after a 30 s connect
	 * limit. No expectedResponseType is set for this action type.
	 */
	private WebServiceAction postDownloadFileRequestData(String urlString, int timeoutMS) {

		WebServiceAction action = new WebServiceAction();

		action.actionType = WebServiceActionType.WEB_SERVICE_ACTION_DOWNLOAD;
		action.connectionTimeoutMS = DOWNLOAD_FILE_TIMEOUT_MS;
		action.readTimeoutMS = timeoutMS;

		try {
			action.url = new URL(urlString);
		} catch (MalformedURLException e) {
			return null;
		}

		return action;
	}


	//----------
	// GET TICKET LIST
	//----------

	public WebServiceAction getTickets(final int startIndex, final int numberOfTickets, final String searchString) {
		// Paging and search values are passed to the server unchanged. Nothing here checks that
		// startIndex or numberOfTickets is non-negative.
		WebServiceAction action = postGetTicketsRequestData();
		if (action == null) {
			return null;
		}

		action.parseTask = new Runnable() {
			public void run() {
				action.result = parseGetTicketsResponseData(action.inputJSON);
			}
		};

		action.postExecuteTask = new Runnable() {
			public void run() {
				if (action.result.returnCode == Codes.WEB_SERVICE_MANAGER_OK) {
					// The object is the ArrayList of tickets built by parseGetTicketsResponseData.
					delegatesCallMethod("didGetTickets", action, action.result.object);
				}
				else {
					delegatesCallMethod("didFailGetTickets", action, action.result);
				}
			}
		};

		action.customizeConnectionTask = new Runnable() {
			public void run() {

				AppDelegate app = AppDelegate.getInstance();
				JSONObject jsonData = new JSONObject();
				try {
					jsonData.put("username", currentUser.username);
					jsonData.put("password", currentUser.encryptedPassword);
					jsonData.put("language", app.currentLanguageCode);
					jsonData.put("languageIso", app.currentLanguageCode);
					jsonData.put("appName", app.bundleId);
					jsonData.put("appVersionNumber", String.valueOf(app.appVersionCode));
					jsonData.put("appVersionName", String.valueOf(app.appVersionName));
					jsonData.put("device", app.deviceModel);
					jsonData.put("deviceUdid", app.udid);
					jsonData.put("deviceModelInfo", app.deviceModel);
					jsonData.put("os", "Android");
					jsonData.put("versionOs", app.osVersion);

					jsonData.put("startFromTicket", startIndex);
					jsonData.put("numberOfTickets", numberOfTickets);
					// In org.json, putting a null value removes the key. A null searchString
					// therefore leaves searchWord out of the body rather than sending it as null.
					jsonData.put("searchWord", searchString);
				}
				catch (Exception e) {
					return;
				}

				action.outputString = jsonData.toString();
			}
		};

		action.execute();
		return action;
	}

	private WebServiceAction postGetTicketsRequestData() {

		WebServiceAction action = new WebServiceAction();

		action.actionType = WebServiceActionType.WEB_SERVICE_ACTION_REST_POST_FORM_DATA;
		action.expectedResponseType = WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_JSON;
		action.connectionTimeoutMS = GET_TICKETS_TIMEOUT;
		action.readTimeoutMS = GET_TICKETS_TIMEOUT;
		String urlString = WEB_SERVICE_URL + "/ticket_list";

		try {
			action.url = new URL(urlString);
		} catch (MalformedURLException e) {
			return null;
		}

		return action;
	}

	/**
	 * ticketList is required: getJSONArray throws when it is missing, which yields ERROR_PARSING.
	 * An empty array yields OK with an empty list.
	 */
	private AltoReturnCode parseGetTicketsResponseData(Object responseData) {

		try {
			JSONObject theResponse = (JSONObject)responseData;

			SmiResponse smiResponse = parseSmiResponse(theResponse);
			if (!smiResponse.isSuccess()) {
				return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_ERROR_SERVER_RESPONSE, smiResponse);
			}

			ArrayList<Ticket> listaTickets = new ArrayList<>();
			JSONArray ticketsList = theResponse.getJSONArray("ticketList");
			if (ticketsList != null && ticketsList.length() > 0) {
				for (int i=0; i<ticketsList.length(); i++) {
					Ticket ticket = parseTicket(ticketsList.getJSONObject(i));
					listaTickets.add(ticket);
				}
			}
			return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_OK, listaTickets);
		}
		catch (Exception e) {
			return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
		}
	}


	//----------
	// MESSAGES: GET CHAT TOKEN
	//----------

	public WebServiceAction getChatToken() {
		// The body carries only credentials and app and device fields; the request takes no
		// parameters of its own.
		WebServiceAction action = postGetChatTokenRequestData();
		if (action == null) {
			return null;
		}

		action.parseTask = new Runnable() {
			public void run() {
				action.result = parseGetChatTokenResponseData(action.inputJSON);
			}
		};

		action.postExecuteTask = new Runnable() {
			public void run() {
				if (action.result.returnCode == Codes.WEB_SERVICE_MANAGER_OK) {
					delegatesCallMethod("didGetChatToken", action, action.result.object);
				}
				else {
					delegatesCallMethod("didFailGetChatToken", action, action.result);
				}
			}
		};

		action.customizeConnectionTask = new Runnable() {
			public void run() {

				AppDelegate app = AppDelegate.getInstance();
				JSONObject jsonData = new JSONObject();
				try {
					jsonData.put("username", currentUser.username);
					jsonData.put("password", currentUser.encryptedPassword);
					jsonData.put("language", app.currentLanguageCode);
					jsonData.put("languageIso", app.currentLanguageCode);
					jsonData.put("appName", app.bundleId);
					jsonData.put("appVersionNumber", String.valueOf(app.appVersionCode));
					jsonData.put("appVersionName", String.valueOf(app.appVersionName));
					jsonData.put("device", app.deviceModel);
					jsonData.put("deviceUdid", app.udid);
					jsonData.put("deviceModelInfo", app.deviceModel);
					jsonData.put("os", "Android");
					jsonData.put("versionOs", app.osVersion);
				}
				catch (Exception e) {
					return;
				}

				action.outputString = jsonData.toString();
			}
		};

		action.execute();
		return action;
	}

	private WebServiceAction postGetChatTokenRequestData() {

		WebServiceAction action = new WebServiceAction();

		action.actionType = WebServiceActionType.WEB_SERVICE_ACTION_REST_POST_FORM_DATA;
		action.expectedResponseType = WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_JSON;
		action.connectionTimeoutMS = GET_CHAT_TOKEN_TIMEOUT;
		action.readTimeoutMS = GET_CHAT_TOKEN_TIMEOUT;
		String urlString = WEB_SERVICE_URL + "/chat_get_token";

		try {
			action.url = new URL(urlString);
		} catch (MalformedURLException e) {
			return null;
		}

		return action;
	}

	private AltoReturnCode parseGetChatTokenResponseData(Object responseData) {

		try {
			JSONObject theResponse = (JSONObject)responseData;

			SmiResponse smiResponse = parseSmiResponse(theResponse);
			if (!smiResponse.isSuccess()) {
				return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_ERROR_SERVER_RESPONSE, smiResponse);
			}

			// A missing token throws and becomes ERROR_PARSING, so an OK result always carries a
			// token string.
			String chatToken = theResponse.getString("token");
			return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_OK, chatToken);
		}
		catch (Exception e) {
			return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
		}
	}


	//----------
	// REQUEST PASSWORD
	//----------

	public WebServiceAction requestPassword(final Machine selectedMachine, final Date activationDate, final int hours) {
		// Sends the machine's company code and serial number, the activation day and an hour
		// count, all exactly as given.
		WebServiceAction action = postRequestPasswordRequestData();
		if (action == null) {
			return null;
		}

		action.parseTask = new Runnable() {
			public void run() {
				action.result = parseRequestPasswordResponseData(action.inputJSON);
			}
		};

		action.postExecuteTask = new Runnable() {
			public void run() {
				if (action.result.returnCode == Codes.WEB_SERVICE_MANAGER_OK) {
					delegatesCallMethod("didRequestPassword", action, action.result.object);
				}
				else {
					delegatesCallMethod("didFailRequestPassword", action, action.result);
				}
			}
		};

		action.customizeConnectionTask = new Runnable() {
			public void run() {

				AppDelegate app = AppDelegate.getInstance();
				JSONObject jsonData = new JSONObject();
				try {
					jsonData.put("username", currentUser.username);
					jsonData.put("password", currentUser.encryptedPassword);
					jsonData.put("language", app.currentLanguageCode);
					jsonData.put("languageIso", app.currentLanguageCode);
					jsonData.put("appName", app.bundleId);
					jsonData.put("appVersionNumber", String.valueOf(app.appVersionCode));
					jsonData.put("appVersionName", String.valueOf(app.appVersionName));
					jsonData.put("device", app.deviceModel);
					jsonData.put("deviceUdid", app.udid);
					jsonData.put("deviceModelInfo", app.deviceModel);
					jsonData.put("os", "Android");
					jsonData.put("versionOs", app.osVersion);

					jsonData.put("machineCompanyCode", selectedMachine.companyCode);
					jsonData.put("machineSerialNumber", selectedMachine.serialNumber);
					// Only the day part of activationDate is sent, as yyyy-MM-dd, so any time of
					// day it holds is dropped.
					jsonData.put("activationDate", AltoUtil.dateToString(activationDate, "yyyy-MM-dd"));
					// hours goes out under the key time as a plain integer, with no unit
					// conversion.
					jsonData.put("time", hours);
				}
				catch (Exception e) {
					return;
				}

				action.outputString = jsonData.toString();
			}
		};

		action.execute();
		return action;
	}

	private WebServiceAction postRequestPasswordRequestData() {

		WebServiceAction action = new WebServiceAction();

		action.actionType = WebServiceActionType.WEB_SERVICE_ACTION_REST_POST_FORM_DATA;
		action.expectedResponseType = WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_JSON;
		action.connectionTimeoutMS = REQUEST_PASSWORD_TIMEOUT;
		action.readTimeoutMS = REQUEST_PASSWORD_TIMEOUT;
		String urlString = WEB_SERVICE_URL + "/get_password_level_4";

		try {
			action.url = new URL(urlString);
		} catch (MalformedURLException e) {
			return null;
		}

		return action;
	}

	private AltoReturnCode parseRequestPasswordResponseData(Object responseData) {

		try {
			JSONObject theResponse = (JSONObject)responseData;

			SmiResponse smiResponse = parseSmiResponse(theResponse);
			if (!smiResponse.isSuccess()) {
				return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_ERROR_SERVER_RESPONSE, smiResponse);
			}

			// As with the chat token, a missing password key throws and becomes ERROR_PARSING
			// rather than an OK result with no value.
			String password = theResponse.getString("password");
			return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_OK, password);
		}
		catch (Exception e) {
			return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
		}
	}


	//----------
	// DATASHEETS: GET DATASHEETS COLLECTION
	//----------

	public WebServiceAction getDatasheetCollection(final DatasheetSearchFilter searchFilter) {
		// Each filter part is optional and added only when set, so an empty filter sends just the
		// credentials, the device fields and type.
		WebServiceAction action = postGetDatasheetCollectionRequestData();
		if (action == null) {
			return null;
		}

		action.parseTask = new Runnable() {
			public void run() {
				action.result = parseGetDatasheetCollectionResponseData(action.inputJSON);
			}
		};

		action.postExecuteTask = new Runnable() {
			public void run() {
				if (action.result.returnCode == Codes.WEB_SERVICE_MANAGER_OK) {
					delegatesCallMethod("didGetDatasheetCollection", action, action.result.object);
				}
				else {
					delegatesCallMethod("didFailGetDatasheetCollection", action, action.result);
				}
			}
		};

		action.customizeConnectionTask = new Runnable() {
			public void run() {

				AppDelegate app = AppDelegate.getInstance();
				JSONObject jsonData = new JSONObject();
				try {
					jsonData.put("username", currentUser.username);
					jsonData.put("password", currentUser.encryptedPassword);
					jsonData.put("language", app.currentLanguageCode);
					jsonData.put("languageIso", app.currentLanguageCode);
					jsonData.put("appName", app.bundleId);
					jsonData.put("appVersionNumber", String.valueOf(app.appVersionCode));
					jsonData.put("appVersionName", String.valueOf(app.appVersionName));
					jsonData.put("device", app.deviceModel);
					jsonData.put("deviceUdid", app.udid);
					jsonData.put("deviceModelInfo", app.deviceModel);
					jsonData.put("os", "Android");
					jsonData.put("versionOs", app.osVersion);

					// machineSerie adds two keys, its company code and serie id. machine adds the
					// serial number independently, so both can be present together.
					if (searchFilter.machineSerie != null) {
						jsonData.put("machineCompanyCode", searchFilter.machineSerie.companyCode);
						jsonData.put("machineSerie", searchFilter.machineSerie.serieId);
					}
					if (searchFilter.machine != null) {
						jsonData.put("machineSerialNumber", searchFilter.machine.serialNumber);
					}
					// Keywords are sent only when the filter returns a non-null comma-separated
					// string; the getter is called once for the test and once for the value.
					if (searchFilter.getCommaSeparatedKeywords() != null) {
						jsonData.put("keyWordFromList", searchFilter.getCommaSeparatedKeywords());
					}
					// searchString must be non-null: a null one throws a NullPointerException that
					// the catch below swallows, leaving no body. An empty string is simply
					// skipped.
					if (searchFilter.searchString.length() > 0) {
						jsonData.put("keyWordFromText", searchFilter.searchString);
					}
					// A negative synopticId means none. Null is passed to put, which in org.json
					// removes the key, so idSynoptic is omitted: -1 omits it, 0 sends 0, and 7
					// sends 7.
					Integer synopticId = null;
					if (searchFilter.synopticId >= 0) {
						synopticId = searchFilter.synopticId;
					}
					jsonData.put("idSynoptic", synopticId);
					jsonData.put("type", searchFilter.datasheetType);
				}
				catch (Exception e) {
					return;
				}

				action.outputString = jsonData.toString();
			}
		};

		action.execute();
		return action;
	}

	private WebServiceAction postGetDatasheetCollectionRequestData() {

		WebServiceAction action = new WebServiceAction();

		action.actionType = WebServiceActionType.WEB_SERVICE_ACTION_REST_POST_FORM_DATA;
		action.expectedResponseType = WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_JSON;
		action.connectionTimeoutMS = GET_DATASHEETS_TIMEOUT;
		action.readTimeoutMS = GET_DATASHEETS_TIMEOUT;
		String urlString = WEB_SERVICE_URL + "/get_technical_sheets_troubleshooting";

		try {
			action.url = new URL(urlString);
		} catch (MalformedURLException e) {
			return null;
		}

		return action;
	}

	/**
	 * The technicalSheetsTroubleshootingData object is required; without it getJSONObject throws
	 * and the result is ERROR_PARSING.
	 */
	private AltoReturnCode parseGetDatasheetCollectionResponseData(Object responseData) {

		try {
			JSONObject theResponse = (JSONObject)responseData;

			SmiResponse smiResponse = parseSmiResponse(theResponse);
			if (!smiResponse.isSuccess()) {
				return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_ERROR_SERVER_RESPONSE, smiResponse);
			}

			JSONObject collectionData = theResponse.getJSONObject("technicalSheetsTroubleshootingData");
			DatasheetCollection collection = parseDatasheetCollection(collectionData);
			return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_OK, collection);
		}
		catch (Exception e) {
			return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
		}
	}


	//----------
	// DATASHEETS: GET TECH SHEET DETAILS
	//----------

	public WebServiceAction getTechSheetDetails(final int datasheetId) {
		// The id goes out under technicalSheetId. Its parse helper returns a parsing error when
		// the sheet's title fails validation.
		WebServiceAction action = postGetTechSheetDetailsRequestData();
		if (action == null) {
			return null;
		}

		action.parseTask = new Runnable() {
			public void run() {
				action.result = parseGetTechSheetDetailsResponseData(action.inputJSON);
			}
		};

		action.postExecuteTask = new Runnable() {
			public void run() {
				if (action.result.returnCode == Codes.WEB_SERVICE_MANAGER_OK) {
					delegatesCallMethod("didGetTechSheetDetails", action, action.result.object);
				}
				else {
					delegatesCallMethod("didFailGetTechSheetDetails", action, action.result);
				}
			}
		};

		action.customizeConnectionTask = new Runnable() {
			public void run() {

				AppDelegate app = AppDelegate.getInstance();
				JSONObject jsonData = new JSONObject();
				try {
					jsonData.put("username", currentUser.username);
					jsonData.put("password", currentUser.encryptedPassword);
					jsonData.put("language", app.currentLanguageCode);
					jsonData.put("languageIso", app.currentLanguageCode);
					jsonData.put("appName", app.bundleId);
					jsonData.put("appVersionNumber", String.valueOf(app.appVersionCode));
					jsonData.put("appVersionName", String.valueOf(app.appVersionName));
					jsonData.put("device", app.deviceModel);
					jsonData.put("deviceUdid", app.udid);
					jsonData.put("deviceModelInfo", app.deviceModel);
					jsonData.put("os", "Android");
					jsonData.put("versionOs", app.osVersion);

					jsonData.put("technicalSheetId", datasheetId);
				}
				catch (Exception e) {
					return;
				}

				action.outputString = jsonData.toString();
			}
		};

		action.execute();
		return action;
	}

	private WebServiceAction postGetTechSheetDetailsRequestData() {

		WebServiceAction action = new WebServiceAction();

		action.actionType = WebServiceActionType.WEB_SERVICE_ACTION_REST_POST_FORM_DATA;
		action.expectedResponseType = WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_JSON;
		action.connectionTimeoutMS = GET_TECH_SHEET_DETAILS_TIMEOUT;
		action.readTimeoutMS = GET_TECH_SHEET_DETAILS_TIMEOUT;
		String urlString = WEB_SERVICE_URL + "/get_technical_sheets_details";

		try {
			action.url = new URL(urlString);
		} catch (MalformedURLException e) {
			return null;
		}

		return action;
	}

	private AltoReturnCode parseGetTechSheetDetailsResponseData(Object responseData) {

		try {
			JSONObject theResponse = (JSONObject)responseData;

			SmiResponse smiResponse = parseSmiResponse(theResponse);
			if (!smiResponse.isSuccess()) {
				return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_ERROR_SERVER_RESPONSE, smiResponse);
			}

			// parseTechSheet returns null when the title is invalid, which is a parsing error.
			JSONObject sheetData = theResponse.getJSONObject("technicalSheet");
			TechSheet techSheet = parseTechSheet(sheetData);
			if (techSheet == null) {
				return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
			}
			return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_OK, techSheet);
		}
		catch (Exception e) {
			return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
		}
	}


	//----------
	// DATASHEETS: GET TROUBLE SHOOTING DETAILS
	//----------

	public WebServiceAction getTroubleShootingDetails(final int datasheetId) {
		// The id goes out under troubleShootingId; apart from that key and the endpoint path, the
		// body matches the tech sheet request.
		WebServiceAction action = postGetTroubleShootingDetailsRequestData();
		if (action == null) {
			return null;
		}

		action.parseTask = new Runnable() {
			public void run() {
				action.result = parseGetTroubleShootingDetailsResponseData(action.inputJSON);
			}
		};

		action.postExecuteTask = new Runnable() {
			public void run() {
				if (action.result.returnCode == Codes.WEB_SERVICE_MANAGER_OK) {
					delegatesCallMethod("didGetTroubleShootingDetails", action, action.result.object);
				}
				else {
					delegatesCallMethod("didFailGetTroubleShootingDetails", action, action.result);
				}
			}
		};

		action.customizeConnectionTask = new Runnable() {
			public void run() {

				AppDelegate app = AppDelegate.getInstance();
				JSONObject jsonData = new JSONObject();
				try {
					jsonData.put("username", currentUser.username);
					jsonData.put("password", currentUser.encryptedPassword);
					jsonData.put("language", app.currentLanguageCode);
					jsonData.put("languageIso", app.currentLanguageCode);
					jsonData.put("appName", app.bundleId);
					jsonData.put("appVersionNumber", String.valueOf(app.appVersionCode));
					jsonData.put("appVersionName", String.valueOf(app.appVersionName));
					jsonData.put("device", app.deviceModel);
					jsonData.put("deviceUdid", app.udid);
					jsonData.put("deviceModelInfo", app.deviceModel);
					jsonData.put("os", "Android");
					jsonData.put("versionOs", app.osVersion);

					jsonData.put("troubleShootingId", datasheetId);
				}
				catch (Exception e) {
					return;
				}

				action.outputString = jsonData.toString();
			}
		};

		action.execute();
		return action;
	}

	private WebServiceAction postGetTroubleShootingDetailsRequestData() {

		WebServiceAction action = new WebServiceAction();

		action.actionType = WebServiceActionType.WEB_SERVICE_ACTION_REST_POST_FORM_DATA;
		action.expectedResponseType = WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_JSON;
		action.connectionTimeoutMS = GET_TROUBLE_SHOOTING_DETAILS_TIMEOUT;
		action.readTimeoutMS = GET_TROUBLE_SHOOTING_DETAILS_TIMEOUT;
		String urlString = WEB_SERVICE_URL + "/get_troubleshooting_details";

		try {
			action.url = new URL(urlString);
		} catch (MalformedURLException e) {
			return null;
		}

		return action;
	}

	/**
	 * Unlike the tech sheet parser, parseTroubleShooting never returns null, so any
	 * troubleShooting object that is present yields OK, even one without content.
	 */
	private AltoReturnCode parseGetTroubleShootingDetailsResponseData(Object responseData) {

		try {
			JSONObject theResponse = (JSONObject)responseData;

			SmiResponse smiResponse = parseSmiResponse(theResponse);
			if (!smiResponse.isSuccess()) {
				return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_ERROR_SERVER_RESPONSE, smiResponse);
			}

			JSONObject troubleShootingData = theResponse.getJSONObject("troubleShooting");
			TroubleShooting troubleShooting = parseTroubleShooting(troubleShootingData);
			return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_OK, troubleShooting);
		}
		catch (Exception e) {
			return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
		}
	}


	//----------
	// PARSING FUNCTIONS
	//----------

	private SmiResponse parseSmiResponse(JSONObject jsonData) throws Exception {

		// Reads the common envelope that every JSON response here is checked against. If any of
		// msg, status or obsolete fails AltoJSONObject validation, the fresh SmiResponse is
		// returned with none of them set, and whether that counts as success is decided by
		// SmiResponse.isSuccess.
		AltoJSONObject altoJSONObject = new AltoJSONObject(jsonData);
		SmiResponse smiResponse = new SmiResponse();

		boolean isDataValid = altoJSONObject.areValid(new String[]{
				"msg",
				"status",
				"obsolete"
		});
		if (!isDataValid) {
			return smiResponse;
		}

		smiResponse.responseMessage = altoJSONObject.getString("msg");
		smiResponse.responseStatus = altoJSONObject.getString("status");
		int obsolete = altoJSONObject.getInt("obsolete");
		// Any positive value marks the user obsolete: 1 or 2 gives true, 0 gives false.
		smiResponse.obsoleteUser = (obsolete > 0);

		// changepwd is optional. When it is absent, passwordHasChanged keeps its default; when
		// present, any value above 0 sets it.
		if (altoJSONObject.has("changepwd")) {
			int changePwd = altoJSONObject.getInt("changepwd");
			smiResponse.passwordHasChanged = changePwd > 0;
		}

		return smiResponse;
	}

	/**
	 * All eleven listed keys must validate, or the user is null, which parseLoginResponseData
	 * turns into ERROR_PARSING. The address, contact and country fields, which are outside that
	 * list, are read with getStringWithCheck.
	 */
	private User parseUser(JSONObject userData) throws Exception {

		AltoJSONObject altoJSONObject = new AltoJSONObject(userData);

		boolean isDataValid = altoJSONObject.areValid(new String[]{
				"LOGIN_CO",
				"Azienda",
				"Nominativo",
				"RagSociale",
				"Valuta",
				"ValutaRicambi",
				"ValutaRicambiDescrizione",
				"LinguaIso",
				"MachinePriceListAllowed",
				"UserInternal",
				"smyPassData"
		});
		if (!isDataValid) return null;

		User user = new User();

		user.username = altoJSONObject.getString("LOGIN_CO");
		user.userCode = altoJSONObject.getString("Azienda");
		user.fullName = altoJSONObject.getString("Nominativo");

		JSONObject smyPassData = altoJSONObject.getJSONObject("smyPassData");
		// Parsed before the remaining strings. Any exception from the nested arrays propagates and
		// fails the whole login parse.
		user.smyPassData = parseSmyPassData(smyPassData);

		user.companyName = altoJSONObject.getString("RagSociale");
		user.currencyCode = altoJSONObject.getString("Valuta");
		user.sparePartsCurrencyCode = altoJSONObject.getString("ValutaRicambi");
		user.sparePartsCurrencyDescription = altoJSONObject.getString("ValutaRicambiDescrizione");

		user.cap = altoJSONObject.getStringWithCheck("CAP");
		user.city = altoJSONObject.getStringWithCheck("Citta");
		user.address = altoJSONObject.getStringWithCheck("Indirizzo");
		user.countryCode = altoJSONObject.getStringWithCheck("Stato");
		user.country = altoJSONObject.getStringWithCheck("StatoNome");
		user.province = altoJSONObject.getStringWithCheck("Provincia");

		user.email = altoJSONObject.getStringWithCheck("Email");
		user.phone = altoJSONObject.getStringWithCheck("Telefono");
		user.mobile = altoJSONObject.getStringWithCheck("Cellulare");

		user.languageCode = altoJSONObject.getStringWithCheck("LinguaIso");

		return user;
	}

	/**
	 * All five arrays are required, since getJSONArray throws on a missing key. Entries whose
	 * parser returns null are dropped, while an exception inside any entry aborts the whole parse.
	 * Each list is created fresh, so an empty array gives an empty list, never null.
	 */
	private SmyPassData parseSmyPassData(JSONObject smyPassData) throws Exception {

		SmyPassData data = new SmyPassData();

		data.companies = new ArrayList<Company>();
		JSONArray companies = smyPassData.getJSONArray("companiesEnabledForRequest");
		for (int i=0; i<companies.length(); i++) {
			JSONObject obj = companies.getJSONObject(i);
			Company company = parseCompany(obj);
			if (company != null) data.companies.add(company);
		}

		data.machines = new ArrayList<Machine>();
		JSONArray machines = smyPassData.getJSONArray("machinesEnabled");
		for (int i=0; i<machines.length(); i++) {
			JSONObject obj = machines.getJSONObject(i);
			Machine machine = parseMachine(obj);
			if (machine != null) data.machines.add(machine);
		}

		data.machineSeries = new ArrayList<MachineSerie>();
		JSONArray series = smyPassData.getJSONArray("seriesEnabled");
		for (int i=0; i<series.length(); i++) {
			JSONObject obj = series.getJSONObject(i);
			MachineSerie serie = parseMachineSerie(obj);
			if (serie != null) data.machineSeries.add(serie);
		}

		data.fileExtensions = new ArrayList<String>();
		JSONArray extensions = smyPassData.getJSONArray("fileExtensionEnabled");
		for (int i=0; i<extensions.length(); i++) {
			JSONObject obj = extensions.getJSONObject(i);
			String extension = parseFileExtension(obj);
			if (extension != null) data.fileExtensions.add(extension);
		}

		data.keywords = new ArrayList<Keyword>();
		JSONArray keywords = smyPassData.getJSONArray("keywordList");
		for (int i=0; i<keywords.length(); i++) {
			JSONObject obj = keywords.getJSONObject(i);
			Keyword keyword = parseKeyword(obj);
			if (keyword != null) data.keywords.add(keyword);
		}

		return data;
	}

	/**
	 * org.json getString throws for a missing key instead of returning null, so a company entry
	 * lacking either field aborts the whole login parse rather than being skipped.
	 */
	private Company parseCompany(JSONObject companyData) throws Exception {

		String companyCode = companyData.getString("companyCode");
		String companyName = companyData.getString("companyName");

		Company company = null;

		if (companyCode != null && companyName != null) {
			company = new Company();
			company.companyCode = companyCode;
			company.name = companyName;
		}

		return company;
	}

	/**
	 * machineHasSmyCall counts only when it is exactly 1: 1 gives true, 0 or 2 give false, and an
	 * absent key leaves the default. machineOrder is optional as well.
	 */
	private Machine parseMachine(JSONObject machineData) throws Exception {

		String machineCompanyCode = machineData.getString("machineCompanyCode");
		String machineSerialNumber = machineData.getString("machineSerialNumber");
		String machineModel = machineData.getString("machineModel");

		Machine machine = null;

		if (machineCompanyCode == null || machineSerialNumber == null || machineModel == null) {
			return machine;
		}

		machine = new Machine();
		machine.companyCode = machineCompanyCode;
		machine.serialNumber = machineSerialNumber;
		if (machineData.has("machineOrder")) {
			machine.order = machineData.getString("machineOrder");
		}
		if (machineData.has("machineHasSmyCall")) {
			machine.hasSmyCall = machineData.getInt("machineHasSmyCall") == 1;
		}
		machine.model = machineModel;

		return machine;
	}

	/**
	 * serieOrder is outside the null check but is read with getString, so it must still be present
	 * or the exception aborts the parse. serieHasSmyCallDocuments uses the same == 1 rule as
	 * machines.
	 */
	private MachineSerie parseMachineSerie(JSONObject serieData) throws Exception {

		String serieCompanyCode = serieData.getString("serieCompanyCode");
		String serieId = serieData.getString("serieId");
		String serieCode = serieData.getString("serieCode");
		String divisionCode = serieData.getString("divisionCode");
		String divisionDescription = serieData.getString("divisionDescription");

		if (serieCompanyCode == null || serieId == null || serieCode == null || divisionCode == null || divisionDescription == null) {
			return null;
		}

		MachineSerie serie = new MachineSerie();
		serie.companyCode = serieCompanyCode;
		serie.serieId = serieId;
		serie.serieCode = serieCode;
		serie.serieOrder = serieData.getString("serieOrder");
		serie.divisionCode = divisionCode;
		serie.divisionDesc = divisionDescription;

		if (serieData.has("serieHasSmyCallDocuments")) {
			serie.hasSmyCallDocuments = serieData.getInt("serieHasSmyCallDocuments") == 1;
		}

		return serie;
	}

	/**
	 * Returns the extensionCode string exactly as received, without changing case or adding a dot.
	 */
	private String parseFileExtension(JSONObject extensionData) throws Exception {

		String fileExtension = extensionData.getString("extensionCode");
		return fileExtension;
	}

	/**
	 * Shared by the login keyword list and the keyWordTag arrays of datasheets, so both use the
	 * key name keyword.
	 */
	private Keyword parseKeyword(JSONObject keywordData) throws Exception {

		String keywordString = keywordData.getString("keyword");

		Keyword keyword = null;

		if (keywordString != null) {
			keyword = new Keyword();
			keyword.keyword = keywordString;
		}

		return keyword;
	}

	/**
	 * Twelve keys are required; phone and mobile are optional and read only when present. A ticket
	 * that fails validation is returned as null.
	 */
	private Ticket parseTicket(JSONObject ticketData) throws Exception {

		AltoJSONObject altoJSONObject = new AltoJSONObject(ticketData);
		boolean isDataValid = altoJSONObject.areValid(new String[] {
				"ticketNumber",
				"companyRef",
				"contactNameAndSurname",
				"contactRole",
				"contactEMail",
				"priority",
				"requestSubject",
				"machineSerialNumber",
				"machineModel",
				"note",
				"creationDateTime",
				"ticketStatus"
		});

		if (!isDataValid) return null;

		Ticket ticket = new Ticket();

		ticket.ticketNumber = altoJSONObject.getString("ticketNumber");
		ticket.smiCompany = altoJSONObject.getString("companyRef");
		ticket.customerName = altoJSONObject.getString("contactNameAndSurname");
		ticket.customerRole = altoJSONObject.getString("contactRole");
		if (ticketData.has("contactPhoneNumber")) {
			ticket.customerPhone = altoJSONObject.getString("contactPhoneNumber");
		}
		if (ticketData.has("contactMobileNumber")) {
			ticket.customerMobile = altoJSONObject.getString("contactMobileNumber");
		}
		ticket.customerEmail = altoJSONObject.getString("contactEMail");
		ticket.priorityId = altoJSONObject.getString("priority");
		ticket.requestTypeId = altoJSONObject.getString("requestSubject");
		ticket.machineSerial = altoJSONObject.getString("machineSerialNumber");
		ticket.machineModel = altoJSONObject.getString("machineModel");
		ticket.note = altoJSONObject.getString("note");
		// The date arrives as text and is converted by AltoUtil.stringToDateAndHour, which decides
		// the accepted format.
		ticket.creationDate = AltoUtil.stringToDateAndHour(altoJSONObject.getString("creationDateTime"));
		ticket.ticketStatusId = altoJSONObject.getString("ticketStatus");

		// Always a list, empty when ATTACHMENTS is absent; attachments that fail validation are
		// dropped.
		ticket.allegati = new ArrayList<>();
		if (ticketData.has("ATTACHMENTS")) {
			JSONArray attachments = ticketData.getJSONArray("ATTACHMENTS");
			for (int i=0; i<attachments.length(); i++) {
				AllegatoTicket allegatoTicket = parseAllegatoTicket(attachments.getJSONObject(i));
				if (allegatoTicket != null) ticket.allegati.add(allegatoTicket);
			}
		}

		return ticket;
	}

	/**
	 * Five keys are required. Three of them share the uppercase names composeAllegatoTicket sends,
	 * while FILES_DE and URL are not sent by it. BYTE_DIM is optional.
	 */
	private AllegatoTicket parseAllegatoTicket(JSONObject allegatoTicketData) throws Exception {

		AltoJSONObject altoJSONObject = new AltoJSONObject(allegatoTicketData);
		boolean isDataValid = altoJSONObject.areValid(new String[]{
				"SPMOB_UUID",
				"CREAZ_DA",
				"FILEN_CO",
				"FILES_DE",
				"URL"
		});

		if (!isDataValid) return null;

		AllegatoTicket allegatoTicket = new AllegatoTicket();
		allegatoTicket.allegatoUuid = altoJSONObject.getString("SPMOB_UUID");
		allegatoTicket.creationDate = AltoUtil.stringToDateAndHour(altoJSONObject.getString("CREAZ_DA"));
		allegatoTicket.fileName = altoJSONObject.getString("FILEN_CO");
		allegatoTicket.fileDesc = altoJSONObject.getString("FILES_DE");
		allegatoTicket.allegatoUrl = altoJSONObject.getString("URL");
		if (allegatoTicketData.has("BYTE_DIM")) {
			allegatoTicket.fileSize = altoJSONObject.getInt("BYTE_DIM");
		}

		return allegatoTicket;
	}

	/**
	 * imageTitle, imageUrl and titleSynopticForGoBack are required. synopticPois is assigned only
	 * when imageSynoptics exists, so it can stay unset, while datasheets is always a list.
	 */
	private DatasheetCollection parseDatasheetCollection(JSONObject collectionData) throws Exception {

		DatasheetCollection collection = new DatasheetCollection();

		collection.synopticTitle = collectionData.getString("imageTitle");
		collection.imageUrl = collectionData.getString("imageUrl");

		if (collectionData.has("imageSynoptics")) {
			collection.synopticPois = new ArrayList<>();
			JSONArray synoptics = collectionData.getJSONArray("imageSynoptics");
			for (int i=0; i<synoptics.length(); i++) {
				SynopticPoi poi = parseSynopticPoi(synoptics.getJSONObject(i));
				if (poi != null) {
					collection.synopticPois.add(poi);
				}
			}
		}

		// The go-back id is first read as text. An empty string leaves previousSynopticId at its
		// default; otherwise org.json getInt parses it, so "12" gives 12.
		if (collectionData.getString("idSynopticForGoBack").length() > 0) {
			collection.previousSynopticId = collectionData.getInt("idSynopticForGoBack");
		}
		collection.previousSynopticTitle = collectionData.getString("titleSynopticForGoBack");

		collection.datasheets = new ArrayList<>();
		// optJSONArray returns null for a missing key or a non-array value, so both cases leave an
		// empty list instead of failing.
		if (collectionData.optJSONArray("documentsList") != null) {
			JSONArray datasheets = collectionData.getJSONArray("documentsList");
			for (int i=0; i<datasheets.length(); i++) {
				Datasheet datasheet = parseDatasheet(datasheets.getJSONObject(i));
				if (datasheet != null) {
					collection.datasheets.add(datasheet);
				}
			}
		}

		return collection;
	}

	/**
	 * The id, the title and both coordinates must validate. The coordinates are kept as ints with
	 * no scaling here.
	 */
	private SynopticPoi parseSynopticPoi(JSONObject poiData) throws Exception {

		AltoJSONObject altoJSONObject = new AltoJSONObject(poiData);
		boolean isDataValid = altoJSONObject.areValid(new String[]{
				"id",
				"title",
				"posX",
				"posY"
		});

		if (!isDataValid) return null;

		SynopticPoi poi = new SynopticPoi();
		poi.poiId = altoJSONObject.getInt("id");
		poi.title = altoJSONObject.getString("title");
		poi.posX = altoJSONObject.getInt("posX");
		poi.posY = altoJSONObject.getInt("posY");

		return poi;
	}

	/**
	 * Only id, type and title are required. The PDF and video URLs and hasContentDetails are
	 * optional, and any hasContentDetails above 0 means true. The tag lists are always created,
	 * empty when their keys are absent.
	 */
	private Datasheet parseDatasheet(JSONObject datasheetData) throws Exception {

		AltoJSONObject altoJSONObject = new AltoJSONObject(datasheetData);
		boolean isDataValid = altoJSONObject.areValid(new String[]{
				"id",
				"type",
				"title"
		});

		if (!isDataValid) return null;

		Datasheet datasheet = new Datasheet();

		datasheet.datasheetId = altoJSONObject.getInt("id");
		datasheet.datasheetType = altoJSONObject.getInt("type");
		datasheet.title = altoJSONObject.getString("title");
		if (datasheetData.has("urlForPdfDownload")) {
			datasheet.pdfUrl = altoJSONObject.getString("urlForPdfDownload");
		}
		if (datasheetData.has("urlForVideoDownload")) {
			datasheet.videoUrl = altoJSONObject.getString("urlForVideoDownload");
		}
		if (datasheetData.has("hasContentDetails")) {
			datasheet.hasDetails = altoJSONObject.getInt("hasContentDetails") > 0;
		}

		datasheet.serieTags = new ArrayList<>();
		if (datasheetData.has("seriesTag")) {
			JSONArray serieTags = datasheetData.getJSONArray("seriesTag");
			for (int i=0; i<serieTags.length(); i++) {
				SerieTag tag = parseSerieTag(serieTags.getJSONObject(i));
				if (tag != null) {
					datasheet.serieTags.add(tag);
				}
			}
		}

		datasheet.keywords = new ArrayList<>();
		if (datasheetData.has("keyWordTag")) {
			JSONArray keywords = datasheetData.getJSONArray("keyWordTag");
			for (int i=0; i<keywords.length(); i++) {
				Keyword keyword = parseKeyword(keywords.getJSONObject(i));
				if (keyword != null) {
					datasheet.keywords.add(keyword);
				}
			}
		}

		return datasheet;
	}

	/**
	 * Both keys must validate; serieId is kept as a string here, just as in MachineSerie.
	 */
	private SerieTag parseSerieTag(JSONObject serieData) throws Exception {

		AltoJSONObject altoJSONObject = new AltoJSONObject(serieData);
		boolean isDataValid = altoJSONObject.areValid(new String[]{
				"serieId",
				"serieCode"
		});

		if (!isDataValid) return null;

		SerieTag serieTag = new SerieTag();
		serieTag.serieId = altoJSONObject.getString("serieId");
		serieTag.serieCode = altoJSONObject.getString("serieCode");

		return serieTag;
	}

	/**
	 * Returns null only when the title fails validation. The subtitle is optional, and content
	 * entries without a valid title are dropped while the rest keep the server's order.
	 */
	private TechSheet parseTechSheet(JSONObject sheetData) throws Exception {

		AltoJSONObject altoJSONObject = new AltoJSONObject(sheetData);
		boolean isDataValid = altoJSONObject.areValid(new String[]{
				"technicalSheetTitle"
		});

		if (!isDataValid) return null;

		TechSheet techSheet = new TechSheet();
		techSheet.title = altoJSONObject.getString("technicalSheetTitle");
		techSheet.subTitle = altoJSONObject.getStringWithCheck("technicalSheetSubTitle");

		techSheet.contents = new ArrayList<>();
		if (sheetData.has("technicalSheetContent")) {
			JSONArray sheetContents = sheetData.getJSONArray("technicalSheetContent");
			for (int i=0; i<sheetContents.length(); i++) {
				TechSheetContent techSheetContent = parseTechSheetContent(sheetContents.getJSONObject(i));
				if (techSheetContent != null) {
					techSheet.contents.add(techSheetContent);
				}
			}
		}

		return techSheet;
	}

	/**
	 * Only title is validated, yet documentOrder is read with getInt as well. Description and
	 * image URL are optional, and documentOrder is stored but not used for sorting here.
	 */
	private TechSheetContent parseTechSheetContent(JSONObject contentData) throws Exception {

		AltoJSONObject altoJSONObject = new AltoJSONObject(contentData);
		boolean isDataValid = altoJSONObject.areValid(new String[]{
				"title"
		});

		if (!isDataValid) return null;

		TechSheetContent techSheetContent = new TechSheetContent();
		techSheetContent.title = altoJSONObject.getString("title");
		techSheetContent.contentDescription = altoJSONObject.getStringWithCheck("description");
		techSheetContent.imageUrl = altoJSONObject.getStringWithCheck("imageUrl");
		techSheetContent.documentOrder = altoJSONObject.getInt("documentOrder");

		return techSheetContent;
	}

	/**
	 * No key is required, so this never returns null. Without troubleShootingContent, the list is
	 * empty.
	 */
	private TroubleShooting parseTroubleShooting(JSONObject shootingData) throws Exception {

		TroubleShooting troubleShooting = new TroubleShooting();

		troubleShooting.contents = new ArrayList<>();
		if (shootingData.has("troubleShootingContent")) {
			JSONArray shootingContents = shootingData.getJSONArray("troubleShootingContent");
			for (int i=0; i<shootingContents.length(); i++) {
				TroubleShootingContent troubleShootingContent = parseTroubleShootingContent(shootingContents.getJSONObject(i));
				if (troubleShootingContent != null) {
					troubleShooting.contents.add(troubleShootingContent);
				}
			}
		}

		return troubleShooting;
	}

	/**
	 * stepOrder keeps its default when absent; the steps are left in array order, not sorted by
	 * it.
	 */
	private TroubleShootingContent parseTroubleShootingContent(JSONObject contentData) throws Exception {

		AltoJSONObject altoJSONObject = new AltoJSONObject(contentData);
		boolean isDataValid = altoJSONObject.areValid(new String[]{
				"stepDescription"
		});

		if (!isDataValid) return null;

		TroubleShootingContent troubleShootingContent = new TroubleShootingContent();
		troubleShootingContent.stepDescription = altoJSONObject.getString("stepDescription");
		if (altoJSONObject.has("stepOrder")) {
			troubleShootingContent.stepOrder = altoJSONObject.getInt("stepOrder");
		}

		return troubleShootingContent;
	}


	//----------
	// ERROR HANDLING
	//----------

	public static void manageWebServiceFail(Context context, AltoReturnCode webServiceReturnCode, String message, DialogInterface.OnDismissListener listener) {
		// Shows a warning dialog rather than a toast.
		manageWebServiceFail(context, webServiceReturnCode, message, listener, false);
	}

	/**
	 * The caller's message is kept except for an HTTP error whose status is 0 or 404, which shows
	 * the no-internet string instead. For example, httpReturnCode 500 shows the given message,
	 * while 0 and 404 show the no-internet text. Server-response and parsing errors never change
	 * the message.
	 */
	public static void manageWebServiceFail(Context context, AltoReturnCode webServiceReturnCode, String message, DialogInterface.OnDismissListener listener, boolean asToast) {
		String fullErrorMessage = message;
		switch (webServiceReturnCode.returnCode) {
			case WEB_SERVICE_MANAGER_ERROR_HTTP: {
				int code = webServiceReturnCode.httpReturnCode;
				if (code == 0 || code == HttpURLConnection.HTTP_NOT_FOUND) {
					fullErrorMessage = context.getString(R.string.error_no_internet);
				}
				break;
			}
			default: {
				break;
			}
		}
		// The dismiss listener is used only by the warning dialog; the toast path ignores it.
		if (asToast) {
			AltoUtil.showToast(context, fullErrorMessage);
		}
		else {
			AltoUtil.showWarning(context, fullErrorMessage, listener);
		}
	}
}
