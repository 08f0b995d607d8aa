/*
 * Holds one downloaded content item as a Realm record and rebuilds it for display according to
 * contentType. getLocalPath locates its stored file under the content folder. Tech sheets and
 * troubleshooting guides are built from LocalContentContent parts, which DataManager loads by
 * contentUuid in documentOrder. getTechSheet and getTroubleShooting each return null unless
 * contentType matches their type. The realmGet$/realmSet$ pairs back the Realm proxy interface.
 */
package it.syreren.android.smypass.SmyPass;

import android.content.Context;
import android.graphics.drawable.Drawable;

import io.realm.LocalContentRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import it.syreren.android.smypass.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Realm record for downloaded content. The file lives in Constants.LOCAL_CONTENT_FOLDER, and its parts
 * are LocalContentContent rows keyed by contentUuid.
 */
public class LocalContent extends RealmObject implements Serializable, LocalContentRealmProxyInterface
{
    /**
     * Primary key: saving content with an existing uuid replaces that row, and its parts point to
     * it through localContentUuid.
     */
    @PrimaryKey
    public String contentUuid;
    public String title;
    public String subTitle;
    public String fileName;
    /**
     * Sort key for DataManager.getLocalContents, newest first.
     */
    public Date downloadDate;
    /**
     * One of the LOCAL_CONTENT_TYPE constants below; it decides the icon and which builder returns
     * a result.
     */
    public int contentType;

    public LocalContent()
    {
    }

    public LocalContent getUnmanaged()
    {
        // The instance opened for the copy is closed again; the copy does not need it.
        try (Realm realm = Realm.getDefaultInstance())
        {
            return realm.copyFromRealm(this);
        }
    }

    public String getLocalPath(Context context)
    {
        // Same layout as attachments: files dir, then the content folder, then fileName;
        // DataManager.deleteLocalContentFiles removes this whole folder.
        String fileSubfolderPath = Constants.LOCAL_CONTENT_FOLDER + File.separator + fileName;
        String filePath = context.getFilesDir().getPath() + File.separator + fileSubfolderPath;
        return filePath;
    }

    public Drawable getIcon(Context context)
    {
        // PDF content gets the PDF icon; every other type, unknown values included, gets the
        // details icon.
        if (contentType == LOCAL_CONTENT_TYPE_PDF) return context.getDrawable(R.drawable.datasheet_pdf);
        return context.getDrawable(R.drawable.datasheet_details);
    }

    //region Static types
    public static final int LOCAL_CONTENT_TYPE_PDF = 1;
    public static final int LOCAL_CONTENT_TYPE_TECH_SHEET = 2;
    public static final int LOCAL_CONTENT_TYPE_TROUBLE_SHOOTING = 3;
    //endregion

    public TechSheet getTechSheet(Context context)
    {
        // Copies title and subTitle and converts each part into a tech sheet entry, keeping
        // documentOrder. contentUuid must be set, since a null uuid makes getLocalContentContents
        // return null and the loop cannot iterate it.
        if (contentType != LOCAL_CONTENT_TYPE_TECH_SHEET) return null;
        TechSheet techSheet = new TechSheet();
        techSheet.title = title;
        techSheet.subTitle = subTitle;
        techSheet.contents = new ArrayList<>();
        for(LocalContentContent lcc : DataManager.getLocalContentContents(contentUuid))
        {
            techSheet.contents.add(lcc.getTechSheetContent(context));
        }
        return techSheet;
    }

    public TroubleShooting getTroubleShooting(Context context)
    {
        // Works like getTechSheet but carries no title; entries keep documentOrder.
        if (contentType != LOCAL_CONTENT_TYPE_TROUBLE_SHOOTING) return null;
        TroubleShooting troubleShooting = new TroubleShooting();
        troubleShooting.contents = new ArrayList<>();
        for(LocalContentContent lcc : DataManager.getLocalContentContents(contentUuid))
        {
            troubleShooting.contents.add(lcc.getTroubleShootingContent(context));
        }
        return troubleShooting;
    }


    //region Realm accessors
    public Date realmGet$downloadDate()
    {
        // Each accessor below only reads or writes its field for the Realm proxy interface.
        return downloadDate;
    }

    public void realmSet$downloadDate(Date value)
    {
        downloadDate = value;
    }

    public String realmGet$contentUuid()
    {
        return contentUuid;
    }

    public void realmSet$contentUuid(String value)
    {
        contentUuid = value;
    }

    public int realmGet$contentType()
    {
        return contentType;
    }

    public void realmSet$contentType(int value)
    {
        contentType = value;
    }

    public String realmGet$fileName()
    {
        return fileName;
    }

    public void realmSet$fileName(String value)
    {
        fileName = value;
    }

    public String realmGet$title()
    {
        return title;
    }

    public void realmSet$title(String value)
    {
        title = value;
    }

    public String realmGet$subTitle()
    {
        return subTitle;
    }

    public void realmSet$subTitle(String value)
    {
        subTitle = value;
    }
    //endregion
}
