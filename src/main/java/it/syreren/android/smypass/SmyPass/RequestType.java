/*
 * Request type choice for a list: the short code is the item value, and getDescription maps it to
 * a name string that the item reports as translatable.
 */
package it.syreren.android.smypass.SmyPass;

import it.syreren.android.smypass.adapters.GenericListAdapter;

public class RequestType implements GenericListAdapter.Genericable {
    public static final String REQUEST_TECH_SUPPORT = "D";
    public static final String REQUEST_HELP_DESK    = "1";
    public static final String REQUEST_SPARE_PARTS  = "B";

    public String requestId;
    public String requestDesc;

    /**
     * A null id leaves both fields null, because getDescription calls equals on its argument and
     * would throw on null.
     */
    public RequestType(String requestId) {
        if(requestId != null) {
            this.requestId  = requestId;
            requestDesc     = getDescription(requestId);
        }
    }

    public static String getDescription(String requestId) {
        String description;

        // Only "B" and "1" are matched; "D" and any unknown id both fall through to
        // "request_type_tech_support", so new RequestType("Z") gets that name as well.
        if(requestId.equals(REQUEST_SPARE_PARTS)) {
            description = "request_type_spare_parts";
        } else if(requestId.equals(REQUEST_HELP_DESK)) {
            description = "request_type_help_desk";
        } else {
            description = "request_type_tech_support";
        }

        return description;
    }

    /* GENERICABLE IMPL. */

    @Override
    public String getItemValue() {
        return requestId;
    }

    @Override
    public String getItemDescription() {
        return requestDesc;
    }

    @Override
    public boolean isTranslatable() {
        return true;
    }
}
