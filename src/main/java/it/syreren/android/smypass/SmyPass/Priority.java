/*
 * Priority choice for a list: the one-letter code is the item value, and getDescription maps it to
 * a name string that the item reports as translatable.
 */
package it.syreren.android.smypass.SmyPass;

import it.syreren.android.smypass.adapters.GenericListAdapter;

public class Priority implements GenericListAdapter.Genericable {
    public static final String PRIORITY_HIGH    = "A";
    public static final String PRIORITY_LOW     = "B";
    public static final String PRIORITY_MEDIUM  = "M";

    public String priorityId;
    public String priorityDesc;

    /**
     * A null id leaves both fields null, because getDescription calls equals on its argument and
     * would throw on null.
     */
    public Priority(String priorityId) {
        if(priorityId != null) {
            this.priorityId = priorityId;
            priorityDesc    = getDescription(priorityId);
        }
    }

    public static String getDescription(String priorityId) {
        String description;

        // Only "M" and "A" are matched; "B" and any unknown id both fall through to
        // "priority_low", so new Priority("X") gets that name too.
        if(priorityId.equals(PRIORITY_MEDIUM)) {
            description  = "priority_medium";
        } else if(priorityId.equals(PRIORITY_HIGH)) {
            description  = "priority_high";
        } else {
            description = "priority_low";
        }

        return description;
    }

/* GENERICABLE IMPL. */

    @Override
    public String getItemValue() {
        return priorityId;
    }

    @Override
    public String getItemDescription() {
        return priorityDesc;
    }

    @Override
    public boolean isTranslatable() {
        return true;
    }
}
