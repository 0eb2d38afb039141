/*
 * Exercises ComputerManagerService through the binder it returns when bound from the application
 * context. HostStub hosts listen on loopback, and StandIns supplies accounts, rentals and the
 * backend clock. Each test creates StandIns first, sets up the hosts it needs, and only then calls
 * bindService, which waits for both the binder and waitForReady. Rented PCs appear through
 * startPolling and are awaited by their state; PCs added by address go through
 * addComputerBlocking. Pairing and app listing use an NvHTTP built from the service's
 * ComputerDetails, and notification texts are read from Robolectric's NotificationManager shadow.
 */
package com.limelight.computers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.limelight.StandIns;
import com.limelight.binding.PlatformBinding;
import com.limelight.moonlight.constant.DeviceConstant;
import com.limelight.moonlight.model.entity.DeviceOrderInfo;
import com.limelight.moonlight.model.entity.UserInfo;
import com.limelight.moonlight.service.Device.DeviceService;
import com.limelight.moonlight.service.Device.DeviceServiceInterface;
import com.limelight.nvstream.http.ComputerDetails;
import com.limelight.nvstream.http.NvApp;
import com.limelight.nvstream.http.NvHTTP;
import com.limelight.nvstream.http.PairingManager;
import com.limelight.utils.ServerHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import host.HostStub;

