package it.syreren.android.smypass.SmyPass;

import android.content.Context;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.File;

public class LocalContentContent extends RealmObject {
    @PrimaryKey
    public String uuid;
    public String imageFileName;
    public String title;
    public String contentDescription;
    public int documentOrder;
    public String localContentUuid;

    public String getLocalPath(Context context) {
        String path = "localContent" + File.separator + localContentUuid + File.separator + imageFileName;
        return context.getFilesDir().getPath() + File.separator + path;
    }

    public TechSheetContent getTechSheetContent(Context context) {
        TechSheetContent techSheetContent = new TechSheetContent();

        techSheetContent.title                  = title;
        techSheetContent.contentDescription     = contentDescription;
        techSheetContent.imageUrl               = getLocalPath(context);

        return techSheetContent;
    }

    public TroubleShootingContent getTroubleShootingContent(final Context context) {
        TroubleShootingContent troubleShootingContent = new TroubleShootingContent();

        troubleShootingContent.stepDescription      = contentDescription;
        troubleShootingContent.stepOrder            = documentOrder;

        return troubleShootingContent;
    }
}
