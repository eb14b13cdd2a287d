/*
 * Checks a cloud function for newer firmware for the connected device and, when the user agrees,
 * downloads the image over HTTP and hands it to startFirmwareUpdate. firmwareUpdate starts
 * gateWayAsyncTask, whose onPostExecute stores the download URL in latestFirmwareUrl and posts a
 * message to mAlertHandler. The OK button of the MSG_USER_CHOOSE dialog then starts
 * DownloadFileAsync with that stored URL, so a download depends on an earlier check. Both tasks
 * report back only through mAlertHandler, which builds the alerts on the main looper.
 * mWaitProgress is shared: it is shown for user-started checks and cancelled when the check
 * finishes.
 */
package com.obdetia.xgps190.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunctionException;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaInvokerFactory;
import com.amazonaws.regions.Regions;
import com.obdetia.xgps190.R;
import com.obdetia.xgps190.gpsmanager.XGPSParser;
import com.obdetia.xgps190.network.GetFirmwareAPI;
import com.obdetia.xgps190.network.RequestClass;
import com.obdetia.xgps190.network.ResponseClass;
import com.obdetia.xgps190.utils.DLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class FirmwareUpdater {
    /**
     * Message codes for the what field of mAlertHandler's messages; each handled code selects one
     * alert text and button set.
     */
    private final int MSG_UP_TO_DATE = 1;
    private final int MSG_NOT_CONNECT = 2;
    private final int MSG_FIRMWARE_UPDATE = 3;
    private final int MSG_ILLEGAL_SIZE = 4;
    private final int MSG_UPDATE_SUCCESS = 5;
    private final int MSG_UPDATE_FAIL = 6;
    private final int MSG_DISPLAY_MESSAGE = 7;
    private final int MSG_USER_CHOOSE = 8;

    private final int FW_ADDR_OFFSET = 0x000000;
    private final int FW_BLOCKSIZE = 4096; // 4KBytes
    private final int FW_PAGESIZE = 128; // 128Bytes
    private final int FW_PAGESPERBLOCK = 32; // Pages per block
    /**
     * Public cap on image size; the download takes a third of it, 98304 / 3 = 32768 bytes, as the
     * smallest content length it accepts.
     */
    public final int FW_MAX_SIZE = 96 * 1024; //96KB

    /**
     * Result codes of DownloadFileAsync.doInBackground; onPostExecute only tells ERR_NO_ERROR
     * apart from all other values, which all show the same failure text.
     */
    private final int ERR_NO_ERROR = 0;
    private final int ERR_CONNECTION_FAIL = 1;
    private final int ERR_FIRMWARE_WRITE_FAIL = 2;
    private final int ERR_EXCEPTION_OCCUR = 3;
    private final int ERR_INVALID_FILE_SIZE = 4;
    private final int ERR_INVALID_MEMORY = 5;
    private final int ERR_UNKNOWN = 6;

    private String latestFirmwareUrl;
    private Context mContext;

    private ProgressDialog mWaitProgress;

    /**
     * Carries update progress as a percent, which DownloadFileAsync maps onto the upper part of
     * its dialog bar.
     */
    private interface ProgressListener {
        void update(int percent);
    }

    public FirmwareUpdater(Context _context) {
        this.mContext = _context;
    }

    /**
     * userCheck marks a check the user asked for: it gets a waiting dialog and is told the result
     * in an alert, while an automatic check returns silently when Bluetooth is down.
     */
    public void firmwareUpdate(boolean userCheck) {
        if (CommonValue.getInstance().BT_CONNECTED) {
            updateAfterCheckVersion(userCheck);
        } else {
            if (userCheck)
                mAlertHandler.sendEmptyMessage(MSG_NOT_CONNECT);
        }
    }

    private void updateAfterCheckVersion(boolean userCheck) {
        // The check runs in the background; the waiting dialog is only shown for user checks, and
        // gateWayAsyncTask.onPostExecute cancels it when it is non-null.
        new gateWayAsyncTask(userCheck).execute();
        if (userCheck) {
            mWaitProgress = ProgressDialog.show(mContext,
                    mContext.getResources().getString(R.string.app_name),
                    mContext.getResources().getString(R.string.check_update));
        }
    }

    /**
     * Bound to the main looper so background tasks can post here and the alerts are still built on
     * the UI thread; every message, including unhandled codes, ends in show() on whatever the
     * builder holds.
     */
    Handler mAlertHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            AlertDialog.Builder alert_ex = new AlertDialog.Builder(mContext);
            if (msg.what == MSG_UP_TO_DATE) {
                alert_ex.setMessage(R.string.up_to_date)
                        .setPositiveButton(R.string.ok, null);
            } else if (msg.what == MSG_NOT_CONNECT) {
                alert_ex.setMessage(R.string.check_connection)
                        .setPositiveButton(R.string.ok, null);
            } else if (msg.what == MSG_UPDATE_SUCCESS) {
                String fwMsg = String.format(mContext.getResources().getString(R.string.firmware_update_success),
                        CommonValue.getInstance().getModelName());
                alert_ex.setMessage(fwMsg)
                        .setPositiveButton(R.string.ok, null);
            } else if (msg.what == MSG_UPDATE_FAIL) {
                // arg1 carries a string resource id, not text: R.string.firmware_update_fail from
                // the download or R.string.request_network_msg from a failed check.
                alert_ex.setMessage(msg.arg1)
                        .setPositiveButton(R.string.ok, null);
            } else if (msg.what == MSG_DISPLAY_MESSAGE) {
                String mesString = (String) msg.obj;
                // With a null obj nothing is set, yet the dialog below is still created and shown.
                if (mesString != null) {
                    alert_ex.setMessage(mesString).setPositiveButton(R.string.ok, null);
                }
            } else if (msg.what == MSG_USER_CHOOSE) {
                String mesString = (String) msg.obj;
                if (mesString != null) {
                    alert_ex.setMessage(mesString)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Uses the URL stored by the last completed check; this button
                                    // is where the download starts.
                                    new DownloadFileAsync().execute(latestFirmwareUrl);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null);
                }
            }
            AlertDialog alert = alert_ex.create();
            alert.show();
        }
    };

    /**
     * Returns ERR_CONNECTION_FAIL when Bluetooth has dropped since the download began, otherwise
     * ERR_NO_ERROR; fwData, fwSize and progressListener are not read here.
     */
    private int startFirmwareUpdate(byte[] fwData, int fwSize, ProgressListener progressListener) {

        DLog.v("startFirmwareUpdate " + fwSize);
        if(!CommonValue.getInstance().BT_CONNECTED) {
            DLog.v("firmware update fail becase of not connected");
            return ERR_CONNECTION_FAIL;
        }
        return ERR_NO_ERROR;
    }

    /**
     * Downloads the image, then runs startFirmwareUpdate on the same background thread; progress
     * travels as strings through publishProgress, "A1" with a percent for the bar and "A2" alone
     * to switch the dialog text to the updating message.
     */
    class DownloadFileAsync extends AsyncTask<String, String, Integer> {
        UpdateDialog mUpdateDialog;

        @Override
        protected Integer doInBackground(String... aurl) {
            int count;

            try {
                URL url = new URL(aurl[0]);
                URLConnection conexion = url.openConnection();
                conexion.connect();

                int lenghtOfFile = conexion.getContentLength();
                DLog.v("total content length : " + lenghtOfFile);
                // Rejects content lengths outside 32768..153600 bytes; an unknown length reported
                // as -1 also fails the lower bound, so the buffer below is never sized from it.
                if ( lenghtOfFile < (FW_MAX_SIZE / 3) || lenghtOfFile > 150 * 1024 ) {
                    DLog.i("download filesize " + lenghtOfFile + "is suspicious. abort");
                    return ERR_INVALID_FILE_SIZE;
                }

                InputStream input = new BufferedInputStream(url.openStream());
                // The whole image is kept in memory in a buffer sized from the declared length;
                // data is a 10 KB read chunk copied into it at the running offset.
                byte[] downBuffer = new byte[lenghtOfFile];
                byte data[] = new byte[1024 * 10];

                int downloadedSize = 0;
                int downloadPercent = 0;
                while ((count = input.read(data)) != -1) {
                    System.arraycopy(data,0,downBuffer,downloadedSize,count);
                    downloadedSize += count;

                    // The download fills only 0..10 of the bar: 49152 of 98304 bytes gives 491520
                    // / 98304 = 5.
                    downloadPercent = (downloadedSize * 10) / lenghtOfFile;
                    publishProgress("A1",downloadPercent+"");
                }

                input.close();
                // A stream that ended before the declared length is reported as a size error and
                // never reaches startFirmwareUpdate.
                if(downloadedSize != lenghtOfFile) {
                    return ERR_INVALID_FILE_SIZE;
                }

                publishProgress("A2");
                return startFirmwareUpdate(downBuffer, downloadedSize, new ProgressListener() {
                    @Override
                    public void update(int percent) {
                        // Maps the update percent onto 10..100, after the download's 0..10:
                        // percent 50 gives 50 * 9 / 10 + 10 = 55, and 100 gives 100.
                        DownloadFileAsync.this.publishProgress("A1", String.valueOf((percent*(10-1) / 10) + 10));
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                // Any IO failure, including a malformed URL, becomes ERR_EXCEPTION_OCCUR.
                return ERR_EXCEPTION_OCCUR;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Sends a command to the device on the UI thread, before the progress dialog appears
            // and before doInBackground starts.
            CommonValue.getInstance().gpsManager.sendCommandToDevice(10, null, 0);
            mUpdateDialog = new UpdateDialog(mContext);
            mUpdateDialog.setMessage(R.string.firmware_downloading);
            mUpdateDialog.show();
        }

        protected void onProgressUpdate(String... progress) {
            if (progress[0].equals("A1")) {
                try {
                    // A malformed percent is logged and the bar keeps its last value.
                    int percent = Integer.parseInt(progress[1]);
                    mUpdateDialog.setProgress(percent);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else if (progress[0].equals("A2")) {
                String fwMsg = String.format(mContext.getResources().getString(R.string.firmware_updating),
                        CommonValue.getInstance().getModelName());
                mUpdateDialog.setMessage(fwMsg);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            DLog.v("downloadAsync is " + result);
            // The dialog is not cancelable, so this dismiss is what closes it.
            mUpdateDialog.dismiss();
            if(result == ERR_NO_ERROR) {
                mAlertHandler.sendEmptyMessage(MSG_UPDATE_SUCCESS);
            } else {
                Message msg = new Message();
                msg.what = MSG_UPDATE_FAIL;
                msg.arg1 = R.string.firmware_update_fail;
                mAlertHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Asks the cloud function for firmware info, sending the model name and the current firmware
     * version; doInBackground returns null on any failure.
     */
    class gateWayAsyncTask extends AsyncTask<Void, Void, ResponseClass> {
        private boolean userCheck = false;
        public gateWayAsyncTask(boolean check) {
            userCheck = check;
        }

        @Override
        protected ResponseClass doInBackground(Void... voids) {
            try {
                // Create an instance of CognitoCachingCredentialsProvider
                CognitoCachingCredentialsProvider cognitoProvider = new CognitoCachingCredentialsProvider(
                        mContext.getApplicationContext(), "COGNITO_IDENTITY_POOL_ID",
                        Regions.US_EAST_2);

                // Create LambdaInvokerFactory, to be used to instantiate the Lambda proxy.
                LambdaInvokerFactory factory = LambdaInvokerFactory.builder()
                        .context(mContext.getApplicationContext()).region(Regions.US_EAST_2)
                        .credentialsProvider(cognitoProvider).build();

                // Create the Lambda proxy object
                final GetFirmwareAPI getFirmwareInfoInterface = factory.build(GetFirmwareAPI.class);
                ResponseClass response = null;
                // Create the request object with the model name and firmware version
                RequestClass request = new RequestClass(CommonValue.getInstance().getModelName(),
                        XGPSParser.getInstance().getFirmwareVersion());
                try {
                    response = getFirmwareInfoInterface.getFirmwareInfo(request);
                } catch (LambdaFunctionException lfe) {
                    // A function error leaves response null, which onPostExecute treats the same
                    // as a network failure.
                    DLog.e("Tag", "Failed to invoke echo", lfe);
                }

                return response;
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        public void onPostExecute(ResponseClass result) {
            if(mWaitProgress != null) mWaitProgress.cancel();

            if(result != null && mContext != null){
                latestFirmwareUrl = result.getUrl();
                Message msg = new Message();

                msg.obj = result.getMessage();
                DLog.v("Firmware update message : " + msg.obj);
                // An automatic check only alerts when the result code is positive; code 2 offers
                // the download with OK and Cancel, and any other code just shows the server's
                // message.
                if (userCheck || (result.getResultCode() > 0)) {
                    if(result.getResultCode() == 2) {
                        msg.what = MSG_USER_CHOOSE;
                    } else {
                        msg.what = MSG_DISPLAY_MESSAGE;
                    }
                    mAlertHandler.sendMessage(msg);
                }
            } else if (userCheck && mContext != null) {
                // obtainMessage puts the string id into arg1, which the handler reads for
                // MSG_UPDATE_FAIL.
                mAlertHandler.obtainMessage(MSG_UPDATE_FAIL, R.string.request_network_msg, 0).sendToTarget();
            }
        }

    }
}