/** The host side through ComputerManagerService's binder, bound as the app binds it. */
@RunWith(RobolectricTestRunner.class)
public class ComputerManagerServiceTest {
    private StandIns standIns;
    /**
     * Kept so that a test can destroy the service and bind a new one.
     */
    private ServiceController<ComputerManagerService> service;
    /**
     * Written from the ServiceConnection callback and read by the test thread through waitFor.
     */
    private ComputerManagerService.ComputerManagerBinder binder;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    private void bindService() throws InterruptedException {
        // provideServices returns the controller kept in the service field. BIND_AUTO_CREATE then
        // makes the bind create the service if it isn't running yet.
        service = standIns.provideServices();
        Application app = RuntimeEnvironment.getApplication();
        app.bindService(new Intent(app, ComputerManagerService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder b) {
                // The cast holds because the service runs in the test's own process, so the binder
                // object arrives as is.
                binder = (ComputerManagerService.ComputerManagerBinder) b;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // No binder call may happen before both waits: first until the connection has delivered
        // the binder, then until waitForReady returns.
        StandIns.waitFor("the binder", () -> binder != null);
        binder.waitForReady();
    }

    private ComputerDetails.State stateOf(String name) {
        ComputerDetails c = binder.getComputer(name);
        // Returns null for a name the service doesn't know, so the waitFor conditions can compare
        // a PC that isn't there yet without failing.
        return c != null ? c.state : null;
    }

    /** A PC added by address, as the home screen adds it. */
    private static ComputerDetails byAddress(int port) {
        // Each call builds a new ComputerDetails, so a test can change one copy (as withoutOrder
        // does) without affecting the others.
        ComputerDetails details = new ComputerDetails();
        details.orderInfo = new DeviceOrderInfo();
        details.orderInfo.setBillingType(DeviceConstant.BillingTypes.Manual.getValue());
        details.orderInfo.setStartedAt(new Date());
        details.orderInfo.setStatus(DeviceConstant.OrderStatus.ONGOING.getValue());
        details.manualAddress = new ComputerDetails.AddressTuple("127.0.0.1", port);
        return details;
    }

    private NvHTTP http(ComputerDetails c) throws Exception {
        // Uses the same unique id as the service's binder, with the PC's current address, HTTPS
        // port and stored server certificate.
        return new NvHTTP(ServerHelper.getCurrentAddressFromComputer(c), c.httpsPort, binder.getUniqueId(),
                c.serverCert, PlatformBinding.getCryptoProvider(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void rentedDeviceIsPolledOnlineAndGoesOfflineWhenItsHostStops() throws Exception {
        HostStub host = standIns.cloudHost("CloudPC-A");
        standIns.rent(standIns.logIn("alice", "BONUS500"));
        bindService();
        // The listener does nothing; the tests read each state through getComputer instead.
        binder.startPolling(details -> { });

        StandIns.waitFor("the rented PC online", () -> stateOf("CloudPC-A") == ComputerDetails.State.ONLINE);
        // A PC that comes from a rental is marked as a bought device.
        assertTrue(binder.getComputer("CloudPC-A").isBuyDevice());

        host.stop();
        StandIns.waitFor("the backend's OFFLINE", () -> stateOf("CloudPC-A") == ComputerDetails.State.OFFLINE);
    }

    @Test
    public void pcAddedByAddressIsAddedOnlyWhenAHostAnswersThere() throws Exception {
        // Port 0 lets the system pick a free port, which host.port() reports afterwards.
        HostStub host = new HostStub("HomePC").start("127.0.0.1", 0);
        standIns.hosts.add(host);
        bindService();

        assertTrue(binder.addComputerBlocking(byAddress(host.port())));
        // The PC is already ONLINE when addComputerBlocking returns, without startPolling being
        // called.
        assertEquals(ComputerDetails.State.ONLINE, stateOf("HomePC"));

        host.stop();
        // With the host stopped, nothing answers at that port, so adding by the same address
        // returns false; the copy with no order info also returns false.
        assertFalse(binder.addComputerBlocking(byAddress(host.port())));
        ComputerDetails withoutOrder = byAddress(host.port());
        withoutOrder.orderInfo = null;
        assertFalse(binder.addComputerBlocking(withoutOrder));
        // A new DeviceOrderInfo reports a null status in its toString.
        assertTrue(new DeviceOrderInfo().toString().contains("status=null"));
    }

    @Test
    public void pairingChecksThePinThatTheBackendHandsToTheHost() throws Exception {
        HostStub host = standIns.cloudHost("CloudPC-B");
        long orderId = standIns.rent(standIns.logIn("bob", "BONUS500"));
        bindService();
        binder.startPolling(details -> { });
        StandIns.waitFor("the rented PC online", () -> stateOf("CloudPC-B") == ComputerDetails.State.ONLINE);
        ComputerDetails pc = binder.getComputer("CloudPC-B");
        NvHTTP http = http(pc);

        // The host expects 1111, so pairing with 2222 is reported as PIN_WRONG rather than failing
        // outright.
        host.enterPin("1111");
        assertEquals(PairingManager.PairState.PIN_WRONG, http.getPairingManager().pair(http.getServerInfo(true), "2222"));

        String pin = PairingManager.generatePinString();
        CompletableFuture<Boolean> sent = new CompletableFuture<>();
        // The PIN reaches the host through the backend's sendPin for this order, not through
        // enterPin.
        new DeviceService().sendPin(orderId, pin, new DeviceServiceInterface.SendPinCallback() {
            @Override
            public void onSuccess(Boolean isSuc) {
                sent.complete(isSuc);
            }

            @Override
            public void onFailure(String message) {
                // A failure becomes an AssertionError. sent.get then throws it wrapped, and a
                // missing reply fails the test after the 10-second timeout.
                sent.completeExceptionally(new AssertionError(message));
            }
        });
        assertTrue(sent.get(10, TimeUnit.SECONDS));
        PairingManager pm = http.getPairingManager();
        assertEquals(PairingManager.PairState.PAIRED, pm.pair(http.getServerInfo(true), pin));
        // The certificate stored after pairing must match, byte for byte, the one the host
        // presents.
        assertArrayEquals(host.certificate(), pm.getPairedCert().getEncoded());
        assertEquals(PairingManager.PairState.PAIRED, http.getPairState());

        // After unpair the host reports NOT_PAIRED again, so the earlier pairing was not only held
        // on the client side.
        http.unpair();
        assertEquals(PairingManager.PairState.NOT_PAIRED, http.getPairState());
    }

    @Test
    public void pairedHostListsItsApps() throws Exception {
        HostStub host = new HostStub("HomePC").start("127.0.0.1", 0);
        standIns.hosts.add(host);
        bindService();
        assertTrue(binder.addComputerBlocking(byAddress(host.port())));
        ComputerDetails pc = binder.getComputer("HomePC");
        NvHTTP http = http(pc);

        String pin = PairingManager.generatePinString();
        // For a home PC the test enters the PIN on the host directly, standing for the user typing
        // it.
        host.enterPin(pin);
        assertEquals(PairingManager.PairState.PAIRED, http.getPairingManager().pair(http.getServerInfo(true), pin));

        List<NvApp> apps = binder.getAppList(pc);
        assertNotNull(apps);
        // Desktop comes first in a list of two apps.
        assertEquals("Desktop", apps.get(0).getAppName());
        assertEquals(2, apps.size());
    }

    @Test
    public void hostsComeBackAfterTheServiceRestarts() throws Exception {
        HostStub host = new HostStub("HomePC").start("127.0.0.1", 0);
        standIns.hosts.add(host);
        bindService();
        assertTrue(binder.addComputerBlocking(byAddress(host.port())));
        // Polling is stopped before the service is destroyed.
        binder.stopPolling();
        service.destroy();
        // Clearing standIns.service means the PC found after rebinding must come from what the
        // first service stored, not from that object's memory.
        standIns.service = null;

        bindService();
        ComputerDetails restored = binder.getComputer("HomePC");
        assertNotNull(restored);
        assertEquals(new ComputerDetails.AddressTuple("127.0.0.1", host.port()), restored.manualAddress);
        // Both the manual address and the Manual billing type are restored.
        assertEquals(DeviceConstant.BillingTypes.Manual.getValue(), (int) restored.orderInfo.getBillingType());
    }

    /** The texts of the notifications that the app has posted. */
    private static List<String> notices() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> texts = new ArrayList<>();
        // Collects the EXTRA_TEXT of every notification the shadow has recorded, in the order the
        // shadow returns them.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        return texts;
    }

    private void waitForAnotherPoll(String name) throws InterruptedException {
        // Keeps the current DeviceOrderInfo reference and waits until the binder reports a
        // different object. The comparison is by identity, not by field values.
        DeviceOrderInfo seen = binder.getComputer(name).orderInfo;
        StandIns.waitFor("another poll of " + name, () -> binder.getComputer(name).orderInfo != seen);
    }

    @Test
    public void ordersNearTheirEndPostOneNoticeEach() throws Exception {
        standIns.cloudHost("CloudPC-A");
        standIns.cloudHost("CloudPC-B");
        UserInfo user = standIns.logIn("alice", "WELCOME100");
        standIns.rent(user);
        standIns.rent(user, DeviceConstant.BillingTypes.BYDAY.getValue(), 102);
        // 100 coins, less 3 for the first hour and 50 for the day: 16 hours of pay-per-use in all.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bindService();
        binder.startPolling(details -> { });
        StandIns.waitFor("both PCs online", () -> stateOf("CloudPC-A") == ComputerDetails.State.ONLINE
                && stateOf("CloudPC-B") == ComputerDetails.State.ONLINE);
        // No notice is expected before the clock moves.
        assertTrue(notices().isEmpty());

        // Advances by 16 hours less 4 minutes, which is 57,360,000 ms. That leaves the pay-per-use
        // balance within 5 minutes of running out.
        standIns.backend.advanceClock(16 * 3600_000L - 4 * 60_000L);
        StandIns.waitFor("the balance notice", () -> !notices().isEmpty());
        // Both PCs are polled again after the first notice, so a single notice in the list shows
        // the later polls didn't post it a second time.
        waitForAnotherPoll("CloudPC-A");
        waitForAnotherPoll("CloudPC-B");
        assertEquals(List.of("当前金币余额可用时长已不足5分钟，请尽快续费充值。"), notices());

        // A further 8 hours brings the total to 24 hours less 4 minutes, so CloudPC-B's day
        // package is within 5 minutes of its end.
        standIns.backend.advanceClock(8 * 3600_000L);
        StandIns.waitFor("the day package's notice", () -> notices().size() == 2);
        // Waits for one more poll of CloudPC-B before recounting, so a repeated notice would show
        // up as a third entry.
        waitForAnotherPoll("CloudPC-B");
        assertEquals(2, notices().size());
        assertTrue(notices().contains("当前 CloudPC-B 机器剩余时长已不足5分钟，请尽快续费充值。"));
    }
}
