/*
 * Produces a stable device identifier as a 32-character lowercase MD5 hex string. getDeviceId2
 * first returns any id stored in a .DEVICES file. Otherwise it hashes the IMEI followed by the
 * colon-free MAC address, or a random UUID when neither could be collected. It writes the result
 * to that file so later calls return the same value. The file lives under external storage when it
 * is mounted and under the app's files directory otherwise, so the location in use decides whether
 * a stored id is found.
 */
package app.util;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.UUID;

public class DeviceIdUtil {

    public static String getDeviceId2(Context context) {
        String deviceId = readCachedId(context);
        // A missing or unreadable file gives null and an empty file gives ""; both fall through to
        // building a new id.
        if (deviceId != null && !"".equals(deviceId)) {
            return deviceId;
        }

        StringBuffer sb = new StringBuffer();
        try {
            String imei =  getImei(context);
            // StringBuffer appends a null IMEI as the text "null".
            sb.append(imei);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Anything thrown while reading the MAC is caught, so the id is built from whatever
            // was collected.
            String mac = getMacAddress(context);
            mac = mac.replace(":", "");
            sb.append(mac);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (sb.length() <= 0){
            sb.append(UUID.randomUUID().toString().replace("-", ""));
        }

        deviceId = md5(sb.toString(), false);

        // The UUID fallback above always makes this length positive, so every newly built id is
        // cached.
        if (sb.length() > 0) {
            cacheId(deviceId, context);
        }

        return deviceId;
    }

    /*返回32位十六进制字符串*/
    public static String md5(String string, boolean toUpperCase) {
        String deviceId = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset; if MD5 is unavailable, the error is
            // printed and "" is returned.
            byte[] array = md.digest(string.getBytes());
            deviceId = toHexString(array, toUpperCase);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deviceId;
    }

    public static String toHexString(byte[] paramArrayOfByte, boolean toUpperCase) {
        StringBuffer localStringBuffer = new StringBuffer();
        for (int i = 0; i < paramArrayOfByte.length; i++) {
            // Bytes are signed, so negatives are shifted into 0-255 and single hex digits get a
            // leading zero: -1 gives "ff" and 10 gives "0a".
            int j = paramArrayOfByte[i];
            if (j < 0) {
                j += 256;
            }
            if (j < 16) {
                localStringBuffer.append("0");
            }
            localStringBuffer.append(Integer.toHexString(j));
        }
        if (toUpperCase){
            return localStringBuffer.toString().toUpperCase();
        }else{
            return localStringBuffer.toString().toLowerCase();
        }
    }

    public static File getCacheFile(Context context) {
        File deviceFolderFile;
        File deviceFile;
        // Both branches use the same relative path devices/devices/.DEVICES; the result of mkdirs
        // is not checked.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deviceFolderFile = new File(Environment.getExternalStorageDirectory(), "devices/devices");
            if (!deviceFolderFile.exists()) {
                deviceFolderFile.mkdirs();
            }

            deviceFile = new File(deviceFolderFile, ".DEVICES");
            return deviceFile;
        } else {
            deviceFolderFile = new File(context.getFilesDir(), "devices/devices");

            if (!deviceFolderFile.exists()) {
                deviceFolderFile.mkdirs();
            }

            deviceFile = new File(deviceFolderFile, ".DEVICES");
            return deviceFile;
        }
    }

    public static String readCachedId(Context context) {
        File deviceFile = getCacheFile(context);
        StringBuffer buffer = new StringBuffer();

        try {
            FileInputStream fileInputStream = new FileInputStream(deviceFile);
            InputStreamReader in = new InputStreamReader(fileInputStream, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(in);

            int i;
            while ((i = bufferedReader.read()) > -1) {
                buffer.append((char) i);
            }

            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        String deviceId = buffer.toString();
        return deviceId;
    }

    public static void cacheId(String deviceId, Context context) {
        File deviceFile = getCacheFile(context);

        try {
            // FileOutputStream truncates the file, so it holds only the latest id.
            FileOutputStream fos = new FileOutputStream(deviceFile);
            OutputStreamWriter outStreamWriter = new OutputStreamWriter(fos, "UTF-8");
            outStreamWriter.write(deviceId);
            outStreamWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getImei(Context mContext) {
        TelephonyManager mTelephonyMgr = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Any exception thrown here is caught in getDeviceId2, which then continues without the
        // IMEI.
        String imei = mTelephonyMgr.getDeviceId();
        return imei;
    }

    public static String getMacAddress(Context mContext) {
        String interfaceName = "eth1";
        try {
            NetworkInterface nif = NetworkInterface.getByName(interfaceName);

            // eth1 is tried before wlan0; if neither interface exists, the MAC is the empty
            // string.
            if(nif == null){
                interfaceName = "wlan0";
                nif = NetworkInterface.getByName(interfaceName);
            }

            if(nif ==null){
                return "";
            }

            byte[] mac = nif.getHardwareAddress();

            StringBuffer buffer = new StringBuffer();

            for(byte b : mac){
                // Each byte becomes two uppercase hex digits followed by a colon, and the trailing
                // colon is removed, giving a form like "0A:1B:2C:3D:4E:5F".
                buffer.append(String.format("%02X:",b));
            }
            if(buffer.length()>0) buffer.deleteCharAt(buffer.length()-1);
            return buffer.toString();
        } catch (SocketException e) {
            e.printStackTrace();
            return "";
        }
    }

}
