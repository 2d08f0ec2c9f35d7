package se.brisatra.quizkampen.helpers;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Helper for dealing with file IO on external storage.
 */
public abstract class IoHelper {

    private IoHelper() {
        throw new IllegalAccessError("No instances.");
    }

    /**
     * Attempts to delete a file with the given name.
     *
     * @param context  any context, for getting package name
     * @param fileName the filename of the file to delete
     * @return True if file was deleted, otherwise false
     */
    public static boolean deleteFile(@NonNull Context context, @NonNull String fileName) {
        return getSanitizedFileForName(context, fileName).delete();
    }

    @NonNull
    private static File getAppExternalStorage() {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "brisatra");
    }

    /**
     * Creates a file for the given file name in the manufacturer specified directory on
     * external storage.
     *
     * @param context  any context, used for getting package name
     * @param fileName a file name
     */
    @NonNull
    public static File getSanitizedFileForName(@NonNull Context context, @NonNull String fileName) {
        return new File(String.format(Locale.ENGLISH, "%s%c%s", getAppExternalStorage(), File.separatorChar, context.getPackageName()), fileName);
    }

    private static boolean initAppExternalStorage() {
        File file = getAppExternalStorage();
        return file.exists() || file.mkdirs();
    }

    /**
     * Attempts to save a byte array into a file of a specified name
     *
     * @param context   any context, for getting package name
     * @param bytes     an array of bytes
     * @param fileName  the filename of the file to which the given bytes should be saved
     * @param overwrite true if the file should be overwritten, otherwise false
     * @return true if the bytes were successfully written to a file,
     * otherwise false
     */
    public static boolean saveBytesAs(@NonNull Context context, @NonNull byte[] bytes, @NonNull String fileName, boolean overwrite) {
        File file;
        boolean success = initAppExternalStorage();

        try {
            file = getSanitizedFileForName(context, fileName);

            if (file.exists() && !overwrite) {
                success = false;

            } else {

                if (overwrite && file.exists()) {
                    success &= file.delete();
                }

                success &= file.getParentFile().exists() || file.getParentFile().mkdirs();

                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    fileOutputStream.write(bytes);
                    fileOutputStream.flush();
                } finally {
                    fileOutputStream.close();
                }
            }

        } catch (IOException e) {
            Log.e(IoHelper.class.getName(), e.getLocalizedMessage(), e);
            success = false;
        }

        return success;
    }
}
