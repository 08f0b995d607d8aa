/*
 * Holds one ticket attachment as a Realm record and derives from its fields the on-device path, a
 * localized type label, an icon and a readable size. getAllegatoType and getIcon both key on the
 * lowercased extension of fileName with the same extension groups, so the label and the icon
 * always agree. The realmGet$/realmSet$ pairs read and write the public fields for the Realm proxy
 * interface the class implements.
 */
package it.syreren.android.smypass.SmyPass;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.privezo.alto.AltoUtil;

import io.realm.AllegatoTicketRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import it.syreren.android.smypass.R;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/**
 * Realm record for one ticket attachment. The file itself lives under the app files folder in
 * Constants.ALLEGATI_TICKET_FOLDER, stored by fileName.
 */
public class AllegatoTicket extends RealmObject implements Serializable, AllegatoTicketRealmProxyInterface
{
    /**
     * Primary key, so copyToRealmOrUpdate with an existing uuid replaces that row instead of
     * adding a second one.
     */
    @PrimaryKey
    public String allegatoUuid;
    /**
     * Links the attachment to its ticket; DataManager.getAllegatiTicket and deleteTicket select
     * attachments by this field.
     */
    public String ticketUuid;
    public String fileDesc;
    public String fileName;
    public String allegatoUrl;
    /**
     * Sort key: DataManager.getAllegatiTicket lists a ticket's attachments newest first by this
     * date.
     */
    public Date creationDate;
    /**
     * Size in bytes; zero means unknown, and getFormattedSize then returns null.
     */
    public long fileSize;

    public AllegatoTicket()
    {
        fileSize=0;
    }

    public AllegatoTicket getUnmanaged()
    {
        // copyFromRealm returns a detached copy that is not tied to this Realm instance, so the
        // instance opened for it is closed again.
        try (Realm realm = Realm.getDefaultInstance())
        {
            return realm.copyFromRealm(this);
        }
    }

    public String getPhpPath()
    {
        // Prefixes the uuid with "file", so uuid abc gives fileabc.
        return "file" + allegatoUuid;
    }

    /**
     * Joins the app's internal files folder, the attachments subfolder and fileName; for example
     * files dir /data/x/files, folder F and name a.pdf give /data/x/files/F/a.pdf. The result
     * depends only on fileName, so two attachments with the same fileName resolve to the same
     * path.
     */
    public String getLocalPath(Context context)
    {
        String fileSubfolderPath = Constants.ALLEGATI_TICKET_FOLDER + File.separator + fileName;
        String filePath = context.getFilesDir().getPath() + File.separator + fileSubfolderPath;
        return filePath;
    }

    /**
     * Maps the lowercased extension to a localized label: png, jpg and jpeg are images, mp4 and
     * mov are videos, then pdf and txt, and anything else gets the misc label. For example
     * "Photo.JPG" lowercases to jpg and gets the image label.
     */
    public String getAllegatoType(Context context)
    {
        switch (AltoUtil.getFileExtension(fileName).toLowerCase())
        {
            case "png" :
            case "jpg" :
            case "jpeg" :
                return context.getString(R.string.file_image);
            case "mp4" :
            case "mov" :
                return context.getString(R.string.file_video);
            case "pdf" :
                return context.getString(R.string.file_pdf);
            case "txt" :
                return context.getString(R.string.file_txt);
            default:
                return context.getString(R.string.file_misc);
        }
    }

    /**
     * Returns the generic binary type whatever the extension.
     */
    public String getContentType()
    {
        return "application/octet-stream";
    }

    /**
     * Picks a drawable by name using the same extension groups as getAllegatoType; for example
     * "clip.MOV" gets file_video.
     */
    public Drawable getIcon(Context context)
    {
        switch (AltoUtil.getFileExtension(fileName).toLowerCase())
        {
            case "png" :
            case "jpg" :
            case "jpeg" :
                return AltoUtil.getDrawable(context, "file_image");
            case "mp4" :
            case "mov" :
                return AltoUtil.getDrawable(context, "file_video");
            case "pdf" :
                return AltoUtil.getDrawable(context, "file_pdf");
            case "txt" :
                return AltoUtil.getDrawable(context, "file_txt");
            default:
                return AltoUtil.getDrawable(context, "file_misc");
        }
    }

    /**
     * Divides by 1048576 (1024*1024) and keeps two decimals, so 2621440 bytes gives "2.50 Mb".
     * Zero or negative sizes give null rather than "0.00 Mb". String.format uses the default
     * locale, so the decimal separator can be a comma.
     */
    public String getFormattedSize()
    {
        return fileSize > 0 ? String.format("%.2f Mb",((float) fileSize /1048576)) : null;
    }

    //region Realm accessors
    public String realmGet$ticketUuid()
    {
        return ticketUuid;
    }

    public void realmSet$ticketUuid(String value)
    {
        ticketUuid = value;
    }

    public String realmGet$allegatoUuid()
    {
        return allegatoUuid;
    }

    public void realmSet$allegatoUuid(String value)
    {
        allegatoUuid = value;
    }

    public String realmGet$allegatoUrl()
    {
        return allegatoUrl;
    }

    public void realmSet$allegatoUrl(String value)
    {
        allegatoUrl = value;
    }

    public String realmGet$fileName()
    {
        return fileName;
    }

    public void realmSet$fileName(String value)
    {
        fileName = value;
    }

    public String realmGet$fileDesc()
    {
        return fileDesc;
    }

    public void realmSet$fileDesc(String value)
    {
        fileDesc = value;
    }

    public long realmGet$fileSize()
    {
        return fileSize;
    }

    public void realmSet$fileSize(long value)
    {
        fileSize = value;
    }

    public Date realmGet$creationDate()
    {
        return creationDate;
    }

    public void realmSet$creationDate(Date value)
    {
        creationDate = value;
    }
    //endregion
}
