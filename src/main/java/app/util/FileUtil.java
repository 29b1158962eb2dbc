/*
 * Small file helpers: read a file's bytes, move a recorded video into the app's external files
 * directory under a timestamp name, delete a single file, and overwrite a text file. moveVideoFile
 * also stores the target directory and name in the static fields, which keep the values of the
 * latest move.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtil {

    public static  String TAG = "FormatUtil";
    public static  String outputDir =  null;
    public static  String outputFileName = null;

    public static byte[]  readBytes(File fin) {
        try (InputStream in = new FileInputStream(fin)) {
            // The buffer is sized from available() and filled by a single read; any IO error is
            // printed and null is returned.
            byte [] buffer = new byte[in.available()];
            in.read(buffer);
            return buffer;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 把文件移动到应用外部文件目录下，以时间戳命名为mp4
     */
    public static String moveVideoFile(Context context, File file) {
        outputDir = context.getExternalFilesDir(null).getPath() + "/";
        // The name has one-second resolution, so two moves within the same second target the same
        // file.
        outputFileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".mp4";
        File dirFile = new File(outputDir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        File outputFile = new File(outputDir, outputFileName);
        if (file.exists()) {
            // The rename result is not checked, and the target path is returned even when the
            // source did not exist.
            file.renameTo(outputFile);
        }
        return outputFile.getAbsolutePath();
    }

    public static boolean deleteFile(String oldPath){
        File file =  new File(oldPath);
        if (file.isFile() && file.exists() && file.delete()) {
            Log.i(TAG,"delete sucess..");
            return true;
        }

        return false;
    }



    public static boolean writeText(String dir, String content) {
        File whiteFile = new File(dir);
        if (whiteFile.exists()) {
            // Any existing file is removed and recreated, and content is written in the platform
            // default charset; false means an IOException occurred.
            whiteFile.delete();
        }

        try {
            whiteFile.createNewFile();
            FileOutputStream os = new FileOutputStream(whiteFile);
            BufferedWriter osWriter = new BufferedWriter(new OutputStreamWriter(os));
            osWriter.write(content);
            osWriter.close();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }
}
