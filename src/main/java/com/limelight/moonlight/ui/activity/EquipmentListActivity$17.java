/*
 * Runs the pairing flow for one computer off the UI thread. It pauses computer polling and opens
 * an HTTP connection to the host. If the host already reports PAIRED, pairing is skipped;
 * otherwise a PIN is generated and used to pair. Depending on the order's billing type, the PIN is
 * either shown to the user or sent to the server from a separate thread after a delay. Every
 * outcome becomes an error message plus an open-app-list flag. The progress dialog is dismissed
 * before the UI thread shows the error, opens the app list, or resumes polling.
 */
package com.limelight.moonlight.ui.activity;

import com.limelight.R;
import com.limelight.binding.PlatformBinding;
import com.limelight.moonlight.base.UserManager;
import com.limelight.moonlight.constant.DeviceConstant;
import com.limelight.moonlight.service.Device.DeviceService;
import com.limelight.nvstream.http.ComputerDetails;
import com.limelight.nvstream.http.NvHTTP;
import com.limelight.nvstream.http.PairingManager;
import com.limelight.utils.Dialog;
import com.limelight.utils.ServerHelper;
import com.limelight.utils.SpinnerDialog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 异步配对设备
 */
class EquipmentListActivity$17 implements Runnable {
    final EquipmentListActivity activity;

    /**
     * Progress dialog for the pairing wait. It is dismissed on the logged-out early return and at
     * the end of run, and it is also handed to the PIN-sending callback.
     */
    final SpinnerDialog dialog;

    final ComputerDetails computer;

    /**
     * @param activity 设备列表界面
     * @param computer 计算机
     * @param dialog   进度条
     */
    EquipmentListActivity$17(EquipmentListActivity activity, ComputerDetails computer, SpinnerDialog dialog) {
        this.activity = activity;
        this.computer = computer;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        String pinStr = "";
        String errorMsg = null;
        // Set only when the host ends up paired. At the end it chooses opening the app list over
        // resuming polling.
        boolean testUrl = false;
        try {
            // Stop updates and wait while pairing
            activity.stopComputerUpdates(true);

            // The connection is built from the computer's current address, its HTTPS port, this
            // client's unique id from the manager binder, and the computer's stored server
            // certificate.
            NvHTTP httpConn = new NvHTTP(ServerHelper.getCurrentAddressFromComputer(computer),
                    computer.httpsPort, activity.managerBinder.getUniqueId(), computer.serverCert,
                    PlatformBinding.getCryptoProvider(activity));

            if (httpConn.getPairState() == PairingManager.PairState.PAIRED) {
                // Already paired, open the app list
                testUrl = true;
            } else {
                String pin;
                // The PIN is also held in a local that is never reassigned, so the delayed sending
                // lambda below can capture it.
                pin = pinStr = PairingManager.generatePinString();
                // For Manual and AUTODISCOVERED billing types, the user types this PIN on the
                // host. Every other type takes the server path further down.
                if (computer.orderInfo.getBillingType() == DeviceConstant.BillingTypes.Manual.getValue() || computer.orderInfo.getBillingType() == DeviceConstant.BillingTypes.AUTODISCOVERED.getValue()) {
                    // Show the PIN so the user can enter it on the host
                    Dialog.displayDialog(activity,
                            activity.getResources().getString(R.string.pair_pairing_title),
                            activity.getResources().getString(R.string.pair_pairing_msg) + " " + pinStr +
                                    "\n\n" + activity.getResources().getString(R.string.pair_pairing_help), false);
                }

                PairingManager pairingManager = httpConn.getPairingManager();

                // Returning here bypasses the shared ending, so the progress dialog is dismissed
                // and polling restarted here instead.
                if (UserManager.getToken() == null) {
                    // Logged out: no pairing, so close the progress dialog and resume polling
                    dialog.dismiss();
                    activity.runOnUiThread(activity::startComputerUpdates);
                    return;
                }
                // This condition is the exact negation of the one above: exactly one PIN delivery
                // path runs.
                if (computer.orderInfo.getBillingType() != DeviceConstant.BillingTypes.Manual.getValue() && computer.orderInfo.getBillingType() != DeviceConstant.BillingTypes.AUTODISCOVERED.getValue()) {
                    // Other billing types: send the PIN to the server after a short delay
                    new Thread(() -> {
                        try {
                            // The thread is started before pair() below, so pairing begins first
                            // and the PIN reaches the server about 5000 ms later. Any exception is
                            // only printed and does not change the pairing result.
                            Thread.sleep(5000);
                            DeviceService deviceService = new DeviceService();
                            deviceService.sendPin(computer.orderInfo.getOrderId(), pin,
                                    new EquipmentListActivity$17$1(this, computer, dialog));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }).start();

                }
                // Blocks until the host answers pairing with this PIN. A state not handled below
                // leaves errorMsg null and testUrl false, so the ending only resumes polling.
                PairingManager.PairState pairState = pairingManager.pair(httpConn.getServerInfo(true), pinStr);
                if (pairState == PairingManager.PairState.PIN_WRONG) {
                    errorMsg = activity.getResources().getString(R.string.pair_incorrect_pin);
                } else if (pairState == PairingManager.PairState.FAILED) {
                    // A nonzero runningGameId reports the host as busy in a game, which is given
                    // as the failure reason.
                    if (computer.runningGameId != 0) {
                        errorMsg = activity.getResources().getString(R.string.pair_pc_ingame);
                    } else {
                        errorMsg = activity.getResources().getString(R.string.pair_fail);
                    }
                } else if (pairState == PairingManager.PairState.ALREADY_IN_PROGRESS) {
                    errorMsg = activity.getResources().getString(R.string.pair_already_in_progress);
                } else if (pairState == PairingManager.PairState.PAIRED) {
                    // Just navigate to the app view without displaying a toast
                    testUrl = true;

                    // Pin this certificate for later HTTPS use
                    X509Certificate serverCert = pairingManager.getPairedCert();
                    // The new certificate is stored on the manager's copy and on this instance,
                    // and the manager's cached state for that name is invalidated.
                    activity.managerBinder.getComputer(computer.name).serverCert = serverCert;
                    activity.managerBinder.invalidateStateForComputer(computer.name);
                    computer.serverCert = serverCert;
                }
            }

        } catch (UnknownHostException e) {
            // UnknownHostException and FileNotFoundException are both IOExceptions, so these
            // specific catches must stay ahead of the general one.
            errorMsg = activity.getResources().getString(R.string.error_unknown_host);
        } catch (FileNotFoundException e) {
            errorMsg = activity.getResources().getString(R.string.error_404);
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            // The raw exception text is shown, or the pairing failure text when it has none.
            errorMsg = e.getMessage() != null ? e.getMessage() : activity.getResources().getString(R.string.pair_fail);
        }

        String finalMessage = errorMsg;
        boolean finalTestUrl = testUrl;
        // The dialog is dismissed from this worker thread before the outcome is posted to the UI
        // thread.
        dialog.dismiss();
        activity.runOnUiThread(() -> {
            // An error takes precedence over opening the app list. Failure resumes computer
            // polling so the list keeps refreshing.
            if (finalMessage != null && !finalMessage.isEmpty()) {
                Dialog.displayDialog(activity,
                        activity.getResources().getString(R.string.conn_error_title),
                        finalMessage, false);
                activity.startComputerUpdates();
            } else if (finalTestUrl) {
                activity.doAppList(computer);
            } else {
                activity.startComputerUpdates();
            }
        });
    }
}
