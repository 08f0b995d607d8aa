// Stand-in for the SiliCompressor library, written for this project so the app builds and runs on
// the JVM under Robolectric (not the library itself). It does NOT compress: compressVideo only
// copies the video into the destination folder under a new name.
package com.iceteck.silicompressorr;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SiliCompressor {
    private SiliCompressor() {
    }

    /** The context is not needed by this stand-in. */
    public static SiliCompressor with(Context context) {
        return new SiliCompressor();
    }

    /**
     * Copies videoFilePath unchanged into destinationDir (created if missing) as
     * VIDEO_yyyyMMdd_HHmmss_SSS.mp4 (with a counter suffix if that name is taken) and returns the
     * copy's absolute path.
     */
    public String compressVideo(String videoFilePath, String destinationDir) throws IOException {
        if (videoFilePath == null || destinationDir == null) throw new IllegalArgumentException("SiliCompressor: null path");
        File source = new File(videoFilePath);
        if (!source.isFile()) throw new FileNotFoundException(videoFilePath);
        File dir = new File(destinationDir);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("SiliCompressor: cannot create " + dir);

        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File target = new File(dir, "VIDEO_" + stamp + ".mp4");
        for (int i = 1; !target.createNewFile(); i++) target = new File(dir, "VIDEO_" + stamp + "_" + i + ".mp4");

        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
        return target.getAbsolutePath();
    }
}
