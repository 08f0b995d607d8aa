/*
 * Wraps an hour number for GenericListAdapter, which uses the same decimal string as value and
 * text, for example 9 as "9", untranslated.
 */
package it.syreren.android.smypass.SmyPass;

import it.syreren.android.smypass.adapters.GenericListAdapter;

public class Hour implements GenericListAdapter.Genericable
{
    public int hour;

    public Hour(int hour)
    {
        super();
        this.hour = hour;
    }

    @Override
    public String getItemValue()
    {
        return String.valueOf(hour);
    }

    @Override
    public String getItemDescription()
    {
        return String.valueOf(hour);
    }

    @Override
    public boolean isTranslatable()
    {
        return false;
    }
}
