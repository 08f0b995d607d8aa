/*
 * Machine entry for a generic list: the item value is the owning company code, the label is
 * "serial - model", and labels are not translated.
 */
package it.syreren.android.smypass.SmyPass;

import it.syreren.android.smypass.adapters.GenericListAdapter;

import java.io.Serializable;

public class Machine implements GenericListAdapter.Genericable, Serializable {

    public String order = null;
    public boolean hasSmyCall = false;

    public String serialNumber;
    public String model;
    public String companyCode;

    @Override
    public String getItemValue() {
        // Returns the company code, not the serial, so machines of the same company share one
        // value.
        return companyCode;
    }

    @Override
    public String getItemDescription() {
        return serialNumber + " - " + model;
    }

    @Override
    public boolean isTranslatable() { return false; }
}
