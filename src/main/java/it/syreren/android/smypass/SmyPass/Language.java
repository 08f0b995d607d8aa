/*
 * Lets GenericListAdapter list a language: the ISO code is the value, and the description is a
 * string key that the adapter is told to translate.
 */
package it.syreren.android.smypass.SmyPass;

import it.syreren.android.smypass.adapters.GenericListAdapter;

public class Language implements GenericListAdapter.Genericable
{
    public String languageIso;
    public String languageDesc;

    public static final String ISO_ITALIAN = "it";
    public static final String ISO_ENGLISH = "en";
    public static final String ISO_FRENCH = "fr";
    public static final String ISO_RUSSIAN = "ru";
    public static final String ISO_SPANISH = "es";

    public Language(String languageIso)
    {
        // A null code leaves both fields null.
        if (languageIso != null)
        {
            this.languageIso = languageIso;
            this.languageDesc = getSpokenLanguage(languageIso);
        }
    }

    @Override
    public String getItemValue()
    {
        return languageIso;
    }

    @Override
    public String getItemDescription()
    {
        return languageDesc;
    }

    @Override
    public boolean isTranslatable()
    {
        return true;
    }

    /**
     * Case-insensitive match on four codes; any other code, "en" included, maps to the English
     * key, so "DE" gives language_english. A null iso throws on the first comparison, and the
     * constructor checks for null before calling.
     */
    public static String getSpokenLanguage(String iso)
    {
        if(iso.equalsIgnoreCase(ISO_FRENCH))
        {
            return "language_french";
        }
        else if(iso.equalsIgnoreCase(ISO_ITALIAN))
        {
            return "language_italian";
        }
        else if(iso.equalsIgnoreCase(ISO_RUSSIAN))
        {
            return "language_russian";
        }
        else if(iso.equalsIgnoreCase(ISO_SPANISH))
        {
            return "language_spanish";
        }
        else
        {
            return "language_english";
        }
    }
}
