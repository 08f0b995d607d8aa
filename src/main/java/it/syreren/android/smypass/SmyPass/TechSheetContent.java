/*
 * Display item of a tech sheet; getFormattedDescription parses the HTML description and returns
 * plain text.
 */
package it.syreren.android.smypass.SmyPass;

import android.text.Html;
import android.text.Spanned;

import java.io.Serializable;

public class TechSheetContent implements Serializable {
    public String title;
    public int documentOrder;
    public String contentDescription;
    public String imageUrl;

    public String getFormattedDescription() {
        String formattedDescription = null;
        // A null description gives null, not an empty string; tags are stripped and entities
        // decoded, so "<b>A&amp;B</b>" becomes "A&B".
        if(contentDescription != null) {
            Spanned spannedDescription = Html.fromHtml(contentDescription);
            formattedDescription       = spannedDescription.toString();
        }

        return  formattedDescription;
    }
}
