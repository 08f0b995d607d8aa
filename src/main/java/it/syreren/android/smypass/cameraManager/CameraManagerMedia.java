/*
 * Holds one captured or picked item: a picture carries JPEG bytes, a video carries a file path,
 * and both carry a size.
 */
package it.syreren.android.smypass.cameraManager;

public class CameraManagerMedia {

    public static final int kMediaType_Image = 0;
    public static final int kMediaType_Video = 1;

    public int mediaType;
    public byte[] mediaData;
    public String mediaFilePath;
    public long mediaSize;

    public boolean isVideo() {
        return (this.mediaType == kMediaType_Video);
    }

}
