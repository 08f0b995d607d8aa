/*
 * Launches camera capture or a content picker from a fragment, then turns the returned file into a
 * CameraManagerMedia. The shared tmpMediaFilePath links the steps: the capture methods point it at
 * a fixed file in app storage, openRoll clears it, and getMedia reads it or, when it is null,
 * fills it with a cache copy made through FileChoser. getMedia first tries to decode the file as a
 * picture, and anything that does not decode is reported as video with its path and byte length.
 * The permission checks request a missing permission themselves and return false.
 */
package it.syreren.android.smypass.cameraManager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.privezo.alto.AltoBitmapUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class CameraManager {

    /**
     * Request codes given to requestPermissions, so the fragment's permission result can tell
     * which permission was asked for.
     */
    public static final int REQUEST_CAMERA = 1;
    public static final int REQUEST_READ_EXTERNAL_STORAGE = 2;
    /**
     * Request codes given to startActivityForResult, so the fragment's activity result can tell
     * which launch returned.
     */
    public static final int CAMERA_PICTURE_INTENT_CODE = 100;
    public static final int CAMERA_VIDEO_INTENT_CODE = 101;
    public static final int ROLL_PICTURE_INTENT_CODE = 102;
    public static final int ROLL_VIDEO_INTENT_CODE = 103;
    public static final int ROLL_INTENT_CODE = 104;

    /**
     * Authority passed to FileProvider.getUriForFile, which throws unless a provider with this
     * authority is declared for the app.
     */
    private static String fileProviderAuthority = "it.syreren.android.smypass.files";

    /**
     * File that the next getMedia call reads. The capture methods set it, openRoll clears it, and
     * getMedia fills it from the picked URI when it is null, so a second launch before getMedia
     * replaces the first path.
     */
    public String tmpMediaFilePath;
    private static CameraManager instance = null;

    /**
     * Creates the instance on the first call and returns the same one afterwards, so
     * tmpMediaFilePath survives between launching an intent and handling its result.
     */
    public static CameraManager getInstance() {
        if (instance == null)
            instance = new CameraManager();
        return instance;
    }
    private CameraManager() {

    }

    /**
     * The capture methods return without doing anything when the system does not list the camera
     * feature.
     */
    public boolean isDeviceSupportCamera(Context context) {
        if (context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            return true;
        }
        else return false;
    }

    /**
     * Returns true below API 23, where permissions are granted at install, or when CAMERA is
     * already granted. Otherwise it starts the request and returns false, and the answer arrives
     * later under REQUEST_CAMERA.
     */
    public boolean checkCameraPermission(Fragment fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (fragment.getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                return false;
            }
        }
        return true;
    }

    public void openCameraForPicture(Fragment fragment) {
        if (!isDeviceSupportCamera(fragment.getContext())) {
            return;
        }
        Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // The fixed name means each picture capture overwrites the previous temporary file in
        // internal storage.
        File tmpMediaFile = new File(fragment.getContext().getFilesDir(), "tmpMedia");
        tmpMediaFilePath = tmpMediaFile.getAbsolutePath();
        // Another app cannot open a file in internal storage by its path, so the camera receives a
        // content URI from FileProvider.
        Uri photoURI = FileProvider.getUriForFile(fragment.getContext().getApplicationContext(),
                fileProviderAuthority,
                tmpMediaFile);
        // Grant URI access to every app that can handle the capture intent
        List<ResolveInfo> resInfoList = fragment.getContext().getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            fragment.getContext().grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // With EXTRA_OUTPUT the camera writes the full picture to this URI instead of returning a
        // thumbnail in the result data.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        fragment.startActivityForResult(takePictureIntent, CAMERA_PICTURE_INTENT_CODE);
    }

    /**
     * Same flow as openCameraForPicture, but with its own .mp4 file. duration goes into
     * EXTRA_DURATION_LIMIT, which is read in seconds, and quality 1 asks for high quality.
     */
    public void openCameraForVideo(Fragment fragment, int duration) {
        if (!isDeviceSupportCamera(fragment.getActivity())) {
            return;
        }
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        File tmpMediaFile = new File(fragment.getContext().getFilesDir(), "tmpMedia.mp4");
        tmpMediaFilePath = tmpMediaFile.getAbsolutePath();
        Uri videoURI = FileProvider.getUriForFile(fragment.getActivity().getApplicationContext(),
                fileProviderAuthority,
                tmpMediaFile);
        // Grant URI access to every app that can handle the capture intent
        List<ResolveInfo> resInfoList = fragment.getContext().getPackageManager().queryIntentActivities(takeVideoIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            fragment.getContext().grantUriPermission(packageName, videoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoURI);
        takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, duration);
        takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        fragment.startActivityForResult(takeVideoIntent, CAMERA_VIDEO_INTENT_CODE);
    }

    /**
     * Same pattern as checkCameraPermission, for READ_EXTERNAL_STORAGE, with the answer arriving
     * under REQUEST_READ_EXTERNAL_STORAGE.
     */
    public boolean checkExternalPermissions(Fragment fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (fragment.getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE);
                return false;
            }
        }
        return true; // always true on lower API Level
    }

    public void openRoll(Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // The wildcard type combined with EXTRA_MIME_TYPES lets one picker offer both images and
        // videos.
        intent.setType("*/*");
        String[] allowedContentTypes = new String [] {"image/*", "video/*"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, allowedContentTypes);
        // Clearing the path makes getMedia take the picked item from the result intent instead of
        // an old capture file.
        tmpMediaFilePath = null;
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        fragment.startActivityForResult(intent, ROLL_INTENT_CODE);

    }

    /**
     * Builds the result of the last launch. With no path set, the URI in intent.getData() is
     * copied to the cache first, and null is returned if that copy fails. The file is then decoded
     * as a picture scaled by newMaxDimension: on success the JPEG bytes are returned, otherwise
     * only the path and size are filled in as video.
     */
    public CameraManagerMedia getMedia(Activity activity, Intent intent, int newMaxDimension) {
        CameraManagerMedia media = new CameraManagerMedia();
        if (tmpMediaFilePath == null)
            tmpMediaFilePath = FileChoser.getPath(activity, intent.getData());
        if (tmpMediaFilePath == null)
            return null;
        Bitmap bitmap = getPictureBitmapFromFile(tmpMediaFilePath, newMaxDimension);
        if (bitmap != null) {
            // For a picture, mediaSize is the length of the re-encoded JPEG, not of the file on
            // disk.
            media.mediaType = CameraManagerMedia.kMediaType_Image;
            media.mediaData = getBitmapData(bitmap);
            media.mediaSize = media.mediaData.length;
            // The bytes are already copied out, so the bitmap's pixel memory is released here.
            bitmap.recycle();
        }
        else {
            media.mediaType = CameraManagerMedia.kMediaType_Video;
            // A video stays in place on disk, and the file's byte length is reported.
            media.mediaSize = getMediaSize();
            media.mediaFilePath = tmpMediaFilePath;
        }
        return media;
    }

    /**
     * Encodes the bitmap as JPEG at quality 100, the top of the 0-100 scale, and returns the bytes
     * held in memory.
     */
    private byte[] getBitmapData(Bitmap bitmap) {
        int quality = 100;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        return stream.toByteArray();
    }

    /**
     * Reads the EXIF orientation and resets it in the file, then decodes, scales and rotates the
     * pixels by the angle it read. Returns null when decoding or any later step fails, and
     * getMedia takes that null to mean video.
     */
    private Bitmap getPictureBitmapFromFile(String filePath, int newMaxDimension) {
        int rotate = 0;
        try {
            // New file for bitmap rotation
            try {
                File imageFile = new File(filePath);

                // If the EXIF reader raises an IOException for this file, the exception is only
                // logged, rotate stays 0, and decoding below still decides the result.
                ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                // Mirrored orientations and ORIENTATION_NORMAL leave rotate at 0. For example,
                // ORIENTATION_ROTATE_90 gives rotate 90 for the matrix below.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                }

                // The tag is saved as normal in the source file, so a later read of the same file
                // finds no orientation and applies no rotation.
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                exif.saveAttributes();

            } catch (IOException e) {
                Log.i("TALK",e.toString());
            }

        } catch (Exception e) {
            // Any non-IO exception while handling EXIF ends the method with null, which getMedia
            // reports as video.
            return null;
        }
        Bitmap bitmap = null;
        try {
            // decodeFile gives null for data it cannot decode, such as a video, and that null is
            // returned unchanged.
            bitmap = BitmapFactory.decodeFile(filePath);
            if (bitmap != null) {
                // Scaling happens before rotation, so the rotation works on the resized bitmap.
                Bitmap scaledBitmap = AltoBitmapUtil.resizeBitmap(bitmap, newMaxDimension);
                bitmap = scaledBitmap;

                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);

                // With rotate 0 the matrix is the identity; with 90 or 270, width and height swap
                // in the new bitmap.
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap , 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                        matrix, true);
                bitmap = rotatedBitmap;
            }
        }
        catch (Exception e) {
            // A failure while scaling or rotating also gives null.
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Parses tmpMediaFilePath as a URI, reads the duration in milliseconds and truncates it to
     * whole seconds: 61500 ms gives 61.
     */
    private long getVideoLengthFromIntent(Context context) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(context, Uri.parse(tmpMediaFilePath));
        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        long timeInMilliseconds = Long.valueOf( time );
        long durationInSeconds = timeInMilliseconds / 1000;
        return durationInSeconds;
    }

    private long getMediaSize()
    {
        File f = new File(tmpMediaFilePath);
        // File.length returns 0 when the file does not exist.
        return f.length();
    }

    /**
     * Copies the stream into memory in reads of up to 1024 bytes and closes both streams. On an
     * IOException it prints the stack trace and returns null.
     */
    private byte[] convertInputStreamToByteArray(InputStream inputStream) {
        byte[] resultByteArray = null;
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
            resultByteArray = outputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultByteArray;

    }

}
