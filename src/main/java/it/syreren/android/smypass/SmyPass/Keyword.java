package it.syreren.android.smypass.SmyPass;

import it.syreren.android.smypass.adapters.GenericListAdapter;

import java.io.Serializable;

/**
 * Keyword is both value and label. Serializable so it can travel inside a Datasheet.
 */
public class Keyword implements GenericListAdapter.Genericable, Serializable
{
    public String keyword;

    @Override
    public String getItemValue()
    {
        return keyword;
    }

    @Override
    public String getItemDescription()
    {
        return keyword;
    }

    @Override
    public boolean isTranslatable()
    {
        return false;
    }

    // Compared by text, so a keyword from a result counts as the same one picked from the list.
    @Override
    public boolean equals(Object o)
    {
        return o instanceof Keyword && keyword != null && keyword.equals(((Keyword) o).keyword);
    }

    @Override
    public int hashCode()
    {
        return keyword != null ? keyword.hashCode() : 0;
    }
}
