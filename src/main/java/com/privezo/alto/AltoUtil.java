/*
 * Static helpers for warning, progress and toast messages, date parsing and formatting, reading
 * JSON from assets or app files, writing and deleting files, string checks, resource lookup by
 * name, and scheduling work on the main thread or a background pool. The singleton instance holds
 * no state, and every method is static.
 */
package com.privezo.alto;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import it.syreren.android.smypass.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AltoUtil {
    private static AltoUtil ourInstance = new AltoUtil();

    public static AltoUtil getInstance() {
        return ourInstance;
    }

    private AltoUtil() {
    }

    public static AlertDialog showWarning(Context context, String message, DialogInterface.OnDismissListener listener) {
        return showWarning(context, null, message, listener);
    }

    public static AlertDialog showWarning(Context context, String message) {
        return showWarning(context, context.getResources().getString(R.string.attention), message, null);
    }

    public static AlertDialog showWarning(Context context, String title, String message) {
        return showWarning(context, title, message, null);
    }

    /**
     * The title is a custom centered TextView, set to GONE when title is null so no empty band
     * shows; the OK button has no listener, so it just closes the dialog.
     */
    public static AlertDialog showWarning(Context context, String title, String message, DialogInterface.OnDismissListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (listener != null) builder.setOnDismissListener(listener);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setPadding(10, 15, 15, 10);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(22);
        builder.setCustomTitle(titleView);
        titleView.setVisibility(title != null ? View.VISIBLE : View.GONE);
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.ok), null);
        AlertDialog alertDialog = builder.show();
        ((TextView) alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
        return alertDialog;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the dialog from R.layout.dialog_progress, whose lblMessage shows the text and whose
     * btnCancel cancels it, so an OnCancelListener the caller sets on the returned dialog learns
     * of the cancel.
     */
    public static AlertDialog showProgressDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater  inflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View      view      = inflater.inflate(R.layout.dialog_progress, null);
        builder.setView(view);

        final AlertDialog alertDialog = builder.create();

        TextView lblMessage = view.findViewById(R.id.lblMessage);
        lblMessage.setText(message);
        Button btnCancel = view.findViewById(R.id.btnCancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
        return alertDialog;
    }

    /**
     * Does nothing for a null or hidden dialog; the dialog must contain lblMessage, as one from
     * showProgressDialog does.
     */
    public static void updateProgressDialog(AlertDialog dialog, String message) {
        if (dialog != null && dialog.isShowing()) {
            TextView lblMessage = dialog.findViewById(R.id.lblMessage);
            lblMessage.setText(message);
        }
    }

    /**
     * Parses the pattern yyyy/MM/dd HH:mm:ss in the default locale and time zone; null or
     * non-matching text gives null, and text after a match is ignored.
     */
    public static Date serverStringDateToDate(String dateTime) {
        if (dateTime == null) return null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        try {
            return sdf.parse(dateTime);
        } catch (Exception e) {
        }
        return null;
    }

    public static String dateToString(Date date, String pattern) {
        if (date == null) return null;
        // The Italian locale makes month and day names in patterns such as MMMM or EEEE come out
        // in Italian.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ITALIAN);
        return sdf.format(date);
    }

    /**
     * Like serverStringDateToDate but with dashes and a literal T between date and time; any zone
     * suffix is ignored, so the time is read in the default zone.
     */
    public static Date paypalStringDateToDate(String dateTime) {
        if (dateTime == null) return null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        try {
            return sdf.parse(dateTime);
        } catch (Exception e) {
        }
        return null;
    }

    public static Date stringToDateAndHour(String dateHour) {
        if (dateHour == null) return null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            return sdf.parse(dateHour);
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * month is the zero-based Calendar value, 0 for January and 11 for December, and the lenient
     * calendar rolls overflow forward, so day 32 of month 0 lands in the next month.
     */
    public static Date getDate(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one, such as the main thread, or the constructor throws.
     */
    public static void delayRunnable(Runnable code, long millis) {
        Handler handler = new Handler();
        handler.postDelayed(code, millis);
    }

    public static void justWait(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Legge il contenuto di fileName e lo mette all'interno di un JSONArray o JSONObject
     */
    public static Object loadJSON(Context context, String fileName, Boolean fromAssets) {
        // Opens the asset or the app-private file, tries the text as a JSON array first and then
        // as an object, and returns null when neither parses or any step throws, including for a
        // null fromAssets.
        try {

            String jsonString;
            InputStream is;
            if (fromAssets) is = context.getAssets().open(fileName);
            else is = context.openFileInput(fileName);

            jsonString = "";
            // The stream is closed on a read error too.
            try {
                for (int numBytes = is.available(); numBytes > 0; numBytes = is.available()) {
                    byte[] buffer = new byte[numBytes];
                    is.read(buffer);
                    jsonString += new String(buffer, "utf-8");
                }
            } finally {
                is.close();
            }

            JSONArray arrayJSON;
            Boolean isArray = true;
            try {
                arrayJSON = new JSONArray(jsonString);
            } catch (JSONException e) {
                isArray = false;
                arrayJSON = null;
            }

            if (isArray) {
                return arrayJSON;
            } else {
                try {
                    return new JSONObject(jsonString);
                } catch (JSONException e) {
                }
            }

            return null;
        } catch (Exception ex) {
            return null;
        }

    }

    /**
     * Uses Double.parseDouble, so forms like "1e3", "NaN" and " 7 " count as numeric; a null str
     * throws NullPointerException, which is not caught.
     */
    public static boolean isNumeric(String str) {
        try {
            double d = Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Accepts word characters, dots and hyphens before the @, then labels each ending in a dot,
     * then 2 to 4 letters in any case; email must not be null.
     */
    public static boolean isValidEmail(String email) {
        String regex = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    public static boolean isEmptyString(String s) {
        return (s == null || s.length() == 0);
    }

    /**
     * getIdentifier returns 0 for an unknown name, and getString then throws
     * Resources.NotFoundException.
     */
    public static String getString(Context context, String resourceName) {
        int resourceId = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
        return context.getResources().getString(resourceId);
    }

    /**
     * Reads the static int field named drawableName from R.drawable by reflection, where getInt
     * ignores its argument; an unknown name prints the stack trace and returns null.
     */
    public static Drawable getDrawable(Context context, String drawableName) {
        try {
            Field idField = R.drawable.class.getDeclaredField(drawableName);
            int resId = idField.getInt(idField);

            return context.getResources().getDrawable(resId, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Splits fileName at its last slash, creates the folder part and writes data over any existing
     * file; any exception gives false.
     */
    public static Boolean saveFile(String fileName, byte[] data) {
        try {
            String filePath = fileName.substring(0, fileName.lastIndexOf("/") + 1);
            File   folder   = new File(filePath);
            folder.mkdirs();
            String name = fileName.substring(fileName.lastIndexOf("/") + 1);
            File   f    = new File(folder, name);

            // The file is closed even when the write fails.
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(data);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies the stream in 1 KB chunks into fileName after creating its folder; inputStream is
     * read to its end but not closed, so the caller still owns it.
     */
    public static Boolean saveFile(String fileName, InputStream inputStream) {
        try {
            createFolderForFile(fileName);
            File             f   = new File(fileName);
            byte[]           buf = new byte[1024];
            int              len;
            // The file is closed even when reading or writing fails.
            try (FileOutputStream fos = new FileOutputStream(f)) {
                while ((len = inputStream.read(buf)) != -1) fos.write(buf, 0, len);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes directories depth first and stops at the first child that fails, returning false
     * with the rest left in place; a path that does not exist gives false.
     */
    public static boolean deleteFile(String filePath) {
        try {
            File file = new File(filePath);
            if (file.isDirectory()) {
                String[] children = file.list();
                for (int i = 0; i < children.length; i++) {
                    boolean success = deleteFile(file.getPath() + File.separator + children[i]);
                    if (!success) return false;
                }
            }
            return file.delete();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A leading or trailing dot gives null, so ".profile" and "name." have no extension;
     * "a.tar.gz" gives "gz".
     */
    public static String getFileExtension(String fileName) {
        if (fileName == null) return null;
        int dotIndex = fileName.lastIndexOf(".");

        if (dotIndex > 0 && fileName.length() > dotIndex + 1) {
            return fileName.substring(dotIndex + 1);

        }
        return null;
    }

    /**
     * For "/data/x.txt" creates "/data/"; returns false when there is no slash or nothing follows
     * the last one, and true otherwise even if mkdirs failed.
     */
    public static boolean createFolderForFile(String filePath) {
        if (filePath == null) return false;
        int nameStart = filePath.lastIndexOf("/") + 1;

        if (nameStart > 0 && filePath.length() > nameStart) {
            String folderPath = filePath.substring(0, nameStart);
            File   folder     = new File(folderPath);
            folder.mkdirs();

            return true;
        }
        return false;
    }

    public static String getFormattedSize(long size) {
        final String[] units     = new String[]{"b", "kb", "Mb", "Gb", "Tb"};
        // Example: 1536 gives log1024 of about 1.06, so unitIndex is 1, which formats as "1.5 kb".
        // A size of 0 has no logarithm and is shown in bytes.
        int            unitIndex = size > 0 ? (int) (Math.log10(size) / Math.log10(1024)) : 0;
        // The pattern keeps at most one decimal and groups thousands with the default locale's
        // separator, so 1000 bytes, below 1024, show as "1,000 b" in English.
        String         retVal    = new DecimalFormat("#,##0.#").format(size / Math.pow(1024, unitIndex)) + " " + units[unitIndex];
        return retVal;
    }

    /**
     * Posts to the main Looper from any thread; even on the main thread the runnable runs later,
     * not inline.
     */
    public static void runOnMainThread(Context context, Runnable runnable) {
        new Handler(context.getMainLooper()).post(runnable);
    }

    /**
     * Runs the runnable through an AltoAction on THREAD_POOL_EXECUTOR, so tasks run in parallel
     * rather than one at a time as with execute.
     */
    public static void executeOnBackground(Runnable runnable) {
        AltoAction action = new AltoAction();
        action.backgroundTask = runnable;
        action.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static boolean isTablet(Context context) {
        // Compares the screen size class, so large and xlarge screens both count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

}
