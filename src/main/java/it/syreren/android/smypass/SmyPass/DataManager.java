/*
 * Process-wide singleton that joins Realm storage with web service calls. Static methods read and
 * write users, tickets, ticket attachments and downloaded content in the default Realm, pairing
 * row deletes with file deletes under the app files folder. Instance methods run one ticket
 * creation and one download at a time through the shared WebServiceManager, which calls back into
 * this object. Only callbacks for the action still held are forwarded, to a single weakly held
 * listener. The constructor also loads the country list once.
 */
package it.syreren.android.smypass.SmyPass;

import android.content.Context;

import com.privezo.alto.AltoReturnCode;
import com.privezo.alto.AltoUtil;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import it.syreren.android.smypass.AppDelegate;
import it.syreren.android.smypass.webservice.DownloadedFile;
import it.syreren.android.smypass.webservice.WebServiceAction;
import it.syreren.android.smypass.webservice.WebServiceManager;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataManager implements WebServiceManager.WebServiceManagerDelegateCreateTicket, WebServiceManager.WebServiceManagerDelegateDownload
{
    /**
     * Callbacks forwarded to the registered listener; each carries the action it belongs to, so
     * the caller can match it against the action it started.
     */
    public interface DataManagerInterface
    {
        void dataManagerDidCreateTicket(WebServiceAction webServiceAction, String ticketUuid);
        void dataManagerDidFailCreateTicket(WebServiceAction webServiceAction, AltoReturnCode errorCode);
        void dataManagerDidDownloadFile(WebServiceAction webServiceAction, DownloadedFile df);
        void dataManagerDidFailDownloadFile(WebServiceAction webServiceAction, AltoReturnCode errorCode);
        void dataManagerDidProgress(WebServiceAction webServiceAction, float progress);
    }

    /**
     * Created lazily by getInstance and then kept; the Context passed on the first call is the one
     * stored.
     */
    private static DataManager instance = null;

    private WebServiceManager webServiceManager;
    /**
     * Holds one listener at a time, and weakly, so a screen that has gone away can be collected
     * even without calling removeListener.
     */
    private WeakReference<DataManagerInterface> weakListener;
    /**
     * Stored from the first getInstance call; used for file paths and for loading the country
     * list.
     */
    private Context context;

    /**
     * Filled once in the constructor; if loading fails it keeps only the countries read before the
     * failure.
     */
    public ArrayList<Country> countries;

    //region Singleton
    public static DataManager getInstance(Context context)
    {
        // Later calls return the same instance and ignore their context argument.
        if (instance == null) instance = new DataManager(context);
        return instance;
    }

    private DataManager(Context context)
    {
        this.context = context;
        this.webServiceManager = AppDelegate.getInstance().webServiceManager;
        // Registers with the app-wide WebServiceManager so that ticket and download results arrive
        // in the callbacks below; AppDelegate's webServiceManager must already exist.
        this.webServiceManager.addDelegate(this);
        loadCountries();
    }
    //endregion

    //region Listener
    public void addListener(DataManagerInterface listener)
    {
        // Replaces any earlier listener rather than adding to a list.
        weakListener = new WeakReference<>(listener);
    }

    public void removeListener(DataManagerInterface listener)
    {
        // Clears the current listener only when it is the one passed, so an old screen leaving
        // does not drop the listener of a newer one.
        if (weakListener != null && weakListener.get() == listener) weakListener = null;
    }
    //endregion

    //region Static Functions
    public static void checkAndDeleteOnMigration()
    {
        // Makes a schema change wipe the stored database instead of migrating it; it affects Realm
        // instances opened after this call.
        RealmConfiguration config = new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build();
        Realm.setDefaultConfiguration(config);
    }

    public static void deleteAll(Context context)
    {
        // Empties every Realm table in one transaction, then deletes the downloaded content
        // folder.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        deleteLocalContentFiles(context);
    }

    public static void deleteLocalContentFiles(Context context)
    {
        // Same folder that LocalContent.getLocalPath writes into, under the app files folder.
        String fileFolderPath = context.getFilesDir().getPath() + File.separator + Constants.LOCAL_CONTENT_FOLDER;
        AltoUtil.deleteFile(fileFolderPath);
    }
    //endregion

    //region Static Db Funcs
    //region User
    public static User getUser(String username)
    {
        Realm realm = Realm.getDefaultInstance();
        // Returns the first match or null; the result is a managed object tied to this thread's
        // Realm instance.
        return realm.where(User.class).equalTo("username", username).findFirst();
    }

    public static void saveUser(User user)
    {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Inserts the user or overwrites the existing row that has the same primary key.
        realm.copyToRealmOrUpdate(user);
        realm.commitTransaction();
    }
    //endregion

    //region Ticket
    public static Ticket getTicket(String ticketUuid)
    {
        // A null or empty uuid returns null without opening a query.
        if (ticketUuid == null || ticketUuid.length() == 0) return null;
        Realm realm = Realm.getDefaultInstance();
        return realm.where(Ticket.class).equalTo("ticketUuid", ticketUuid).findFirst();
    }

    public static void saveTicket(Ticket ticket)
    {
        Realm realm = Realm.getDefaultInstance();
        // Opens its own transaction, so it cannot be called while a transaction is already open on
        // this thread.
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(ticket);
        realm.commitTransaction();
    }

    public static void deleteTicket(Context context, String ticketUuid)
    {
        Realm realm = Realm.getDefaultInstance();
        Ticket ticket = getTicket(ticketUuid);
        // An unknown or empty uuid leaves everything untouched.
        if (ticket == null) return;

        // Delete allegati
        RealmResults<AllegatoTicket> allegatoTicketResults = getAllegatiTicket(ticketUuid);
        if (allegatoTicketResults != null)
        {
            for(AllegatoTicket at : allegatoTicketResults)
            {
                // Each attachment is removed with its file and commits its own transaction, so an
                // exception part way through leaves the earlier attachments already gone.
                deleteAllegatoTicket(context, at.allegatoUuid, true);
            }
        }

        // The ticket row is deleted last, in a separate transaction after all its attachments.
        realm.beginTransaction();
        ticket.deleteFromRealm();
        realm.commitTransaction();
    }
    //endregion

    //region AllegatoTicket
    public static RealmResults<AllegatoTicket> getAllegatiTicket(String ticketUuid)
    {
        // A null or empty uuid returns null instead of an empty result, so callers check before
        // iterating, as deleteTicket does.
        if (ticketUuid == null || ticketUuid.length() == 0) return null;
        Realm realm = Realm.getDefaultInstance();
        return realm.where(AllegatoTicket.class)
                .equalTo("ticketUuid", ticketUuid)
                .findAllSorted("creationDate", Sort.DESCENDING);
    }

    /**
     * Writes the stream to the attachment's local path first and stores the row only after that
     * succeeds; returns false if the file save reports failure or anything throws. It is an
     * instance method because the path needs the stored context.
     */
    public boolean saveAllegatoTicket(AllegatoTicket allegatoTicket, InputStream inputStream)
    {
        try
        {
            String filePath = allegatoTicket.getLocalPath(context);
            // A file that fails to save leaves the database untouched.
            if (!AltoUtil.saveFile(filePath, inputStream)) return false;

            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            realm.copyToRealmOrUpdate(allegatoTicket);
            realm.commitTransaction();

            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
            // A failed write is rolled back, and the file saved for it is removed.
            Realm realm = Realm.getDefaultInstance();
            // Being inside a transaction means the file was already written, which sets a Realm
            // failure apart from one thrown earlier in getLocalPath or saveFile.
            if (realm.isInTransaction())
            {
                realm.cancelTransaction();
                AltoUtil.deleteFile(allegatoTicket.getLocalPath(context));
            }
            return false;
        }
    }

    public static void deleteAllegatoTicket(Context context, String allegatoTicketUuid, boolean deleteFile)
    {
        // A null or empty uuid does nothing.
        if (allegatoTicketUuid == null || allegatoTicketUuid.length() <=0 ) return;
        Realm realm = Realm.getDefaultInstance();
        AllegatoTicket allegatoTicket = realm.where(AllegatoTicket.class).equalTo("allegatoUuid",allegatoTicketUuid).findFirst();

        // The file goes before the row because getLocalPath reads fileName from the managed
        // object, which can no longer be read after deleteFromRealm.
        if (deleteFile) AltoUtil.deleteFile(allegatoTicket.getLocalPath(context));

        realm.beginTransaction();
        allegatoTicket.deleteFromRealm();
        realm.commitTransaction();
    }

    //endregion

    //region LocalContent
    public static boolean saveLocalContent(LocalContent localContent, ArrayList<LocalContentContent> localContentContents)
    {
        // Stores the content row and, when given, its part rows in one transaction, so on an
        // exception none of them are kept; returns whether the commit went through.
        try
        {
            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            realm.copyToRealmOrUpdate(localContent);
            if (localContentContents != null) realm.copyToRealmOrUpdate(localContentContents);
            realm.commitTransaction();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // A failed write is rolled back, so later writes start a transaction of their own.
            Realm realm = Realm.getDefaultInstance();
            if (realm.isInTransaction()) realm.cancelTransaction();
            return false;
        }
    }

    public static RealmResults<LocalContent> getLocalContents()
    {
        // Every stored content, newest download first.
        Realm realm = Realm.getDefaultInstance();
        return realm.where(LocalContent.class)
                .findAllSorted("downloadDate", Sort.DESCENDING);
    }

    public static LocalContent getLocalContent(String localContentUuid)
    {
        Realm realm = Realm.getDefaultInstance();
        // First row whose contentUuid matches, or null.
        return realm.where(LocalContent.class).equalTo("contentUuid", localContentUuid).findFirst();
    }

    public static void deleteLocalContent(Context context, String localContentUuid, Boolean deleteFile)
    {
        if (localContentUuid == null || localContentUuid.length() <=0 ) return;

        Realm realm = Realm.getDefaultInstance();
        LocalContent lc = realm.where(LocalContent.class).equalTo("contentUuid",localContentUuid).findFirst();
        // The path is read before the delete because the managed object cannot be read afterwards;
        // the file is removed only after the commit, and only when deleteFile is true.
        String filePath = lc.getLocalPath(context);
        realm.beginTransaction();
        lc.deleteFromRealm();
        realm.commitTransaction();

        if (deleteFile) AltoUtil.deleteFile(filePath);
    }

    public static RealmResults<LocalContentContent> getLocalContentContents(String localContentUuid)
    {
        // Parts of one content in ascending documentOrder; null for a null or empty uuid.
        if (localContentUuid == null || localContentUuid.length() <= 0) return null;
        Realm realm = Realm.getDefaultInstance();
        return realm.where(LocalContentContent.class)
                .equalTo("localContentUuid", localContentUuid)
                .findAllSorted("documentOrder");
    }
    //endregion
    //endregion

    private void loadCountries()
    {
        // The list is created before the try, so an exception stops the loop but keeps the
        // countries added so far.
        countries = new ArrayList<>();
        try
        {
            // Expects an array of objects with Iso and Name keys.
            JSONArray json = (JSONArray) AltoUtil.loadJSON(context, "data/countries.json", true);
            for (int i = 0; i < json.length();i++)
            {
                JSONObject countryJson = json.getJSONObject(i);
                String iso = countryJson.getString("Iso");
                String countryName = countryJson.getString("Name");
                if (iso != null && countryName != null)
                {
                    Country country = new Country();
                    country.isoCode = iso;
                    country.name = countryName;
                    countries.add(country);
                }
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    public Country getCountryByIso(String iso)
    {
        if (iso == null) return null;
        for(Country c : countries)
        {
            if (c.isoCode.equals(iso))
            {
                return c;
            }
        }
        return null;
    }

    //region Web Service

    public WebServiceAction createTicketAction;
    /**
     * The download in progress, or null; callbacks from any other action are ignored.
     */
    public WebServiceAction downloadAction;

    public WebServiceAction createTicket(Ticket ticket)
    {
        // Cancels a ticket request still in flight before starting the new one, so at most one is
        // tracked; the returned action lets the caller recognise its own callback.
        if (createTicketAction != null) webServiceManager.cancelAction(createTicketAction);
        createTicketAction = webServiceManager.createTicket(ticket, context);
        return createTicketAction;
    }

    @Override
    public void didCreateTicket(WebServiceAction webServiceAction, String ticketUuid)
    {
        // Callbacks from a cancelled or replaced action fail this identity check and are dropped.
        // The field is cleared before notifying, so the listener can start another ticket from
        // inside the callback.
        if (webServiceAction != this.createTicketAction) return;
        this.createTicketAction = null;
        if (weakListener != null && weakListener.get() != null)
        {
            weakListener.get().dataManagerDidCreateTicket(webServiceAction, ticketUuid);
        }
    }

    @Override
    public void didFailCreateTicket(WebServiceAction webServiceAction, AltoReturnCode errorCode)
    {
        if (webServiceAction != this.createTicketAction) return;
        this.createTicketAction = null;
        if (weakListener != null && weakListener.get() != null)
        {
            weakListener.get().dataManagerDidFailCreateTicket(webServiceAction, errorCode);
        }
    }


    public WebServiceAction downloadFile(String baseUrl, String composedUrl, int type)
    {
        // Same one-at-a-time rule as createTicket: a previous download is cancelled and replaced.
        if (this.downloadAction != null) webServiceManager.cancelAction(this.downloadAction);
        this.downloadAction = webServiceManager.downloadFile(baseUrl, composedUrl, type);
        return downloadAction;
    }

    @Override
    public void didDownloadFile(WebServiceAction webServiceAction, DownloadedFile df)
    {
        if (webServiceAction != this.downloadAction) return;
        this.downloadAction = null;
        if (weakListener != null && weakListener.get() != null) { weakListener.get().dataManagerDidDownloadFile(webServiceAction, df); }
    }

    @Override
    public void didFailDownloadFile(WebServiceAction webServiceAction, AltoReturnCode errorCode)
    {
        if (webServiceAction != this.downloadAction) return;
        this.downloadAction = null;
        if (weakListener != null && weakListener.get() != null)
        {
            weakListener.get().dataManagerDidFailDownloadFile(webServiceAction, errorCode);
        }
    }

    @Override
    public void didProgress(WebServiceAction webServiceAction, float progress)
    {
        // Unlike the other callbacks, progress is not filtered by action, so updates from any
        // action reach the listener, which receives the action to compare.
        if (weakListener != null && weakListener.get() != null)
        {
            weakListener.get().dataManagerDidProgress(webServiceAction, progress);
        }
    }

    //endregion
}
