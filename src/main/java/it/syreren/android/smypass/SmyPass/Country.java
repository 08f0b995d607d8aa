/*
 * Lets GenericListAdapter list a country: isoCode is the item value and name is shown
 * untranslated. DataManager builds these from a JSON file.
 */
package it.syreren.android.smypass.SmyPass;

import it.syreren.android.smypass.adapters.GenericListAdapter;

public class Country implements GenericListAdapter.Genericable
{
    public String name;
    public String isoCode;

    @Override
    public String getItemValue()
    {
        return isoCode;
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
