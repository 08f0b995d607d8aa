/*
 * Serializable group of datasheets with a synoptic image and its points of interest, plus a link
 * back to the previous synoptic.
 */
package it.syreren.android.smypass.SmyPass;

import java.io.Serializable;
import java.util.ArrayList;

public class DatasheetCollection implements Serializable
{
    public ArrayList<Datasheet> datasheets;
    public String imageUrl;
    public String synopticTitle;
    public ArrayList<SynopticPoi> synopticPois;
    public int previousSynopticId;
    public String previousSynopticTitle;

    public DatasheetCollection()
    {
        // -1 stands for no previous synoptic.
        previousSynopticId = -1;
    }
}
