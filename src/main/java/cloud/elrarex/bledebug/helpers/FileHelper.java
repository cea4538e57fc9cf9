/*
 * Static helpers that move bytes between streams, assets and files, read a file's text through a
 * cat child process, and delete files below a directory. copy is the shared core: copyAssetFile
 * gets its input from getInputStreamFromAssets and hands both streams to copy. The writers and
 * readFile open their own streams. Failures come back as false, null, an empty string or a lower
 * count, not as exceptions.
 */
package cloud.elrarex.bledebug.helpers;

import android.content.res.AssetManager;

import cloud.elrarex.bledebug.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileHelper {

    /**
     * Copies in 1024-byte chunks until end of stream, then flushes. Both streams are closed, also
     * when the copy fails; false tells a failed (partial) copy from a full one.
     */
    public static boolean copy(InputStream input, OutputStream output) {
        try (input; output) {
            byte[] buffer = new byte[1024];
            int n = 0;
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
            output.flush();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static InputStream getInputStreamFromAssets(AssetManager assetManager, String fileName) {
        try {
            // Returns null instead of throwing when the asset cannot be opened, so callers must
            // null-check, as copyAssetFile does.
            return assetManager.open(fileName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Success is judged by the copy and by the destination existing and being non-empty. An empty
     * asset therefore returns false.
     */
    public static boolean copyAssetFile(AssetManager assetManager, String assetFileName, File destinationFile) {
        InputStream inputStream = getInputStreamFromAssets(assetManager, assetFileName);
        if (inputStream == null) return false;
        try (inputStream) {
            // output needs no try-with-resources here because copy closes it together with the
            // input.
            FileOutputStream output = new FileOutputStream(destinationFile);
            return copy(inputStream, output) && destinationFile.exists() && destinationFile.length() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean writeToFile(File file, String data) {
        return writeToFile(file.getAbsolutePath(), data);
    }

    public static boolean writeToFile(String fullFilePath, String data) {
        try (OutputStream out = new FileOutputStream(fullFilePath)) {
            // getBytes uses the platform default charset, and FileOutputStream truncates the file,
            // so existing content is replaced rather than appended to.
            out.write(data.getBytes());
            out.flush();
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }


    public static String readFile(String fileFullPath) {
        File f = new File(fileFullPath);
        // A missing file and a zero-length file both yield an empty string without starting a
        // process.
        if (!f.exists() || f.length() == 0) return "";
        Process process = null;
        BufferedReader reader = null;

        try {
            // The file is read through a cat child process; stderr is merged into stdout, so any
            // message cat prints is read back like file content.
            process = new ProcessBuilder()
                    .command("/system/bin/cat", fileFullPath)
                    .redirectErrorStream(true)
                    .start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append(output.length() > 0 ? "\n" : "");
            }

            // trim removes leading and trailing whitespace from the collected text, including any
            // trailing newline.
            return output.toString().trim();
        } catch (Exception e) {
            Utils.logData("Exception in command: " + e.getMessage());
            e.printStackTrace();
            return "";
        } finally {

            try {
                if (reader != null) reader.close();
            } catch (IOException e) {
                // Ignore
            }

            if (process != null) {
                // destroy runs in finally, so the cat process is ended even when reading fails
                // part way.
                process.destroy();
            }
        }
    }

    // Recursively deletes the files below a directory and returns how many were deleted
    public static int deleteDirectory(File dir) {
        int count = 0;
        if (dir == null) return 0;
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        // Only files are deleted, and counts from subdirectories are added in; for
                        // a directory holding a.txt and sub/b.txt the result is 2, and sub itself
                        // remains.
                        count = count + deleteDirectory(file);
                    } else {
                        boolean deleted = file.delete();
                        Utils.logData("!!!Deleting file " + file.getAbsolutePath() + ": " + deleted);
                        if (deleted) count++;
                    }
                }
            }
        }
        return count;
    }

}
