/*
 * Persisted Realm record for one item of locally stored content, grouped under a parent id held in
 * localContentUuid. It resolves its image to a path inside the app's private files directory. It
 * also converts itself into the two display types used for tech sheets and troubleshooting steps.
 * The conversions assign field values into new objects, so later changes to this record do not
 * alter an object already returned.
 */
package it.syreren.android.smypass.SmyPass;

import android.content.Context;

import io.realm.LocalContentContentRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.File;

public class LocalContentContent extends RealmObject implements LocalContentContentRealmProxyInterface {
    @PrimaryKey
    public String uuid;
    public String imageFileName;
    public String title;
    public String contentDescription;
    public int documentOrder;
    public String localContentUuid;

    /**
     * Builds filesDir/LOCAL_CONTENT_FOLDER/localContentUuid/imageFileName; for example, parent
     * "abc" and file "p.jpg" end in .../abc/p.jpg. A null part is concatenated as the text "null",
     * which is why getTechSheetContent checks imageFileName before calling this.
     */
    public String getLocalPath(Context context) {
        String path = Constants.LOCAL_CONTENT_FOLDER + File.separator + localContentUuid + File.separator + imageFileName;
        return context.getFilesDir().getPath() + File.separator + path;
    }

    /**
     * documentOrder is not copied, so the result keeps 0 there; imageUrl becomes a local file
     * path, or null when there is no image file name.
     */
    public TechSheetContent getTechSheetContent(Context context) {
        TechSheetContent techSheetContent = new TechSheetContent();

        techSheetContent.title                  = title;
        techSheetContent.contentDescription     = contentDescription;
        techSheetContent.imageUrl               = imageFileName != null ? getLocalPath(context) : null;

        return techSheetContent;
    }

    public TroubleShootingContent getTroubleShootingContent(final Context context) {
        TroubleShootingContent troubleShootingContent = new TroubleShootingContent();

        // Only the description and documentOrder carry over, as step text and step position; title
        // and image are dropped.
        troubleShootingContent.stepDescription      = contentDescription;
        troubleShootingContent.stepOrder            = documentOrder;

        return troubleShootingContent;
    }

    //region Realm accessors
    public String realmGet$localContentUuid() {
        // The Realm proxy accessors below read and write the plain public fields directly, one
        // getter and setter pair per persisted field.
        return localContentUuid;
    }

    public void realmSet$localContentUuid(String value) {
        localContentUuid = value;
    }

    public String realmGet$uuid() {
        return uuid;
    }

    public void realmSet$uuid(String value) {
        uuid = value;
    }

    public int realmGet$documentOrder() {
        return documentOrder;
    }

    public void realmSet$documentOrder(int value) {
        documentOrder = value;
    }

    public String realmGet$title() {
        return title;
    }

    public void realmSet$title(String value) {
        title = value;
    }

    public String realmGet$contentDescription() {
        return contentDescription;
    }

    public void realmSet$contentDescription(String value) {
        contentDescription = value;
    }

    public String realmGet$imageFileName() {
        return imageFileName;
    }

    public void realmSet$imageFileName(String value) {
        imageFileName = value;
    }
    //endregion
}
