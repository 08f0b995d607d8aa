/*
 * Holds the limits for ticket attachments and the folder names used for attachments and for
 * content saved on the device.
 */
package it.syreren.android.smypass.SmyPass;

public class Constants
{
    public static final int ALLEGATO_TICKET_MAX_RES = 1024;
    /**
     * 104857600 = 100 × 1048576, i.e. 100 in the Mb unit getFormattedSize uses.
     */
    public static final long ALLEGATO_TICKET_MAX_SIZE = 104857600;
    public static final int ALLEGATO_TICKET_VIDEO_MAX_DURATION = 60;
    public static final String ALLEGATI_TICKET_FOLDER = "allegatiTicket";
    public static final String LOCAL_CONTENT_FOLDER = "localContent";
}
