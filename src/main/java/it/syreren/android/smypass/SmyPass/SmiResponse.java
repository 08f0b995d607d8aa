/*
 * Server reply holder that defaults to failure ("KO"); isSuccess is true only for a status of "ok"
 * in any letter case.
 */
package it.syreren.android.smypass.SmyPass;

public class SmiResponse {
    public String responseStatus    = "KO";
    public String responseMessage   = "";
    public int responseCode         = 0;
    public boolean obsoleteUser     = false;
    public boolean passwordHasChanged;

    public boolean isSuccess(){
        return responseStatus.equalsIgnoreCase("ok");
    }
}
