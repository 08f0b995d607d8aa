/*
 * Exposes a company to GenericListAdapter: companyCode is the item value and name is the shown
 * text, which is not translated.
 */
package it.syreren.android.smypass.SmyPass;

import it.syreren.android.smypass.adapters.GenericListAdapter;

public class Company implements GenericListAdapter.Genericable
{
    public String companyCode;
    public String name;

    @Override
    public String getItemValue()
    {
        return companyCode;
    }

    @Override
    public String getItemDescription()
    {
        return name;
    }

    @Override
    public boolean isTranslatable()
    {
        return false;
    }
}
