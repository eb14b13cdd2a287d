/*
 * Captures the device screen through MediaProjection, encodes it with a surface-input MediaCodec
 * encoder and hands each encoded buffer to native cast methods that send it to a remote receiver.
 * Clients talk to the service through a Messenger: a REQUEST_CONNECT_CAST bundle is checked and
 * stored, the encoder is configured, and a ConnectionThread runs the blocking native connect in
 * the background. onCastConnected and onCastDisconnected post internal messages back to the same
 * handler, which then starts the projection, virtual display and EncoderThread, or tears them down
 * through releaseMirroring. Status and error replies go to the replyTo messenger saved from the
 * latest connect request. The encoderLock-guarded encoderRunning flag lets the encoder loop stop
 * waiting for send-queue space once release begins.
 */
package com.cydevia.cast;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.cydevia.utils.LogWrapper;
import com.obdetia.xgps190.R;
import com.obdetia.xgps190.ui.activity.MainActivity;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * MediaProjection and MediaCodec.getOutputBuffer both need API 21, so the class is marked for
 * Lollipop.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MirroringService extends Service {

    /*
     * Public Definitions
     */

    /**
     * Code of request messages can be sent to mirroring service.
     */
    public static final int REQUEST_CONNECT_CAST = 1;
    /**
     * Both public codes share the handler's switch with the private codes 3 and 4, so a new public
     * code must avoid those values.
     */
    public static final int REQUEST_DISCONNECT_CAST = 2;

    /**
     * Keys of request data to connect mirroring service.
     *
     * Must be provide below parameters.
     * - EXTRA_RESULT_CODE : Result code from MediaProjectionManager.
     * - EXTRA_RESULT_DATA : Result data(intent) from MediaProjectionManager.
     * - EXTRA_RECEIVER_IP : Receiver IP address.
     * - EXTRA_RECEIVER_PORT : Receiver transport Port.
     */
    public static final String EXTRA_RESULT_CODE = "result_code";
    /**
     * The result code must equal Activity.RESULT_OK and the parcelable data must be non-null, or
     * the request fails with INVALID_PARAM_ERROR.
     */
    public static final String EXTRA_RESULT_DATA = "result_data";
    public static final String EXTRA_RECEIVER_IP = "receiver_ip";
    public static final String EXTRA_RECEIVER_PORT = "receiver_port";

    /**
     * Keys of request data to set heartbeat parameter between mirroring service and cast device.
     * <p>
     * - EXTRA_HEARTBEAT_LENGTH : Set length of heartbeat. DEFAULT_HEARTBEAT_LENGTH value will be
     * used if not exist in request data.
     * - EXTRA_HEARTBEAT_INTERVAL : Set interval between heartbeat data.
     * DEFAULT_HEARTBEAT_INTERVAL value will be used if not exist in request data.
     * - EXTRA_NO_RESPONSE_TIMEOUT : Set timeout waiting for a response from cast device.
     * DEFAULT_NO_RESPONSE_TIMEOUT value will be used if not exist in request data.
     */
    public static final String EXTRA_HEARTBEAT_LENGTH = "heartbeat_length";
    /**
     * The heartbeat values are passed to setHeartBeat in ConnectionThread.onPreExecute, before the
     * native connect starts.
     */
    public static final String EXTRA_HEARTBEAT_INTERVAL = "heartbeat_interval";
    public static final String EXTRA_NO_RESPONSE_TIMEOUT = "no_response_timeout";

    /**
     * Codes of response messages sent to client.
     * <p>
     * - EXTRA_TOTAL_PACKET_SIZE : Total size of sent packets, reported when streaming stops.
     * - EXTRA_ELAPSED_TIME : Elapsed time since the first sent packet, reported when streaming stops.
     */

    public static final int RESPONSE_CONNECTION_STATUS = 1000;
    public static final int RESPONSE_STREAMING_STATUS = 1001;
    public static final int RESPONSE_ERROR_STATUS = 1002;

    public static final String EXTRA_CONNECTION_STATUS = "connection_status";
    public static final String EXTRA_STREAMING_STATUS = "streaming_status";
    /**
     * Counts only the encoded payload bytes passed to writePacketToCast since the last
     * startMirroring.
     */
    public static final String EXTRA_TOTAL_PACKET_SIZE = "total_packet_size";
    /**
     * Milliseconds of SystemClock.uptimeMillis from the first sent buffer to the stop report, or 0
     * if nothing was sent.
     */
    public static final String EXTRA_ELAPSED_TIME = "elapsed_time";


    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_ERROR_MSG = "error_msg";

    /**
     * Status code of messages to notify current connection status.
     */
    public static final int CONNECTING_STATUS = 0;
    public static final int CONNECTED_STATUS = 1;
    public static final int DISCONNECTED_STATUS = 2;
    /**
     * Sent when onCastDisconnected is called with true, which sets arg1 to 1 on the internal
     * message.
     */
    public static final int DISCONNECTED_BY_TIMEOUT_STATUS = 3;
    public static final int CONNECTION_CANCEL_STATUS = 4;

    public static final int START_STREAMING_STATUS = 0;
    /**
     * Sent once for every 50 ms the encoder waits because the native send queue has no free slot.
     */
    public static final int FRAME_DROP_STREAMING_STATUS = 1;
    public static final int STOP_STREAMING_STATUS = 2;

    /**
     * Status code of messages to notify error during mirroring service.
     */
    public static final int NO_ERROR = 0;
    public static final int INVALID_PARAM_ERROR = 1;
    /**
     * Sent when a virtual display already exists, which means a projection is already streaming.
     */
    public static final int ALREADY_RECORDING_ERROR = 2;
    /**
     * Sent when getMediaProjection or registerCallback throws in startMirroring.
     */
    public static final int CANT_INIT_PROJECTION_ERROR = 3;
    /**
     * Sent after initMirroring has failed on both the first try and the retry.
     */
    public static final int CODEC_CONFIGURE_ERROR = 4;

    /**
     * Keys of request data to set display and codec parameters.
     * Matching DEFAULT_* value will be used if not exist in request data.
     * <p>
     * - EXTRA_SCREEN_WIDTH : Set mirroring screen width.
     * - EXTRA_SCREEN_HEIGHT : Set mirroring screen height.
     * - EXTRA_SCREEN_DPI : Set mirroring screen dpi.
     * - EXTRA_VIDEO_FORMAT : Set mirroring video format(Mime type of MediaCodec).
     * - EXTRA_VIDEO_BITRATE : Set mirroring video bitrate.
     * - EXTRA_VIDEO_FPS : Set mirroring video fps.
     * - EXTRA_VIDEO_IFRAME_INTERVAL : Set interval time of I-Frame(Sync Frame).
     * - EXTRA_AUDIO_CHANNEL_COUNT : Set Channel count.
     */
    public static final String EXTRA_AUDIO_CHANNEL_COUNT = "audio_channel_count";
    public static final String EXTRA_VIDEO_BITRATE = "video_bitrate";
    public static final String EXTRA_VIDEO_FPS = "video_fps";
    public static final String EXTRA_VIDEO_IFRAME_INTERVAL = "video_iframe_interval";
    public static final String EXTRA_VIDEO_FORMAT = "video_format";
    public static final String EXTRA_SCREEN_WIDTH = "screen_width";
    public static final String EXTRA_SCREEN_HEIGHT = "screen_height";
    public static final String EXTRA_SCREEN_DPI = "screen_dpi";

    /*
     * Private Definitions
     */
    private static final String TAG = "hud CydeviaCast Service";

    /**
     * The same id is used by startForeground, and stopForeground(true) in releaseMirroring removes
     * this notification.
     */
    private static final int NOTIFICATION_ID = 200200200;
    private static final String NOTIFICATION_CHANNEL_ID = "cydeviaMirroring";

    private static final int DEFAULT_AUDIO_CHANNEL_COUNT = 1;
    /**
     * Bits per second, written to KEY_BIT_RATE unless the request overrides it.
     */
    private static final int DEFAULT_VIDEO_BITRATE = 1024000;
    private static final int DEFAULT_VIDEO_FPS = 25;
    private static final int DEFAULT_VIDEO_IFRAME_INTERVAL = 1;
    private static final int DEFAULT_HEARTBEAT_LENGTH = 25000;
    private static final int DEFAULT_HEARTBEAT_INTERVAL = 1000;
    private static final int DEFAULT_NO_RESPONSE_TIMEOUT = 30;
    private static final int DEFAULT_SCREEN_WIDTH = 480;
    private static final int DEFAULT_SCREEN_HEIGHT = 240;
    private static final int DEFAULT_SCREEN_DPI = 320;
    private static final String DEFAULT_VIDEO_MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;

    // 전송큐의 최대 패킷 개수.
    private static final int DEFAULT_SEND_QUEUE_SIZE = 10;

    /**
     * The encoder output chooses between these two types by the BUFFER_FLAG_CODEC_CONFIG flag, so
     * codec setup data is kept apart from frame data.
     */
    private static final byte CAST_TYPE_VIDEO_STREAM = 0;
    private static final byte CAST_TYPE_CODEC_DATA = 1;
    private static final byte CAST_TYPE_HEARTBEAT = 2;
    private static final int CAST_HEADER_SIZE = 128;

    /**
     * Posted only by onCastConnected and onCastDisconnected, so work after a connection change
     * runs on the handler's thread.
     */
    private static final int REQUEST_CONNECT_INTERNAL = 3;
    private static final int REQUEST_DISCONNECT_INTERNAL = 4;

    private MediaProjectionManager mediaProjectionManager = null;
    private MediaProjection mediaProjection = null;
    private String serverIP = null;
    private int port = 0;
    /**
     * No request key sets this, so every connectCast call gets this value.
     */
    private int connectionTimeout = 5; // Connection timeout in seconds.
    private int heartbeatDataLength = DEFAULT_HEARTBEAT_LENGTH;
    private int heartbeatInterval = DEFAULT_HEARTBEAT_INTERVAL;
    private int noResponseTimeout = DEFAULT_NO_RESPONSE_TIMEOUT;
    private int screenWidth = DEFAULT_SCREEN_WIDTH;
    private int screenHeight = DEFAULT_SCREEN_HEIGHT;
    private int screenDpi = DEFAULT_SCREEN_DPI;
    private int videoBitrate = DEFAULT_VIDEO_BITRATE;
    private int videoFps = DEFAULT_VIDEO_FPS;
    private int videoIFrameInterval = DEFAULT_VIDEO_IFRAME_INTERVAL;
    private String videoFormat = DEFAULT_VIDEO_MIME_TYPE;
    private int audioChannelCount = DEFAULT_AUDIO_CHANNEL_COUNT;

    /**
     * Saved by handleConnectToCast and used only later, in startMirroring, once the cast
     * connection is up.
     */
    private int intentResultCode = 0;
    private Intent intentResultData = null;

    private VirtualDisplay mirroringVirtualDisplay = null;
    /**
     * Input surface of the encoder, created in initMirroring; startMirroring makes it the virtual
     * display's target so that screen frames flow into the codec.
     */
    private Surface mirroringSurface = null;
    private MediaCodec videoCodec = null;
    private MediaCodec.BufferInfo videoBufferInfo = null;
    /**
     * Reusable copy buffer that starts at 1024 bytes, grows to the largest encoded buffer seen and
     * never shrinks.
     */
    private byte[] output = new byte[1024];

    /**
     * Non-null only while a connect attempt is running; cleared by onPostExecute and by
     * releaseMirroring.
     */
    private ConnectionThread connectionThread = null;
    private EncoderThread encoderThread = null;

    private Messenger clientMessenger = null;
    /**
     * True between startMirroring and releaseMirroring; the send-queue wait loop reads it under
     * encoderLock so that a full queue cannot hold the encoder thread after release.
     */
    private boolean encoderRunning = false;
    private Object encoderLock = new Object();

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case REQUEST_CONNECT_CAST:
                    LogWrapper.i(TAG, "Got REQUEST_CONNECT_CAST");

                    // The reply target is saved before validation so that parameter errors reach
                    // this same client.
                    clientMessenger = msg.replyTo;

                    if (handleConnectToCast(msg.getData())) {

                        // Clears any codec, threads and native connection left from an earlier
                        // request that was configured but never reached streaming, before a new
                        // codec is created.
                        releaseMirroring();

                        boolean initCompleted = initMirroring();

                        // 최초 미러링에 실패하는 경우 한번 더 시도한다.
                        if (!initCompleted) {


                            try {

                                // initMirroring releases everything itself on failure, so the
                                // retry starts from a released codec; the sleep blocks the handler
                                // thread for 200 ms.
                                Thread.sleep(200);

                                initCompleted = initMirroring();

                            } catch (InterruptedException e) {

                                e.printStackTrace();

                            }

                        }

                        if (initCompleted) {

                            // Starts only after the encoder is configured, so the
                            // REQUEST_CONNECT_INTERNAL that follows a connection finds videoCodec
                            // set.
                            connectionThread = new ConnectionThread();
                            connectionThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        } else {

                            // The client first receives STOP_STREAMING_STATUS from
                            // releaseMirroring, then CODEC_CONFIGURE_ERROR.
                            releaseMirroring();
                            sendErrorToClient(CODEC_CONFIGURE_ERROR, "Can't configure video codec." );

                        }
                    }

                    break;

                case REQUEST_DISCONNECT_CAST:

                    LogWrapper.i(TAG, "Got REQUEST_DISCONNECT_CAST");
                    // 사용자가 임의로 연결을 종료할 때,
                    releaseMirroring();

                    break;

                // 앱 내부적으로 연결 시작과 해제 message

                case REQUEST_CONNECT_INTERNAL:

                    // A connection reported after a disconnect request finds the codec released.
                    if (videoCodec == null) {
                        break;
                    }

                    // startMirroring returns early without a display when the projection cannot be
                    // obtained, so CONNECTED_STATUS below is sent only when the display was
                    // created.
                    startMirroring();

                    // 연결 성공 noti
                    if (mirroringVirtualDisplay != null) {
                        sendConnectionStatus(CONNECTED_STATUS);
                    }

                    break;

                case REQUEST_DISCONNECT_INTERNAL:


                    releaseMirroring();

                    // 연결 해제 noti

                    if (msg.arg1 > 0) {
                        sendConnectionStatus(DISCONNECTED_BY_TIMEOUT_STATUS);
                    } else {
                        sendConnectionStatus(DISCONNECTED_STATUS);
                    }

                    break;
            }
        }
    };

    /**
     * onBind hands out this messenger's binder, so Messages from bound clients arrive at
     * handleMessage.
     */
    private Messenger messenger = new Messenger(handler);

    // 프로젝션 스트림 종료 콜백.
    private MediaProjection.Callback mediaProjectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {

            // Clearing the field first makes a later releaseMirroring skip unregistering and
            // stopping a projection that has already stopped.
            mediaProjection = null;
            if (mirroringVirtualDisplay != null) {

                mirroringVirtualDisplay.release();
                mirroringVirtualDisplay = null;

            }

            sendStreamingStatus(STOP_STREAMING_STATUS);

        }
    };

    private long totalPacketSize = 0;
    /**
     * -1 means no buffer has been sent since startMirroring reset it.
     */
    private long sentStartTime = -1;

    static {

        // Runs once when the class is initialised, before any instance exists, so every native
        // method below has its library loaded and nativeInit already called.
        System.loadLibrary("CydeviaCast");

        nativeInit();

    }

    @Override
    public void onCreate() {

        super.onCreate();

        connectionThread = null;
        // Fetched once here and used by startMirroring to turn the saved result code and intent
        // into a projection.
        mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY asks the system to recreate the service after it is killed; the intent,
        // which can then be null, is not read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Tears down the codec, projection, display and native connection and drops the foreground
        // state.
        releaseMirroring();

    }

    public void onCastConnected() {
        LogWrapper.i(TAG, "onCastConnected");

        // Posts a message instead of acting directly, so startMirroring runs on the handler's
        // thread whichever thread calls this.
        Message.obtain(handler, REQUEST_CONNECT_INTERNAL).sendToTarget();
    }

    public void onCastDisconnected(boolean isSendTimeout) {
        LogWrapper.i(TAG, "onCastDisconnected isSendTimeout : " + isSendTimeout );

        if(isSendTimeout){
            // arg1 = 1 tells the handler to report DISCONNECTED_BY_TIMEOUT_STATUS instead of
            // DISCONNECTED_STATUS.
            Message.obtain(handler, REQUEST_DISCONNECT_INTERNAL, 1, 0).sendToTarget();

        }else{
            Message.obtain(handler, REQUEST_DISCONNECT_INTERNAL).sendToTarget();
        }

    }

    public void onPacketReceivedFromCast(byte[] packet) {
    }

    /**
     * Runs the blocking native connect off the handler's thread; only a failed result is reported
     * here, while CONNECTED_STATUS comes from the REQUEST_CONNECT_INTERNAL path.
     */
    class ConnectionThread extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onCancelled() {
            // Reached after releaseMirroring cancels the task, so a connect attempt still in
            // progress is closed on the native side.
            disconnectCast();

            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {

            // The heartbeat is configured before doInBackground so the native side has it when the
            // connection opens.
            setHeartBeat(heartbeatDataLength, heartbeatInterval, noResponseTimeout);
            sendConnectionStatus(CONNECTING_STATUS);

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Blocks for up to connectionTimeout while the native layer connects to serverIP and
            // port.
            return connectCast(serverIP, port, connectionTimeout);

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // On a failed connect the client learns whether it was cancelled or simply failed.
            if (!result) {

                if (isCancelled()) {
                    sendConnectionStatus(CONNECTION_CANCEL_STATUS);
                } else {
                    sendConnectionStatus(DISCONNECTED_STATUS);
                }
            }

            // Clearing the field lets releaseMirroring skip cancelling a task that has already
            // finished.
            connectionThread = null;
        }
    }

    /**
     * Polls the encoder without waiting and forwards each ready buffer until cancelled; negative
     * dequeue results such as try-again or format-changed are ignored.
     */
    class EncoderThread extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // Extract stream from encoder codec.
            while (!isCancelled()) {

                // A timeout of 0 returns at once, so the loop keeps polling and relies on
                // Thread.yield to give up the CPU between polls.
                int bufferIndex = videoCodec.dequeueOutputBuffer(videoBufferInfo, 0);
                if (bufferIndex >= 0) {

                    handleOutputBuffer(videoCodec, bufferIndex, videoBufferInfo);

                }

                /*
                 * 현재 쓰레드에서 할 일이 끝났다면 다른 작업에 양보한다.
                 */
                Thread.yield();
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Clearing the field lets releaseMirroring skip a finished task.
            encoderThread = null;
        }
    }

    /**
     * Waits for a free native send slot, copies the valid bytes into output, tags them as codec
     * config or video, updates the totals and returns the buffer to the codec; any exception is
     * printed, and the buffer is then not released.
     */
    private void handleOutputBuffer(MediaCodec codec, int bufferIndex, MediaCodec.BufferInfo info) {
        // 비디오 인코딩된 데이터가 버퍼에 담긴다.
        if (codec == null || (bufferIndex < 0) || info == null) {
            return;
        }

        // A buffer with no payload has nothing to send.
        if (info.size <= 0) {
            return;
        }

        try {

            // 전송큐에 빈공간이 없으면 대기한다.
            while (getAvailableSendQueueSize() < 1) {
                synchronized (encoderLock) {
                    // Release sets this false before stopping the codec, so the wait ends instead
                    // of sleeping forever on a queue that will not drain.
                    if (!encoderRunning) {
                        return;
                    }
                }

                LogWrapper.w(TAG, String.format(Locale.getDefault(), "There is no available send packet queue(%d)\n", getMaxSendPacketQueueSize()));
                sendStreamingStatus(FRAME_DROP_STREAMING_STATUS);
                // With a 50 ms sleep the client can receive up to about 20 FRAME_DROP notices per
                // second while the queue stays full.
                Thread.sleep(50);
            }

            ByteBuffer outputBuffer = codec.getOutputBuffer(bufferIndex);
            // Position and limit restrict the buffer to the encoded region; for offset 0 and size
            // 5000, remaining is 5000.
            outputBuffer.position(info.offset);
            outputBuffer.limit(info.offset + info.size);
            int remaining = outputBuffer.remaining();
            if (remaining > 0) {
                // Grows the copy buffer only when a larger frame arrives, so steady-state frames
                // reuse it.
                if (output.length < remaining) {
                    output = new byte[remaining];
                }
                outputBuffer.get(output, 0, remaining);
                // Buffers flagged as codec config carry setup data, such as parameter sets, rather
                // than a picture.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                    writePacketToCast(CAST_TYPE_CODEC_DATA, output, remaining, info.presentationTimeUs, info.flags);
                } else {
                    writePacketToCast(CAST_TYPE_VIDEO_STREAM, output, remaining, info.presentationTimeUs, info.flags);
                }
                totalPacketSize += remaining;
                // Only the first sent buffer starts the clock used for EXTRA_ELAPSED_TIME.
                if (sentStartTime < 0) {
                    sentStartTime = SystemClock.uptimeMillis();
                }
            }

            // Render is false because encoder output buffers are not shown on a surface.
            codec.releaseOutputBuffer(bufferIndex, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * private methods
     */

    /*
     * Creating video encoder using MediaCodec with MediaProjection.
     */
    private boolean initMirroring() {

        MediaFormat format = MediaFormat.createVideoFormat(videoFormat, screenWidth, screenHeight);
        // COLOR_FormatSurface is needed for createInputSurface to feed the encoder from the
        // virtual display.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        format.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);

        format.setInteger(MediaFormat.KEY_FRAME_RATE, videoFps);

        format.setInteger(MediaFormat.KEY_CAPTURE_RATE, videoFps);
        // Repeats the last frame after one frame period in microseconds, for example 1000000 / 25
        // = 40000 for the default fps; a videoFps of 0 throws ArithmeticException here, outside
        // the try.
        format.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1000000 / videoFps);

        // A non-positive interval leaves KEY_I_FRAME_INTERVAL unset in the format.
        if (videoIFrameInterval > 0) {
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, videoIFrameInterval);
        }

        if (audioChannelCount > 0) {
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, audioChannelCount);
        }

        Log.d(TAG, String.format("initMirroring format : %s", format));
        try {

            videoCodec = MediaCodec.createEncoderByType(videoFormat);
            Log.d(TAG, "MediaCodec.createEncoderByType return  : " + videoCodec);

            videoBufferInfo = new MediaCodec.BufferInfo();
            // configure must come before createInputSurface, which MediaCodec accepts only between
            // configure and start.
            videoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mirroringSurface = videoCodec.createInputSurface();

        } catch (Exception e) {

            e.printStackTrace();
            // On any failure the partly built codec and surface are released so the caller can
            // retry from a clean state.
            releaseMirroring();

            return false;

        }

        return true;
    }

    /**
     * Undoes startMirroring and initMirroring in order: foreground state, both tasks, codec,
     * surface, projection, display, then the native connection; every step is null-guarded, so
     * repeated calls only resend STOP_STREAMING_STATUS and call disconnectCast again.
     */
    private void releaseMirroring() {

        stopForeground(true);

        if (connectionThread != null) {
            connectionThread.cancel(true);
            connectionThread = null;
        }

        if (encoderThread != null) {
            encoderThread.cancel(true);
            encoderThread = null;
        }

        if (null != videoCodec) {

            try {

                // Set under the lock before stopping the codec so that the encoder's queue wait
                // sees it and returns.
                synchronized (encoderLock) {
                    encoderRunning = false;
                }

                videoCodec.stop();
                videoCodec.release();

            } catch (Exception e) {

                e.printStackTrace();

            } finally {

                videoCodec = null;

            }
        }

        if (mirroringSurface != null) {
            mirroringSurface.release();
            mirroringSurface = null;

        }

        if (mediaProjection != null) {

            mediaProjection.unregisterCallback(mediaProjectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
            // videoBufferInfo is cleared only when a projection existed; after a projection onStop
            // it stays set.
            videoBufferInfo = null;

        }

        if (mirroringVirtualDisplay != null) {

            mirroringVirtualDisplay.release();
            mirroringVirtualDisplay = null;
        }

        sendStreamingStatus(STOP_STREAMING_STATUS);

        // Also runs when no connection was made, for example after a configure failure.
        disconnectCast();

    }

    /**
     * Requires a successful initMirroring, since videoCodec and mirroringSurface are used without
     * null checks, plus the result code and intent saved by handleConnectToCast.
     */
    private void startMirroring() {

        // Resets the byte and time totals reported with STOP_STREAMING_STATUS.
        totalPacketSize = 0;
        sentStartTime = -1;
        try {

            mediaProjection = mediaProjectionManager.getMediaProjection(intentResultCode, intentResultData);
            // The callback runs on the handler, so onStop is ordered with the other handler work.
            mediaProjection.registerCallback(mediaProjectionCallback, handler);

        } catch (Exception e) {

            e.printStackTrace();

            sendErrorToClient(CANT_INIT_PROJECTION_ERROR, e.getMessage());
            return;

        }

        // 디스플레이에 표시되는 화면 전체를 캡쳐해야 하므로 DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY 는 사용하지 않는다.
        int virtualDisplayFlags = DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR;

        // The display uses the same width and height as the encoder format and renders into the
        // encoder's input surface.
        mirroringVirtualDisplay = mediaProjection.createVirtualDisplay(
                "Cydevia Mirroring",
                screenWidth,
                screenHeight,
                screenDpi,
                virtualDisplayFlags,
                mirroringSurface,
                null,
                null
        );

        // encoderRunning must be true before the encoder thread starts, or its first queue wait
        // would return at once.
        synchronized (encoderLock) {
            encoderRunning = true;
        }

        videoCodec.start();

        // 별도의 스레드를 통해 인코딩된 데이터를 가져와서 전송한다.
        encoderThread = new EncoderThread();
        // The thread-pool executor keeps this endless loop from blocking other AsyncTasks that the
        // serial executor would run one at a time.
        encoderThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        sendStreamingStatus(START_STREAMING_STATUS);

        // foreground 서비스 구동
        Intent resultIntent = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT brings an existing MainActivity forward when the notification is tapped
        // instead of stacking a new one.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Notification.Builder builder = new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0 and later refuse a foreground notification without a channel.
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, "CydeviaCast", NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }
        // The ongoing notification marks the service as foreground while streaming;
        // releaseMirroring removes it.
        Notification notification = builder
                .setTicker("CydeviaCast is running.")
                .setContentTitle("CydeviaCast is running.")
                .setSmallIcon(R.drawable.ic_cast_notification)
                .setOngoing(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();

        startForeground(NOTIFICATION_ID, notification);

    }

    /**
     * Checks the request in order and stops at the first problem, sending one error each time;
     * optional keys fall back to the DEFAULT_* values, and a false result makes the handler skip
     * all setup.
     */
    private boolean handleConnectToCast(Bundle extraData) {

        // Only an existing display counts as streaming, so a request whose codec is configured but
        // not yet connected is replaced rather than rejected.
        if (mirroringVirtualDisplay != null) {
            // Already initialized.
            sendErrorToClient(ALREADY_RECORDING_ERROR, "There is already streaming.");

            return false;
        }

        boolean hasExtra = true
                && extraData.containsKey(EXTRA_RESULT_CODE)
                && extraData.containsKey(EXTRA_RESULT_DATA);

        if (!hasExtra) {
            sendErrorToClient(INVALID_PARAM_ERROR, "Intent result code and data should not be null.");

            return false;
        }

        hasExtra = true
                && extraData.containsKey(EXTRA_RECEIVER_IP)
                && extraData.containsKey(EXTRA_RECEIVER_PORT);

        if (!hasExtra) {
            sendErrorToClient(INVALID_PARAM_ERROR, "Server ip and port should not be null.");

            return false;
        }

        intentResultCode = extraData.getInt(EXTRA_RESULT_CODE);
        intentResultData = extraData.getParcelable(EXTRA_RESULT_DATA);

        // A cancelled permission dialog gives a result code other than RESULT_OK, which is
        // rejected here.
        if (intentResultCode != Activity.RESULT_OK || intentResultData == null) {

            sendErrorToClient(INVALID_PARAM_ERROR, "MediaProjectin intent should not be null.");
            return false;

        }

        serverIP = extraData.getString(EXTRA_RECEIVER_IP);
        port = extraData.getInt(EXTRA_RECEIVER_PORT);

        heartbeatDataLength = extraData.getInt(EXTRA_HEARTBEAT_LENGTH, DEFAULT_HEARTBEAT_LENGTH);
        heartbeatInterval = extraData.getInt(EXTRA_HEARTBEAT_INTERVAL, DEFAULT_HEARTBEAT_INTERVAL);
        noResponseTimeout = extraData.getInt(EXTRA_NO_RESPONSE_TIMEOUT, DEFAULT_NO_RESPONSE_TIMEOUT);
        screenWidth = extraData.getInt(EXTRA_SCREEN_WIDTH, DEFAULT_SCREEN_WIDTH);
        screenHeight = extraData.getInt(EXTRA_SCREEN_HEIGHT, DEFAULT_SCREEN_HEIGHT);
        screenDpi = extraData.getInt(EXTRA_SCREEN_DPI, DEFAULT_SCREEN_DPI);
        videoBitrate = extraData.getInt(EXTRA_VIDEO_BITRATE, DEFAULT_VIDEO_BITRATE);
        videoFps = extraData.getInt(EXTRA_VIDEO_FPS, DEFAULT_VIDEO_FPS);
        videoIFrameInterval = extraData.getInt(EXTRA_VIDEO_IFRAME_INTERVAL, DEFAULT_VIDEO_IFRAME_INTERVAL);
        // getString returns the default only when the key is absent or maps to null.
        videoFormat = extraData.getString(EXTRA_VIDEO_FORMAT, DEFAULT_VIDEO_MIME_TYPE);
        audioChannelCount = extraData.getInt(EXTRA_AUDIO_CHANNEL_COUNT, DEFAULT_AUDIO_CHANNEL_COUNT);

        // Per-packet byte limit from the screen size: 480 * 240 * 2 / 3 = 76800 for the defaults,
        // and 1280 * 720 * 2 / 3 = 614400 for 720p.
        int maxPacketQueueSize = screenWidth * screenHeight * 2 / 3;

        // When the native side refuses the queue size, false is returned without an error message
        // to the client.
        if (!setMaxSendPacketQueueSize(DEFAULT_SEND_QUEUE_SIZE, maxPacketQueueSize)) {

            return false;

        }

        return true;
    }

    private boolean sendErrorToClient(int status, String errorMsg) {
        Bundle result = new Bundle();
        result.putInt(EXTRA_ERROR_CODE, status);
        result.putString(EXTRA_ERROR_MSG, errorMsg);

        return sendMessageToClient(RESPONSE_ERROR_STATUS, result);
    }

    private boolean sendConnectionStatus(int status) {
        Bundle result = new Bundle();
        result.putInt(EXTRA_CONNECTION_STATUS, status);

        return sendMessageToClient(RESPONSE_CONNECTION_STATUS, result);
    }

    private boolean sendStreamingStatus(int status) {
        Bundle result = new Bundle();
        result.putInt(EXTRA_STREAMING_STATUS, status);
        if (status == STOP_STREAMING_STATUS) {

            // Before any packet is sent, sentStartTime is -1 and the elapsed time is 0.
            long elapsed = sentStartTime < 0 ? 0 : SystemClock.uptimeMillis() - sentStartTime;
            result.putLong(EXTRA_TOTAL_PACKET_SIZE, totalPacketSize);
            result.putLong(EXTRA_ELAPSED_TIME, elapsed);

        }

        return sendMessageToClient(RESPONSE_STREAMING_STATUS, result);
    }

    /**
     * Returns false when no client has connected yet or the send throws RemoteException; the
     * message has no target of its own and is delivered through clientMessenger.
     */
    private boolean sendMessageToClient(int what, Bundle result) {
        if (clientMessenger != null) {
            Message response = Message.obtain(null, what);
            response.setData(result);

            try {
                clientMessenger.send(response);

                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /*
     * native methods
     */

    private native static void nativeInit();

    /**
     * Blocks until the native connection succeeds, fails or the given timeout passes.
     */
    private native boolean connectCast(String ip, int port, int connectionTimeout);

    private native boolean disconnectCast();

    private native boolean isConnectedCast();

    private native void setHeartBeat(int heartbeatDataLength, int heartbeatInterval, int noResponseTimeout);

    /**
     * Takes the packet count and the per-packet data size computed in handleConnectToCast.
     */
    private native boolean setMaxSendPacketQueueSize(int packetNum, int dataSize);

    /**
     * The packet type separates codec config data from video frames; the timestamp and flags come
     * straight from MediaCodec.BufferInfo.
     */
    private native boolean writePacketToCast(byte packetType, byte[] packet, int packetSize, long timestamp, int flags);

    /**
     * Polled by handleOutputBuffer; a result below 1 makes the encoder wait before copying the
     * next buffer.
     */
    private native int getAvailableSendQueueSize();

    /**
     * Read here only for the warning logged while the send queue is full.
     */
    private native int getMaxSendPacketQueueSize();
}
