/*
 * Pushes a firmware image file to a device over a plain TCP socket on a background thread and
 * reports each stage to a Handler as message codes. startSoftwareUpgrade records the file path,
 * expected size and device IP, then starts an UploadThread. The thread connects, streams the file
 * in chunks with percentage progress, and reports success only if the byte count matches the
 * expected size. stopSoftwareUpgrade clears the thread's running flag, so the copy loop ends after
 * the chunk in progress.
 */
package com.obdetia.xgps190.cydevia.utils;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class SoftwareUpgradeWiFiDirect {
    protected static final String TAG = "hud SoftwareUpgradeWiFiDirect";
    Context mContext;
    WifiP2pManager mWifiP2pManager;

    /**
     * Message what codes. PROGRESS carries the percentage as an Integer in obj, and the three
     * connect failure codes separate a timeout, a refused connection and other errors.
     */
    public final int SOFT_UPDATE_WIFI_CONNECT = 0;
    public final int SOFT_UPDATE_WIFI_FAIL = 1;
    public final int SOFT_UPDATE_UPLOAD_SUCCESS = 2;
    public final int SOFT_UPDATE_SOCKET_CONNECT_FAIL = 3;
    public final int SOFT_UPDATE_PROGRESS = 4;
    public final int SOFT_BLE_UPDATE_PROGRESS = 5;
    public final int SOFT_UPDATE_RETRY = 6;
    public final int SOFT_UPDATE_SOCKET_CONNECT_FAIL_TIMEOUT = 7;
    public final int SOFT_UPDATE_SOCKET_CONNECT_EXCEPTION = 8;

    private Handler mHandler;
    private UploadThread mUploadThread = null;
    private String mImagePath;
    /**
     * Static, so every instance shares it and each start overwrites it.
     */
    private static String mSourceDeviceIP;
    private long mImageSize;


    public SoftwareUpgradeWiFiDirect(Context context, Handler handler){
        mContext = context;
        mHandler = handler;
    }

    public void startSoftwareUpgrade(String strPath, long lSize, String strDeviceIP){
        mImagePath = strPath;
        mImageSize = lSize;
        mSourceDeviceIP = strDeviceIP;

        // Creates a new thread per call, and only the latest is kept in mUploadThread for
        // stopSoftwareUpgrade.
        mUploadThread = new UploadThread(mImagePath, mSourceDeviceIP, mImageSize);
        mUploadThread.start();
    }

    /**
     * Only asks the thread to stop. The socket and streams are closed by the thread itself in its
     * finally block, not here.
     */
    public void stopSoftwareUpgrade(){
        if(mUploadThread != null) {
            mUploadThread.stopUploadThread();
            mUploadThread = null;
        }
    }

    private class UploadThread extends Thread{
        private final int serverPort = 7980;
        private String mServerIp;
        private String mFilePath;
        private long mTotalFileSize;
        private long mWriteFileSize = 0;

        private DataInputStream mDataInputStream = null;
        private DataOutputStream mDataOutputStream = null;

        /**
         * Marked volatile so the copy loop sees a stopUploadThread call made from another thread
         * without locking.
         */
        private volatile boolean mIsRunning = false;

        private Socket mSock;

        public UploadThread(String strPath, String strIp, long lSize){
            mFilePath = strPath;
            mServerIp = strIp;
            mTotalFileSize = lSize;
            mIsRunning = true;
        }

        public void stopUploadThread(){
            mIsRunning = false;
        }

        @Override
        public void run() {
            mSock = new Socket();
            InetSocketAddress inetsocketaddress = new InetSocketAddress(mServerIp, serverPort);

            try {
                // The read timeout is set before connecting, and connect gets its own 3000 ms
                // limit. A timeout on connect ends up in the SocketTimeoutException catch.
                mSock.setSoTimeout(3000);   // 3 sec timeout
                mSock.connect(inetsocketaddress, 3000);
            } catch(SocketTimeoutException e) {
                mHandler.sendEmptyMessage(SOFT_UPDATE_SOCKET_CONNECT_FAIL_TIMEOUT);
                return;
            } catch(ConnectException e) {
                mHandler.sendEmptyMessage(SOFT_UPDATE_SOCKET_CONNECT_EXCEPTION);
                return;
            } catch(UnknownHostException e) {
                mHandler.sendEmptyMessage(SOFT_UPDATE_SOCKET_CONNECT_FAIL);
                e.printStackTrace();
                return;
            } catch(IOException e) {
                mHandler.sendEmptyMessage(SOFT_UPDATE_SOCKET_CONNECT_FAIL);
                e.printStackTrace();
                return;
            }

            mHandler.sendEmptyMessage(SOFT_UPDATE_WIFI_CONNECT);

            int nReadCnt = 0;
            int nPercent = 0;

            int nBufferSize = 1024 * 10;        // 10 kb
            byte[] tmpBuf = new byte[nBufferSize];

            try {
                mDataInputStream = new DataInputStream(new FileInputStream(new File(mFilePath)));
                mDataOutputStream = new DataOutputStream(mSock.getOutputStream());

                // Ends at end of file (read returns -1) or when stopped. Zero-byte reads are
                // skipped without counting.
                while (mIsRunning && (nReadCnt = mDataInputStream.read(tmpBuf)) >= 0) {
                    if (nReadCnt > 0) {
                        mWriteFileSize += nReadCnt;

                        mDataOutputStream.write(tmpBuf, 0, nReadCnt);

                        // Long arithmetic before the cast keeps large images from overflowing;
                        // e.g. 10240 of 1000000 bytes gives 1024000 / 1000000 = 1. A message goes
                        // out only when the whole percent changes, so small chunks do not flood
                        // the handler. An expected size of 0 throws ArithmeticException, which is
                        // handled below as SOCKET_CONNECT_FAIL.
                        int nCurPercent = (int) ((mWriteFileSize * 100) / mTotalFileSize);
                        if (nPercent != nCurPercent) {
                            nPercent = nCurPercent;

                            Message message = mHandler.obtainMessage(SOFT_UPDATE_PROGRESS, nPercent);
                            mHandler.sendMessage(message);
                        }
                    }
                }
                mDataOutputStream.flush();

            } catch (Exception e) {
                mHandler.sendEmptyMessage(SOFT_UPDATE_SOCKET_CONNECT_FAIL);
                e.printStackTrace();

            } finally {
                try {
                    // Success is judged by bytes written equalling the size given at start, not by
                    // reaching end of file. A stopped upload or a file of another length sends no
                    // success message.
                    if (mTotalFileSize == mWriteFileSize) {
                        mHandler.sendEmptyMessage(SOFT_UPDATE_UPLOAD_SUCCESS);
                    }

                    if (mDataInputStream != null) {
                        mDataInputStream.close();
                        mDataInputStream = null;
                    }

                    if (mDataOutputStream != null) {
                        mDataOutputStream.close();
                        mDataOutputStream = null;
                    }

                    mSock.close();

                } catch(IOException e) {
                    mHandler.sendEmptyMessage(SOFT_UPDATE_SOCKET_CONNECT_FAIL);
                    e.printStackTrace();
                }
            }
            // Thread.run does nothing here, since the thread was built without a Runnable.
            super.run();
        }
    }
}
