/*
 * Serializable tech sheet: a title, a subtitle and its list of content items.
 */
package it.syreren.android.smypass.SmyPass;

import java.io.Serializable;
import java.util.ArrayList;

public class TechSheet implements Serializable {
    public String title;
    public String subTitle;
    public ArrayList<TechSheetContent> contents;
}
