/*
 * Walks the user through a compass calibration on the GPS device, one OK press per step. The
 * activity binds to the GPS provider service and exchanges Messenger messages with it: once
 * connected it asks for calibration data, and replies carrying delta_x and delta_y are plotted on
 * the CalibrationView. Each step shows its text and may send a numbered calibration command
 * through the XGPSParser singleton. After the fourth step, the parser's result flags and field
 * strength choose between the failure and success screens.
 */
package com.obdetia.xgps190.ui.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obdetia.xgps190.R;
import com.obdetia.xgps190.gpsmanager.BluetoothGpsProviderService;
import com.obdetia.xgps190.gpsmanager.XGPSParser;
import com.obdetia.xgps190.ui.views.CalibrationView;

public class CompassCalibrationActivity
        extends Activity implements View.OnClickListener {
    private TextView mCalibrationMessage;
    private Button mBtnOK;
    private CalibrationView mCalibrationView;
    /**
     * Null until onServiceConnected wraps the binder; both send overloads check it together with
     * mBound.
     */
    private Messenger mService = null;
    private boolean mBound;
    /**
     * Set by stopBindService and cleared by startBindService; while true, an unexpected disconnect
     * does not trigger a rebind.
     */
    private boolean stop;
    /**
     * Current screen: 0 intro, 1 to 4 instructions, 5 failure, 6 success; reaching 7 closes the
     * activity.
     */
    private int step = 0;

    /**
     * Reply channel attached as replyTo on every outgoing message, so the service can push
     * calibration points back.
     */
    private final Messenger mMessenger = new Messenger(new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == BluetoothGpsProviderService.MSG_SEND_TO_CALIBRATION) {
                // Points arriving while the graph is hidden are dropped rather than stored.
                if (mCalibrationView.getVisibility() == View.VISIBLE) {
                    int delta_x = msg.getData().getInt("delta_x");
                    int delta_y = msg.getData().getInt("delta_y");
                    mCalibrationView.setCoordinate(delta_x, delta_y);
                }
            }
            return false;
        }
    }));

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            mBound = true;
            // The boolean is boxed and goes out through the Object overload as the message's obj,
            // announcing that this screen wants calibration data.
            send(BluetoothGpsProviderService.MSG_SEND_TO_CALIBRATION, true);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Rebinds after an unexpected loss of the service, unless stopBindService ended the
            // session on purpose.
            if(!stop) {
                startBindService();
            }
            mService = null;
            mBound = false;
            send(BluetoothGpsProviderService.MSG_SEND_TO_CALIBRATION, false);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calibration);
        Button btnToggleGraph = (Button) findViewById(R.id.btn_toggle_graph);
        mCalibrationMessage = (TextView) findViewById(R.id.tv_calibration_message);
        mCalibrationView = (CalibrationView) findViewById(R.id.calibration_view);
        mBtnOK = (Button) findViewById(R.id.btn_ok);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);

        btnToggleGraph.setOnClickListener(this);
        mBtnOK.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        startBindService();

        calibrationMessage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCalibrationView.clearPoints();
        // stop is set before unbinding, so onServiceDisconnected, if it fires, will not rebind.
        stopBindService();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_cancel:
            finish();
            break;
        case R.id.btn_ok:
            calibrateNext();
            break;
        case R.id.btn_toggle_graph:
            Button toggle = (Button) v;
            if (mCalibrationView.getVisibility() == View.GONE) {
                mCalibrationView.setVisibility(View.VISIBLE);
                toggle.setText(R.string.hide_graph);
            } else {
                mCalibrationView.setVisibility(View.GONE);
                toggle.setText(R.string.show_graph);
            }
            break;
        default:
            break;
        }
    }

    private void calibrationMessage() {
        // Maps step to a message resource, a button label and an optional device command; the
        // command numbers used are 1, 4, 5, 6 and 8.
        int message;
        int button;

        // 0 means no calibration command is sent
        int cal_command = 0;
        switch (step) {
        case 0:
            message = R.string.calibration_intro;
            button = R.string.ok;
            break;
        case 1:
            // Clear previous data.
            mCalibrationView.clearPoints();

            message = R.string.calibration_step1;
            cal_command = 1;
            button = R.string.next;
            break;
        case 2:
            message = R.string.calibration_step2;
            cal_command = 4;
            // Clears the parser's result flags here, so the check in calibrateNext sees only flags
            // set after step 2 begins.
            XGPSParser.getInstance().setCalResultFlags(0);
            button = R.string.next;
            break;
        case 3:
            message = R.string.calibration_step3;
            cal_command = 5;
            button = R.string.next;
            break;
        case 4:
            message = R.string.calibration_step4;
            cal_command = 6;
            button = R.string.next;
            break;
        case 5:
            // Resetting step to 0 means the next Retry press advances to step 1, which clears the
            // graph and restarts the sequence.
            step = 0;
            message = R.string.calibration_fail;
            button = R.string.retry;
            break;
        case 6:
            message = R.string.calibration_success;
            cal_command = 8;
            button = R.string.ok;
            break;
        default:
            step = 0;
            message = R.string.calibration_intro;
            button = R.string.ok;
            break;
        }

        // Steps 0 and 5 leave cal_command at 0 and send nothing to the device.
        if (cal_command != 0) {
            XGPSParser.getInstance().requestCalibrationCommand(cal_command);
        }

        String infoString;
        if ((message == R.string.calibration_fail) || (message == R.string.calibration_success)) {
            float gain = XGPSParser.getInstance().getCalFieldStrength();
            infoString = getResources().getString(message, gain);
        } else {
            infoString = getResources().getString(message);
        }
        mCalibrationMessage.setText(infoString);
        mBtnOK.setText(button);
    }

    private void calibrateNext() {
        step++;

        // Step 5 becomes 6 when bit 0 or bit 1 of the result flags is set and the gain lies
        // strictly between 5 and 300. For example, flags 2 with gain 42.0 gives success; flags 1
        // with gain 300.0, or flags 0, stays at failure.
        if (step == 5) {
            int resultFlags = XGPSParser.getInstance().getCalResultFlags();
            boolean magXFail = false;
            boolean magYFail = false;
            double gain = XGPSParser.getInstance().getCalFieldStrength();

            if ((resultFlags & 1) != 0) {
                magXFail = true;
            }
            if ((resultFlags & 2) != 0) {
                magYFail = true;
            }

            if ((magXFail || magYFail) &&
                    (gain > 5.) && (gain < 300.)) {
                // success step
                step = 6;
            }
        } else if (step == 7) {
            // Don't go past the end.
            this.finish();
        }

        // finish does not return early, so this guard keeps step 7 out of calibrationMessage,
        // whose default case would reset to the intro.
        if (step < 7) {
            calibrationMessage();
        }
    }

    /**
     * setPackage limits the action-based intent to this app, and BIND_AUTO_CREATE starts the
     * service if it is not running.
     */
    public void startBindService() {
        stop = false;
        Intent service = new Intent();
        service.setAction("com.obdetia.xgps190.gpsmanager.intent.action.START_GPS_PROVIDER");
        service.setPackage(getPackageName());
        bindService(service, mConnection, Context.BIND_AUTO_CREATE);
    }

    public void stopBindService() {
        stop = true;
        if (mBound) {
            unbindService(mConnection);
        }
    }

    /**
     * Sends a what code with a Bundle payload; when not bound the message is silently dropped, and
     * a RemoteException is only printed.
     */
    public void send(int which, Bundle bundle) {
        if (mBound && mService != null) {
            Message msg = Message.obtain(null, which, 0, 0);
            msg.setData(bundle);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void send(int which, Object object) {
        if (mBound && mService != null) {
            Message msg = Message.obtain(null, which, object);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
