/*
 * Machine series shown in a generic list: selected by serieId and labelled by serieCode alone,
 * while getFullDescription adds the division text for a fuller label.
 */
package it.syreren.android.smypass.SmyPass;

import it.syreren.android.smypass.adapters.GenericListAdapter;

import java.io.Serializable;

public class MachineSerie implements GenericListAdapter.Genericable, Serializable{
    public String serieId;
    public String companyCode;
    public String divisionCode;
    public String serieCode;
    /**
     * The order is kept as text and defaults to "0".
     */
    public String serieOrder = "0";
    public String divisionDesc;
    public boolean hasSmyCallDocuments = false;

    public String getFullDescription() {
        // For example, code "S1" and division "Pack" give "S1 - Pack"; a null part prints as
        // "null".
        return serieCode + " - " + divisionDesc;
    }

/* GENERICABLE IMPL. */
    @Override
    public String getItemValue() {
        return serieId;
    }

    @Override
    public String getItemDescription() {
        return serieCode;
    }

    @Override
    public boolean isTranslatable() {
        return false;
    }
}
