/*
 * Works out whether a HUD needs a firmware update and reports the outcome to a Handler. The
 * manifest is either fetched over HTTPS or handed in as JSON bytes. The constructor splits the
 * device's current version string into model name, system version and BLE version, and every later
 * step reads these parts. getHudOtaInfo starts a background thread that POSTs to a URL and maps
 * the reply with Gson. It then stores the server versions, download URL and image size, compares
 * versions and posts a message. jsonHUDParse does the same from JSON bytes on the caller's thread,
 * while jsonOBDIIParse stores OBD data without comparing anything. The getters return whatever the
 * last of these stored.
 */
package com.obdetia.xgps190.cydevia.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.obdetia.xgps190.network.ResponseHudClass;
import com.obdetia.xgps190.utils.DLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class HudOtaInfo {
    protected static final String TAG = "hud HudOtaInfo";
    private Context mContext;
    private Handler mHandler;
    private String mAppVersion;
    private String mSystemVersion;
    private String mBleVersion;
    private String mObdFwVersion;
    private String mObdDBVersion;
    private String mDownloadUrl;
    private long mImageSize;

    /**
     * Message codes posted as the what value. ENABLE means the server has a newer system or BLE
     * version than the device, and DISENABLE means it has neither. INVALID_DATA means the manifest
     * lacked the model or could not be fetched or parsed.
     */
    public final int DOWNLOAD_ENABLE = 0;
    public final int DOWNLOAD_DISENABLE = 1;
    public final int DOWNLOAD_FAIL = 2;
    public final int DOWNLOAD_INVALID_DATA = 3;

    /**
     * Parts of the constructor's string: [0] model name, [1] current system version, [2] current
     * BLE version. The version comparisons need all three.
     */
    private String[] mCurHudVersion;

    public HudOtaInfo(Context context, String strCurVersion, Handler handler){
        mContext = context;
        mHandler = handler;

        // For example "HUD1&1.2.0&3.4" gives {"HUD1", "1.2.0", "3.4"}. With fewer than three
        // parts, the later comparisons throw ArrayIndexOutOfBoundsException, and a null string
        // throws NullPointerException here.
        mCurHudVersion = strCurVersion.split("&");
    }

    /**
     * Returns at once and sends the answer later as a handler message. The server values are
     * stored in the fields before that message is posted.
     */
    public void getHudOtaInfo(String strDownloadDir, String strPath, int nType){
        DownLoadThread mDownLoadThread = new DownLoadThread();
        // As a daemon, the thread does not keep the JVM alive while the request is still pending.
        mDownLoadThread.setDaemon(true);
        mDownLoadThread.setDownloadPath(strPath);
        mDownLoadThread.setType(nType);
        mDownLoadThread.start();
    }

    /**
     * Usable right after construction. The other getters return null (or 0 for the image size)
     * until a parse or the download thread has stored values.
     */
    public String getProductName() { return mCurHudVersion[0]; }
    public String getAppVersion() {
        return mAppVersion;
    }
    public String getSystemVersion() { return mSystemVersion; }
    public String getBleVersion() { return mBleVersion; }
    public String getUrl() { return mDownloadUrl; }
    public Long getImageSize() { return mImageSize; }
    public String getObdFwVersion() { return mObdFwVersion; }
    public String getObdDbVersion() { return mObdDBVersion; }

    /* returns 1 if newVersion is newer than targetVersion, otherwise -1 */
    public int compareVer (String targetVersion, String newVersion) {
        String[] targetVer = targetVersion.trim().split("[.]");
        String[] newVer = newVersion.trim().split("[.]");

        // The longer version's parts are walked and a missing part counts as 0, so "1.2" vs
        // "1.2.1" gives 1 and "1.2.0" vs "1.2" are equal. Equal versions give -1, so 0 is never
        // returned.
        for(int i=0; i < Math.max(targetVer.length, newVer.length); i++){
            // Each part must be a plain decimal integer. A part such as "2b", or the empty part
            // that "1..2" yields, makes Integer.parseInt throw NumberFormatException to the
            // caller.
            int target = i < targetVer.length ? Integer.parseInt(targetVer[i]) : 0;
            int ver = i < newVer.length ? Integer.parseInt(newVer[i]) : 0;
            if(target < ver) return 1;
            else if(target > ver) return -1;
            /* else next VER */
        }
        /* if same version */
        return -1;
    }

    /**
     * Expects {"manifest": {<model>: {...}}}, where the model entry holds android_version,
     * system_version, ble_version, url and size, plus an optional ota block. A missing key inside
     * throws JSONException and sends INVALID_DATA, but fields assigned before that point keep
     * their new values.
     */
    public void jsonHUDParse(byte[] jsonInByte) {
        String json = "";

        try {
            // Decoding by charset name declares UnsupportedEncodingException, an IOException,
            // which is why that catch exists. A missing manifest key throws JSONException from
            // getJSONObject.
            json = new String(jsonInByte, "UTF-8");
            JSONObject jsonObject = new JSONObject(json);

            if (jsonObject.getJSONObject("manifest").has(mCurHudVersion[0])) {
                mAppVersion = jsonObject.getJSONObject("manifest")
                        .getJSONObject(mCurHudVersion[0])
                        .getString("android_version");
                mSystemVersion = jsonObject.getJSONObject("manifest")
                        .getJSONObject(mCurHudVersion[0])
                        .getString("system_version");
                mBleVersion = jsonObject.getJSONObject("manifest")
                        .getJSONObject(mCurHudVersion[0])
                        .getString("ble_version");
                mDownloadUrl = jsonObject.getJSONObject("manifest")
                        .getJSONObject(mCurHudVersion[0])
                        .getString("url");
                mImageSize = jsonObject.getJSONObject("manifest")
                        .getJSONObject(mCurHudVersion[0])
                        .getLong("size");
                // When an ota block exists, it overrides the url and size read above. The entry
                // keyed by the current system version wins, so a device on "1.2.0" gets
                // ota."1.2.0", and any other version falls back to ota.default, which must then
                // exist.
                if (jsonObject.getJSONObject("manifest").getJSONObject(mCurHudVersion[0]).has("ota")) {
                    if (jsonObject.getJSONObject("manifest").getJSONObject(mCurHudVersion[0]).getJSONObject("ota").has(mCurHudVersion[1])) {
                        mDownloadUrl = jsonObject.getJSONObject("manifest")
                                .getJSONObject(mCurHudVersion[0])
                                .getJSONObject("ota")
                                .getJSONObject(mCurHudVersion[1])
                                .getString("url");
                        mImageSize = jsonObject.getJSONObject("manifest")
                                .getJSONObject(mCurHudVersion[0])
                                .getJSONObject("ota")
                                .getJSONObject(mCurHudVersion[1])
                                .getLong("size");
                    } else {
                        mDownloadUrl = jsonObject.getJSONObject("manifest")
                                .getJSONObject(mCurHudVersion[0])
                                .getJSONObject("ota")
                                .getJSONObject("default")
                                .getString("url");
                        mImageSize = jsonObject.getJSONObject("manifest")
                                .getJSONObject(mCurHudVersion[0])
                                .getJSONObject("ota")
                                .getJSONObject("default")
                                .getLong("size");
                    }
                }

                Log.i(TAG,      "-----------------------------------------");
                Log.i(TAG,      "model name : " + mCurHudVersion[0]);
                Log.i(TAG,      "android version : " + mAppVersion);
                Log.i(TAG,      "system version : " + mSystemVersion);
                Log.i(TAG,      "ble version : " + mBleVersion);
                Log.i(TAG,      "url : " + mDownloadUrl);
                Log.i(TAG,      "cur system version  : " + mCurHudVersion[1] + ", cur ble version : " + mCurHudVersion[2]);
                Log.i(TAG, "image size : " + mImageSize);
                Log.i(TAG,      "-----------------------------------------");

                // compareVer returns 1 only when the server's version is newer, so DISENABLE is
                // sent when neither version is newer. Example: device system "1.2.0" and server
                // "1.3" give 1, so ENABLE is sent even when the BLE versions match.
                if((compareVer(mCurHudVersion[1], mSystemVersion) <= 0)
                        && (compareVer(mCurHudVersion[2], mBleVersion) <= 0)){
                    mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_DISENABLE));

                }else {
                    mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_ENABLE));

                }
            } else {
                mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_INVALID_DATA));
            }
        } catch (IOException e) {
            e.printStackTrace();

            mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_INVALID_DATA));
        } catch (JSONException e) {
            e.printStackTrace();

            mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_INVALID_DATA));
        }
    }

    /**
     * Uses the same manifest lookup but reads obd_fw_version and obd_db_version and compares
     * nothing. ENABLE is sent whenever the model entry has all four keys, and the ota block is not
     * consulted.
     */
    public void jsonOBDIIParse(byte[] jsonInByte) {
        String json = "";

        try {
            json = new String(jsonInByte, "UTF-8");
            JSONObject jsonObject = new JSONObject(json);

            if (jsonObject.getJSONObject("manifest").has(mCurHudVersion[0])) {
                mObdFwVersion = jsonObject.getJSONObject("manifest")
                        .getJSONObject(mCurHudVersion[0])
                        .getString("obd_fw_version");
                mObdDBVersion = jsonObject.getJSONObject("manifest")
                        .getJSONObject(mCurHudVersion[0])
                        .getString("obd_db_version");
                mDownloadUrl = jsonObject.getJSONObject("manifest")
                        .getJSONObject(mCurHudVersion[0])
                        .getString("url");
                mImageSize = jsonObject.getJSONObject("manifest")
                        .getJSONObject(mCurHudVersion[0])
                        .getLong("size");

                Log.i(TAG,      "-----------------------------------------");
                Log.i(TAG,      "model name : " + mCurHudVersion[0]);
                Log.i(TAG,      "obd fw version : " + mObdFwVersion);
                Log.i(TAG,      "obd db version : " + mObdDBVersion);
                Log.i(TAG,      "url : " + mDownloadUrl);
                Log.i(TAG, "image size : " + mImageSize);
                Log.i(TAG,      "-----------------------------------------");

                mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_ENABLE));
            } else {
                mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_INVALID_DATA));
            }
        } catch (IOException e) {
            e.printStackTrace();

            mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_INVALID_DATA));
        } catch (JSONException e) {
            e.printStackTrace();

            mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_INVALID_DATA));
        }
    }

    /**
     * Runs the HTTPS lookup off the caller's thread. It writes the results into the outer object's
     * fields before posting a message.
     */
    class DownLoadThread extends Thread {
        private String mPath;
        private int mType;

        @Override
        public void run() {
            HttpsURLConnection conn;
            InputStreamReader isr = null;
            BufferedReader reader = null;
            StringBuilder builder = new StringBuilder();

            try {
                // A POST with no body, carrying the key header. Since nothing is written, the
                // getInputStream call below is what actually sends the request.
                URL url = new URL(mPath);
                conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.addRequestProperty("x-api-key", "YOUR_API_KEY");

                // For an HTTP error status, getInputStream throws an IOException, which lands in
                // the catch and yields INVALID_DATA.
                isr = new InputStreamReader(conn.getInputStream(), "UTF-8");
                reader = new BufferedReader(isr);

                String line = "";
                // readLine drops the line breaks, so the lines are joined directly. This does not
                // change the meaning of JSON.
                while((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                DLog.i("response : " + builder.toString());

                Gson gson = new Gson();
                // For an empty body Gson returns null, and the next line then throws
                // NullPointerException, which the RuntimeException catch turns into INVALID_DATA.
                // Malformed JSON raises JsonSyntaxException, which is also a RuntimeException.
                ResponseHudClass responseHudClass = gson.fromJson(builder.toString(), ResponseHudClass.class);

                // Only these four fields are refreshed here. mAppVersion and the OBD versions keep
                // whatever an earlier parse stored.
                mSystemVersion = responseHudClass.getSystemVersion();
                mBleVersion = responseHudClass.getBleVersion();
                mDownloadUrl = responseHudClass.getUrl();
                mImageSize = responseHudClass.getSize();

                isr.close();
                reader.close();

            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                // The finally block still runs after this. Versions from an earlier lookup are
                // cleared, so no second ENABLE or DISENABLE message follows this one.
                mSystemVersion = null;
                mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_INVALID_DATA));
            } finally {
                // versions are unset when the request or its parse failed
                if (mSystemVersion != null && mBleVersion != null) {
                    if((compareVer(mCurHudVersion[1], mSystemVersion) <= 0)
                            && (compareVer(mCurHudVersion[2], mBleVersion) <= 0)){
                        mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_DISENABLE));

                    }else {
                        mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_ENABLE));

                    }
                }
            }
        }

        public void setDownloadPath(String strPath){
            mPath = strPath;
        }

        public void setType(int nType){
            mType = nType;
        }
    }
}
