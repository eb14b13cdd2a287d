/*
 * Mirrors the device screen to a network stream. Bound clients send Messenger messages handled by
 * controlHandler: a connect request starts a native broadcast and gets a MediaProjection from the
 * supplied result code and data. The projection renders into a 720x360 virtual display backed by
 * an ImageReader. Each frame is copied into a bitmap, cropped of its blank margins, scaled to a
 * portrait or landscape target, JPEG-compressed and handed to native code. Wi-Fi and hotspot
 * callbacks, plus a self-rescheduling message, keep the native side supplied with the device's
 * IPv4 address. startMirroring, stopMirroring and handleImage share one monitor, and frame
 * callbacks run on controlHandler's looper.
 */
package com.cydevia.cast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obdetia.xgps190.cydevia.utils.WiFiApManager;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.Enumeration;

/**
 * Implements the Wi-Fi callback so the address given to native code follows network changes while
 * the service lives.
 */
public class CydeviaCastService extends Service implements
        WiFiApManager.OnWifiStateChanged {
    /**
     * Values of Message.what that controlHandler accepts from bound clients; any other value is
     * left unhandled.
     */
    public static final int REQUEST_CONNECT_CAST = 1;
    public static final int REQUEST_DISCONNECT_CAST = 2;
    public static final int REQUEST_PORTRAIT_SCALE_SETTING = 3;

    /**
     * Bundle keys read from Message.getData() for a connect request; clients must use these exact
     * strings.
     */
    public static final String EXTRA_RESULT_CODE = "resultCode";
    public static final String EXTRA_RESULT_DATA = "resultData";
    public static final String EXTRA_NOTIFICATION_HANDLING_INTENT = "notificationHandlingIntent";
    public static final String EXTRA_NOTIFICATION_CONTENTS_TITLE = "notificationContentsTitle";
    public static final String EXTRA_NOTIFICATION_ICON = "notificationIcon";
    public static final String EXTRA_STREAMING_TYPE = "streaing_type";
    public static final String EXTRA_STREAMING_FPS = "streaing_fps";
    public static final String EXTRA_PORTRAIT_SCALE = "portraitScale";

    /**
     * Transport selectors passed unchanged as the type argument of startBroadcast.
     */
    public static final int KIVICCAST_OVER_HTTP = 0;
    public static final int KIVICCAST_OVER_TCP = 1;
    public static final int KIVICCAST_OVER_UDP = 2;

    static {
        // Loaded when the class initializes, so the native methods below, including setTag called
        // from the constructor, resolve before any instance exists.
        System.loadLibrary("CydeviaCastNative");
    }

    /**
     * Output frame sizes in pixels; the portrait width actually used is portraitWidth, which grows
     * from 136 toward 480 with the portrait scale.
     */
    static final int DESIRED_PORTRAIT_WIDTH = 136;
    static final int DESIRED_PORTRAIT_HEIGHT = 240;
    static final int DESIRED_LANDSCAPE_WIDTH = 480;
    static final int DESIRED_LANDSCAPE_HEIGHT = 240;
    /**
     * Size of both the virtual display and the ImageReader, whatever the device's orientation.
     */
    static final int CAPTURE_SCREEN_WIDTH = 720;
    static final int CAPTURE_SCREEN_HEIGHT = 360;
    /**
     * Passed to startBroadcast; the field it seeds is named in seconds.
     */
    static final int DEFAULT_SOCKET_TIMEOUT = 30;
    /**
     * JPEG quality given to Bitmap.compress, on its 0 to 100 scale.
     */
    static final int DEFAULT_JPEG_COMPRESSION_LEVEL = 80;
    static final int DEFAULT_FPS = 10;
    static final int DEFAULT_KIVICCAST_STREAM_TYPE = CydeviaCastService.KIVICCAST_OVER_TCP;

    /**
     * Internal message id for the address retry; it is private and distinct from the public
     * request codes.
     */
    private static final int REQUEST_IP_UPDATE = -567589314;
    static final long IP_UPDATE_INTERVAL = 500; // milli-sec
    static final String NOTIFICATION_CHANNEL_ID = "cydeviaCast";
    static final String NOTIFICATION_CHANNEL_NAME = "cydeviaCast service";
    static final int NOTIFICATION_ID = 100200200;

    private int streamType = CydeviaCastService.DEFAULT_KIVICCAST_STREAM_TYPE;
    private int fps = CydeviaCastService.DEFAULT_FPS;
    private int timeoutInSecond = CydeviaCastService.DEFAULT_SOCKET_TIMEOUT;
    private int jpegCompressLevel = CydeviaCastService.DEFAULT_JPEG_COMPRESSION_LEVEL;
    /**
     * Reused for every frame; onImageAvailable resets it first so it holds only the current JPEG.
     */
    private ByteArrayOutputStream jpegOutputStream = new ByteArrayOutputStream();
    /**
     * Row-stride-wide bitmap kept across frames for padded buffers; recycled and cleared in
     * stopMirroring, then recreated on the next padded frame.
     */
    private Bitmap reusableBitmap = null;

    /**
     * Built with the Handler(Callback) constructor, so it runs on the looper of the thread that
     * constructs the service. Returning true marks a message as handled; an unknown what returns
     * false.
     */
    private Handler controlHandler = new Handler(
            new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    boolean ret = false;

                    switch (msg.what) {
                        case REQUEST_CONNECT_CAST:
                            ret = true;
                            Bundle extras = msg.getData();
                            // Result code and data are both required to create the projection, and
                            // the notification intent is also required because startMirroring
                            // calls addFlags on it. A missing key only logs and breaks out, and
                            // the message still counts as handled.
                            if (extras.containsKey(EXTRA_RESULT_CODE) &&
                                    extras.containsKey(EXTRA_RESULT_DATA)) {
                                if (!extras.containsKey(EXTRA_NOTIFICATION_HANDLING_INTENT)) {
                                    Log.w(TAG, "Notification handling intent should not be null.");
                                    break;
                                }
                                intentResultCode = extras.getInt(EXTRA_RESULT_CODE);
                                intentResultData = extras.getParcelable(EXTRA_RESULT_DATA);
                                notificationHandlingIntent = extras.getParcelable(EXTRA_NOTIFICATION_HANDLING_INTENT);
                                // The title falls back to a fixed default when absent.
                                notificationContentTitle = extras.getString(EXTRA_NOTIFICATION_CONTENTS_TITLE, "CydeviaCast is running");
                                notificationIcon = extras.getInt(EXTRA_NOTIFICATION_ICON);
                                // The scale is read as a percentage of the gap between portrait
                                // and landscape widths. Example: 50 gives 136 + floor(344 * 50 /
                                // 100) = 136 + 172 = 308, and 100 gives 480. Zero, a negative
                                // value or a missing key keeps 136.
                                portraitScale = extras.getFloat(EXTRA_PORTRAIT_SCALE, 0);
                                if (portraitScale > 0.f) {
                                    portraitWidth = DESIRED_PORTRAIT_WIDTH + (int) Math.floor((DESIRED_LANDSCAPE_WIDTH - DESIRED_PORTRAIT_WIDTH) * portraitScale / 100);
                                } else {
                                    portraitWidth = DESIRED_PORTRAIT_WIDTH;
                                }

                                // Type and fps are reread on every connect, so an omitted key
                                // resets them to the defaults rather than keeping the earlier
                                // value.
                                streamType = extras.getInt(EXTRA_STREAMING_TYPE, CydeviaCastService.DEFAULT_KIVICCAST_STREAM_TYPE);
                                fps = extras.getInt(EXTRA_STREAMING_FPS, CydeviaCastService.DEFAULT_FPS);
                                // Tearing down first lets a repeated connect replace the old
                                // projection, reader and broadcast. The result of startMirroring
                                // becomes the running flag that gates frame delivery and
                                // stopBroadcast.
                                stopMirroring();
                                isCastServerRunning = startMirroring();
                            } else {
                                Log.w(TAG, "Intent result code and data should not be null.");
                                break;
                            }
                            break;
                        case REQUEST_DISCONNECT_CAST:
                            ret = true;
                            stopMirroring();
                            break;
                        // Polls every IP_UPDATE_INTERVAL ms while Wi-Fi is connected or the
                        // hotspot is on, stopping once an address is found and pushed. If neither
                        // network is up, it stops without rescheduling.
                        case REQUEST_IP_UPDATE:
                            ret = true;
                            if (wifiManagerWrapper.isWifiConnected() ||
                                    wifiManagerWrapper.isWifiApEnabled()) {
                                String myIpAddress = getMyIpAddress();
                                if (!TextUtils.isEmpty(myIpAddress)) {
                                    setIpAddress(myIpAddress);
                                } else {
                                    controlHandler.sendEmptyMessageDelayed(REQUEST_IP_UPDATE, IP_UPDATE_INTERVAL);
                                }
                            }
                            break;
                        // Changes only the target width of later portrait frames; the cached crop
                        // edges and the running projection are left untouched.
                        case REQUEST_PORTRAIT_SCALE_SETTING:
                            ret = true;
                            Bundle portraitArgs = msg.getData();
                            portraitScale = portraitArgs.getFloat(EXTRA_PORTRAIT_SCALE, 0);
                            if (portraitScale > 0.f) {
                                portraitWidth = DESIRED_PORTRAIT_WIDTH + (int) Math.floor((DESIRED_LANDSCAPE_WIDTH - DESIRED_PORTRAIT_WIDTH) * portraitScale / 100);
                            } else {
                                portraitWidth = DESIRED_PORTRAIT_WIDTH;
                            }
                            break;
                    }
                    return ret;
                }
            }
    );

    /**
     * Its binder is what onBind returns, so a bound client talks to the service only through
     * Messages delivered to controlHandler.
     */
    private Messenger messenger = new Messenger(controlHandler);
    private WiFiApManager wifiManagerWrapper = null;

    /**
     * Edge coordinates use -1 for not found yet. Once found they are cached for the life of the
     * service object, since stopMirroring does not reset them.
     */
    private float portraitScale = 0.f;
    private int portraitWidth = DESIRED_PORTRAIT_WIDTH;
    private int portraitEdgeX = -1;
    private int portraitEdgeY = -1;
    private int landscapeEdgeX = -1;
    private int landscapeEdgeY = -1;

    /**
     * Set up by startMirroring and cleared back to null by stopMirroring.
     */
    protected MediaProjectionManager mediaProjectionManager = null;
    protected MediaProjection mediaProjection = null;
    protected VirtualDisplay virtualDisplay = null;
    protected ImageReader imageReader = null;
    protected boolean isCastServerRunning = false;
    /**
     * Copied from the connect request and consumed by getMediaProjection.
     */
    protected int intentResultCode = 0;
    protected Intent intentResultData = null;
    protected Intent notificationHandlingIntent = null;
    protected String notificationContentTitle = null;
    protected int notificationIcon = -1;
    /**
     * Field initializers run before the constructor body, so setTag receives this value;
     * getSimpleName also reflects any subclass.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Hands the log tag to native code as soon as the instance exists, before onCreate.
     */
    public CydeviaCastService() {
        setTag(TAG);
    }

    private native void setTag(String tag);

    /**
     * Receives each frame's whole JPEG with its length.
     */
    protected native void enqueueJpegData(byte[] jpegData, int size);

    /**
     * Its false return aborts startMirroring before any capture is set up.
     */
    protected native boolean startBroadcast(int type, int fps, int timeoutInSecond);

    protected native void setIpAddress(String ipAddress);

    protected native void stopBroadcast();

    @Override
    public void onCreate() {
        super.onCreate();
        // Only the manager is fetched here; the projection itself is created per connect in
        // startMirroring.
        mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        wifiManagerWrapper = new WiFiApManager(this);
        wifiManagerWrapper.setOnWifiStateChanged(this);
    }

    @Override
    public void onDestroy() {
        // The Wi-Fi wrapper is released before mirroring stops, so no network callback can
        // reschedule an address poll after stopMirroring clears them.
        super.onDestroy();
        wifiManagerWrapper.releaseResource();
        stopMirroring();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start intent is ignored and the system may recreate the service after killing it;
        // mirroring only begins through a bound connect message.
        return Service.START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Cancels any pending poll, then tries once immediately. A found address goes straight to
     * native code; an empty result starts polling only when now connected, so a disconnect leaves
     * nothing scheduled.
     */
    @Override
    public void onWifiConnectionChanged(boolean connected) {
        controlHandler.removeMessages(REQUEST_IP_UPDATE);
        String myIpAddress = getMyIpAddress();
        if (TextUtils.isEmpty(myIpAddress)) {
            if (connected) {
                controlHandler.sendEmptyMessageDelayed(REQUEST_IP_UPDATE, IP_UPDATE_INTERVAL);
            }
        } else {
            setIpAddress(myIpAddress);
        }
    }

    /**
     * Same logic as the Wi-Fi callback, keyed on the hotspot being available.
     */
    @Override
    public void onHotspotStateChanged(boolean available) {
        controlHandler.removeMessages(REQUEST_IP_UPDATE);
        String myIpAddress = getMyIpAddress();
        if (TextUtils.isEmpty(myIpAddress)) {
            if (available) {
                controlHandler.sendEmptyMessageDelayed(REQUEST_IP_UPDATE, IP_UPDATE_INTERVAL);
            }
        } else {
            setIpAddress(myIpAddress);
        }
    }

    /**
     * Returns the IPv4 address of an interface that has a broadcast address. Until one is found,
     * every non-loopback interface is examined; afterwards only the tethering interface can
     * replace it. The tether address therefore wins if it has one, else the first interface in
     * enumeration order that qualifies, and within an interface the last qualifying address. A
     * null tether name never matches. Any exception ends the scan and returns what was found so
     * far, possibly null.
     */
    protected String getMyIpAddress() {
        String myIpAddress = null;
        final String tetherInterfaceName = wifiManagerWrapper.getTetheringInterfaceName();

        try {
            Enumeration<NetworkInterface> networkInterfaceEnumeration =
                    NetworkInterface.
                            getNetworkInterfaces();
            while (networkInterfaceEnumeration.hasMoreElements()) {
                NetworkInterface networkInterface =
                        networkInterfaceEnumeration.nextElement();

                if ((networkInterface.getName().equals(tetherInterfaceName) || TextUtils.isEmpty(myIpAddress))
                        && !networkInterface.isLoopback()) {
                    for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                        if (null != interfaceAddress.getBroadcast()) {
                            InetAddress inetAddress = interfaceAddress.getAddress();
                            if (inetAddress instanceof Inet4Address) {
                                myIpAddress = inetAddress.getHostAddress();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        Log.i(TAG, "hud myIPAddress : " + myIpAddress);
        return myIpAddress;
    }

    /**
     * The broadcast starts first so a failure leaves nothing else running. Once it is up, every
     * later failure must call stopBroadcast before returning false. On success the service is in
     * the foreground with capture wired to handleImage.
     */
    protected synchronized boolean startMirroring() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Notification notification;

        if (!startBroadcast(streamType, fps, timeoutInSecond)) {
            Log.i(TAG, "Cannot start broadcast");
            return false;
        }

        String myIpAddress = null;
        if (wifiManagerWrapper.isWifiConnected() || wifiManagerWrapper.isWifiApEnabled()) {
            myIpAddress = getMyIpAddress();
        }

        // Clears any pending poll so this call leaves at most one scheduled.
        controlHandler.removeMessages(REQUEST_IP_UPDATE);
        if (TextUtils.isEmpty(myIpAddress)) {
            controlHandler.sendEmptyMessageDelayed(REQUEST_IP_UPDATE, IP_UPDATE_INTERVAL);
        } else {
            setIpAddress(myIpAddress);
        }
        try {
            // Any exception from creating the projection is logged, and the broadcast already
            // started is stopped.
            mediaProjection = mediaProjectionManager.getMediaProjection(intentResultCode, intentResultData);
        } catch (Exception e) {
            e.printStackTrace();
            stopBroadcast();
            return false;
        }
        // A result code other than RESULT_OK gives no projection.
        if (null == mediaProjection) {
            stopBroadcast();
            return false;
        }
        // At most two images are held; acquireLatestImage below skips older queued frames, so slow
        // encoding drops frames instead of queueing them.
        imageReader = ImageReader.newInstance(CAPTURE_SCREEN_WIDTH, CAPTURE_SCREEN_HEIGHT, PixelFormat.RGBA_8888, 2);
        // Callbacks are posted to controlHandler, so frames are processed on the same thread as
        // control messages and never overlap each other.
        imageReader.setOnImageAvailableListener(
                new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        Image image = null;
                        jpegOutputStream.reset();

                        try {
                            image = reader.acquireLatestImage();
                            if (null != image) {
                                handleImage(image);
                            }
                        } catch (IllegalStateException ise) {
                            // Frame is dropped
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Closing in finally hands the buffer back to the reader; an unclosed
                            // image would exhaust the two-image limit and stall capture.
                            if (image != null) {
                                image.close();
                            }
                        }
                    }
                }, controlHandler);
        // Uses the device's density at the fixed capture size, with the reader's surface as the
        // display's output.
        virtualDisplay = mediaProjection.createVirtualDisplay(
                TAG,
                CAPTURE_SCREEN_WIDTH, CAPTURE_SCREEN_HEIGHT,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
                imageReader.getSurface(), null, null);

        // Brings an existing instance of the target activity forward when the notification is
        // tapped instead of stacking a new one.
        notificationHandlingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // From Android O a notification needs a registered channel; IMPORTANCE_NONE is given here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new
                    NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_NONE);
            channel.setDescription("hud network service");
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
            notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(notificationContentTitle)
                    .setSmallIcon(notificationIcon).setOngoing(true)
                    .setDefaults(Notification.DEFAULT_SOUND
                            | Notification.DEFAULT_VIBRATE)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(PendingIntent.getActivity(this, 0,
                            notificationHandlingIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .build();
        } else {
            notification =
                    new Notification.Builder(this).setContentTitle(notificationContentTitle)
                            .setSmallIcon(notificationIcon).setOngoing(true)
                            .setDefaults(Notification.DEFAULT_SOUND
                                    | Notification.DEFAULT_VIBRATE)
                            .setWhen(System.currentTimeMillis())
                            .setContentIntent(PendingIntent.getActivity(this, 0,
                                    notificationHandlingIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                            .build();
        }
        // Promotes the service to the foreground with the ongoing notification, only after capture
        // is fully set up.
        startForeground(NOTIFICATION_ID, notification);
        return true;
    }

    /**
     * Each step checks for null or the running flag, so calling it with nothing running only drops
     * the foreground state and clears pending polls. The listener is detached before the reader is
     * closed so no frame callback reaches a closed reader.
     */
    protected synchronized void stopMirroring() {
        stopForeground(true);
        if (null != imageReader) {
            imageReader.setOnImageAvailableListener(null, null);
            imageReader.close();
            imageReader = null;
        }

        if (isCastServerRunning) {
            isCastServerRunning = false;
            stopBroadcast();
        }

        if (null != mediaProjection) {
            mediaProjection.stop();
            mediaProjection = null;
        }

        if (null != virtualDisplay) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (reusableBitmap != null) {
            reusableBitmap.recycle();
            reusableBitmap = null;
        }

        // Also ends any address polling, so a stopped service stops asking for its IP.
        controlHandler.removeMessages(REQUEST_IP_UPDATE);
    }

    /**
     * Shares the monitor with startMirroring and stopMirroring, so a frame is not converted while
     * the reader and bitmap are torn down.
     */
    private synchronized void handleImage(Image image) throws Exception {
        Image.Plane[] planes = image.getPlanes();
        Bitmap bitmap;
        ByteBuffer screenBuffer;
        int rowStridePixels;
        int pixelStride;

        // For the RGBA_8888 reader this is 4 bytes per pixel.
        pixelStride = planes[0].getPixelStride();
        // This is the row stride in pixels. Example: a 2944-byte row at 4 bytes
        // per pixel is 736 pixels, wider than the 720-pixel image, so the padded path is taken.
        rowStridePixels = planes[0].getRowStride() / pixelStride;
        screenBuffer = planes[0].getBuffer();

        // With padding, the buffer is copied into a bitmap as wide as the stride so its layout
        // matches, then the visible width is cut out. Without padding, a fresh bitmap of exactly
        // the image size takes the copy.
        if (rowStridePixels > image.getWidth()) {
            if (reusableBitmap == null) {
                reusableBitmap = Bitmap.createBitmap(
                        rowStridePixels,
                        image.getHeight(),
                        Bitmap.Config.ARGB_8888);
            }
            reusableBitmap.copyPixelsFromBuffer(screenBuffer);
            bitmap = Bitmap.createBitmap(
                    reusableBitmap,
                    0,
                    0,
                    image.getWidth(),
                    image.getHeight());
        } else {
            bitmap = Bitmap.createBitmap(
                    image.getWidth(),
                    image.getHeight(),
                    Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(screenBuffer);
        }

        if (null != bitmap) {
            Bitmap result = null;
            // The target is chosen by device orientation: portraitWidth by 240 for portrait, 480
            // by 240 for landscape.
            if (isPortraitImage(bitmap)) {
                result = autoCropAndScale(bitmap, true, portraitWidth, DESIRED_PORTRAIT_HEIGHT);
            } else {
                result = autoCropAndScale(bitmap, false, DESIRED_LANDSCAPE_WIDTH, DESIRED_LANDSCAPE_HEIGHT);
            }
            // The source is recycled once the scaled copy exists, and the scaled copy is recycled
            // after compression, keeping per-frame native memory short-lived.
            bitmap.recycle();
            if (result != null) {
                result.compress(Bitmap.CompressFormat.JPEG, jpegCompressLevel, jpegOutputStream);
                result.recycle();

                // Frames still compress while the flag is false, but only reach native code once
                // startMirroring has reported success.
                if (isCastServerRunning) {
                    byte[] jpegRaw = jpegOutputStream.toByteArray();
                    if (jpegRaw != null && jpegRaw.length > 0) {
                        enqueueJpegData(jpegRaw, jpegRaw.length);
                    }
                }
            }
        }
    }

    /**
     * Ignores the bitmap and reads the device configuration; any orientation other than landscape,
     * undefined included, counts as portrait.
     */
    private boolean isPortraitImage(Bitmap bitmap) {
        return !(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Crops equal margins from each side, using the cached edge as the left and top margin, then
     * scales the rest to the requested size. Example: a 720x360 portrait frame with edge (259, 0)
     * keeps 202x360 from (259, 0) and scales by 136/202 and 240/360 to 136x240.
     */
    private Bitmap autoCropAndScale(Bitmap bitmap, boolean isPortrait, int desiredWidth, int desiredHeight) {
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        int offsetX;
        int offsetY;
        int destWidth;
        int destHeight;
        Matrix matrix = new Matrix();

        if (isPortrait) {
            ensurePortraitEdge(bitmap);
            offsetX = portraitEdgeX;
            offsetY = portraitEdgeY;
        } else {
            ensureLandscapeEdge(bitmap);
            offsetX = landscapeEdgeX;
            offsetY = landscapeEdgeY;
        }
        // No edge found yet (a blank top-left quarter): the frame is sent uncropped.
        if (offsetX < 0 || offsetY < 0) {
            offsetX = 0;
            offsetY = 0;
        }

        // Assumes the content is centred, so the right and bottom margins equal the left and top
        // ones.
        destWidth = srcWidth - offsetX * 2;
        destHeight = srcHeight - offsetY * 2;

        // When the cropped size already matches, the matrix stays identity and the pixels are
        // copied unscaled.
        if (destWidth != desiredWidth || destHeight != desiredHeight) {
            float scaleX;
            float scaleY;

            scaleX = (float) (desiredWidth) / destWidth;
            scaleY = (float) (desiredHeight) / destHeight;
            matrix.setScale(scaleX, scaleY);
        }
        // The filter flag smooths the scaled result.
        return Bitmap.createBitmap(bitmap, offsetX, offsetY, destWidth, destHeight, matrix, true);
    }

    /**
     * Scans the top-left quarter row by row; for 720x360 that is columns 0 to 359 of rows 0 to
     * 179. The first non-zero pixel sets both offsets, so X is that row's first hit, not the
     * leftmost over all rows. If none is found the edge stays -1 and the scan repeats on the next
     * portrait frame.
     */
    private void ensurePortraitEdge(Bitmap bitmap) {
        if (portraitEdgeX < 0 || portraitEdgeY < 0) {
            int width = bitmap.getWidth() >> 1;
            int height = bitmap.getHeight() >> 1;

            int row, column;

            for (row = 0; row < height; row++) {
                for (column = 0; column < width; column++) {
                    if (bitmap.getPixel(column, row) != 0) {
                        portraitEdgeX = column;
                        portraitEdgeY = row;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Same scan as the portrait edge, with its own cache so the two orientations keep separate
     * margins.
     */
    private void ensureLandscapeEdge(Bitmap bitmap) {
        if (landscapeEdgeX < 0 || landscapeEdgeY < 0) {
            int width = bitmap.getWidth() >> 1;
            int height = bitmap.getHeight() >> 1;

            int row, column;

            for (row = 0; row < height; row++) {
                for (column = 0; column < width; column++) {
                    if (bitmap.getPixel(column, row) != 0) {
                        landscapeEdgeX = column;
                        landscapeEdgeY = row;
                        return;
                    }
                }
            }
        }
    }
}
