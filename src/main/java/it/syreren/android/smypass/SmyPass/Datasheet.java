/*
 * Serializable description of one datasheet with its tags, keywords and optional PDF or video
 * link; getDocumentIcon picks an icon name from which link is present.
 */
package it.syreren.android.smypass.SmyPass;

import java.io.Serializable;
import java.util.ArrayList;

public class Datasheet implements Serializable
{
    public String title;
    public ArrayList<SerieTag> serieTags;
    public ArrayList<Keyword> keywords;
    public int datasheetId;
    public String pdfUrl;
    public String videoUrl;
    public boolean hasDetails = false;
    /**
     * Holds one of the DATASHEET_TYPE constants below.
     */
    public int datasheetType;

    //region Static types
    public static final int DATASHEET_TYPE_TECH_SHEET = 1;
    public static final int DATASHEET_TYPE_TROUBLE_SHOOTING = 2;
    //endregion

    public String getDocumentIcon()
    {
        // A PDF link wins over a video link when both are set; with neither, the details icon is
        // used.
        if (pdfUrl != null && pdfUrl.length() > 0) return "datasheet_pdf";
        else if (videoUrl != null && videoUrl.length() > 0) return "datasheet_video";
        else return "datasheet_details";
    }

}
