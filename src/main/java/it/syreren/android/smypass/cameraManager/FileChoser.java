/*
 * Copies the content behind a URI into the app's cache directory under the item's name and returns
 * the new path. The two-argument getPath does this on the calling thread. The three-argument form
 * runs the same copy on a thread pool and then passes the path, or null on failure, to a listener.
 * getFileNameFromUri supplies the name for both, falling back to the last segment of the URI path.
 */
package it.syreren.android.smypass.cameraManager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;

import com.privezo.alto.AltoAction;
import com.privezo.alto.AltoUtil;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class FileChoser {

    /**
     * Callback for the background getPath; the path it receives is null when nothing was copied.
     */
    public interface FileChoserListener {
        public void fileChoserDidGetPath(String path);
    }

    public static String getPath(Context context, Uri uri) {
        // The stream is closed however the copy ends.
        try (InputStream source = context.getContentResolver().openInputStream(uri)) {
            String filename = getFileNameFromUri(context, uri);
            if (source != null && filename != null) {
                String outputFilePath = context.getCacheDir() + File.separator + filename;
                AltoUtil.saveFile(outputFilePath, source);
                return outputFilePath;
            }
        } catch (Exception e) {
        }
        // A null stream, a missing name or any exception all lead to null.
        return null;
    }

    /**
     * The listener is held weakly, so it can be collected while the copy runs; in that case the
     * callback is skipped.
     */
    public static AltoAction getPath(final Context context, final Uri uri, final FileChoserListener listener) {
        // WeakReference
        final WeakReference<FileChoserListener> weakListener = new WeakReference<>(listener);
        // Action
        final AltoAction altoAction = new AltoAction();
        altoAction.backgroundTask = new Runnable() {
            @Override
            public void run() {
                try (InputStream source = context.getContentResolver().openInputStream(uri)) {
                    String filename = FileChoser.getFileNameFromUri(context, uri);
                    if (source != null && filename != null) {
                        String outputFilePath = context.getCacheDir() + File.separator + filename;
                        AltoUtil.saveFile(outputFilePath, source);
                        // auxObject stays null when the stream or name is missing or an exception
                        // occurs, so the listener then receives null.
                        altoAction.auxObject = outputFilePath;
                    }
                } catch (Exception e) {
                    return;
                }
            }
        };
        altoAction.postExecuteTask = new Runnable() {
            @Override
            public void run() {
                if (weakListener.get() != null) {
                    weakListener.get().fileChoserDidGetPath((String)altoAction.auxObject);
                }
            }
        };
        // Runs on the shared thread pool, so several copies can run at the same time.
        altoAction.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return altoAction;
    }

    /**
     * Asks the provider for DISPLAY_NAME on the first row; the finally block closes the cursor
     * even if the query throws.
     */
    public static String getFileNameFromUri(Context context, Uri uri) {
        String result = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Only the last segment of a display name is kept, so the copy stays in its folder.
        if (result != null) {
            result = new File(result).getName();
        }
        // Without a display name, the last segment of the URI path is used: the path
        // /external/images/42 gives 42.
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

}
