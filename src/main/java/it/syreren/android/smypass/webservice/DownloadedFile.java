/*
 * Pairs the URL of a remote file with a local file path.
 */
package it.syreren.android.smypass.webservice;

public class DownloadedFile {
    public String fileUrl;
    public String localFilePath;
}
