/*
 * Carries the search criteria for tech sheets and trouble shootings; it is Serializable, so every
 * field's object must be serializable too for it to be written.
 */
package it.syreren.android.smypass.SmyPass;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Tech sheet and trouble shooting search filter. A negative synopticId sends no synoptic.
 */
public class DatasheetSearchFilter implements Serializable
{
    public MachineSerie machineSerie;
    public Machine machine;
    public ArrayList<Keyword> keywords;
    public String searchString = "";
    public int synopticId = -1;
    public int datasheetType;

    public String getCommaSeparatedKeywords()
    {
        // Returns null rather than an empty string when there are no keywords; for keywords a and
        // b, the result is "a,b".
        if (keywords == null || keywords.isEmpty()) return null;
        StringBuilder joined = new StringBuilder();
        for (Keyword keyword : keywords)
        {
            if (joined.length() > 0) joined.append(",");
            joined.append(keyword.keyword);
        }
        return joined.toString();
    }
}
