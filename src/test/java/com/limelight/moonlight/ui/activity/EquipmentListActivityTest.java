/*
 * Drives EquipmentListActivity under Robolectric, with a fresh StandIns per test whose services
 * are started in setUp and stopped in tearDown after the activity is paused, stopped and
 * destroyed. Each test first sets up backend state through StandIns (cloud hosts, a login with a
 * coupon's coins, rentals), then opens the screen. Loading is asynchronous, so the tests poll with
 * StandIns.waitFor until the cards or states appear. They then click cards and buttons and check
 * the shown texts, toasts, dialogs and started activities. Backend records such as orders, balance
 * and countdowns are checked through standIns.call with the user's token. Helpers find cards by
 * walking the children of ll_card_equipment_content, so a card's index in cardNames matches its
 * index in card.
 */
package com.limelight.moonlight.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.limelight.Game;
import com.limelight.R;
import com.limelight.StandIns;
import com.limelight.computers.ComputerManagerService;
import com.limelight.moonlight.base.UserManager;
import com.limelight.moonlight.constant.DeviceConstant;
import com.limelight.moonlight.model.entity.DeviceOrderInfo;
import com.limelight.moonlight.model.entity.UserInfo;
import com.limelight.nvstream.http.ComputerDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import host.HostStub;

/** The device list screen against the backend and host stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class EquipmentListActivityTest {
    private StandIns standIns;
    private ActivityController<EquipmentListActivity> controller;
    private EquipmentListActivity activity;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns();
        standIns.provideServices();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // controller stays null when a test fails before open; the activity is torn down
            // before the StandIns services it talks to are stopped.
            controller.pause().stop().destroy();
        }
        standIns.stop();
    }

    /**
     * setup() carries the activity through create, start and resume, so the screen begins loading
     * as soon as this returns.
     */
    private void open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EquipmentListActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        controller = Robolectric.buildActivity(EquipmentListActivity.class, intent).setup();
        activity = controller.get();
    }

    /**
     * Children without a tv_equipment_name view are skipped, so only real cards are counted; names
     * keep child order so indexOf gives the index that card(int) expects.
     */
    private List<String> cardNames() {
        List<String> names = new ArrayList<>();
        LinearLayout cards = activity.findViewById(R.id.ll_card_equipment_content);
        for (int i = 0; i < cards.getChildCount(); i++) {
            TextView name = cards.getChildAt(i).findViewById(R.id.tv_equipment_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private View card(int index) {
        return ((LinearLayout) activity.findViewById(R.id.ll_card_equipment_content)).getChildAt(index);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ComputerDetails selected() {
        // Read straight from the adapter field rather than from the views, so state changes show
        // up even when no text changes.
        return activity.equipmentCardAdapter.getSelectedComputerDetails();
    }

    private void waitForSelectedState(ComputerDetails.State state) throws InterruptedException {
        StandIns.waitFor("the selected PC " + state, () -> selected() != null && selected().state == state);
    }


    /**
     * One CloudPC-A rented with the default billing by a user who redeemed BONUS500; returns once
     * the card is on screen, so callers can click card 0.
     */
    private UserInfo rentedDeviceOpen() throws Exception {
        standIns.cloudHost("CloudPC-A");
        UserInfo user = standIns.logIn("alice", "BONUS500");
        standIns.rent(user);
        open(null);
        StandIns.waitFor("the card", () -> cardNames().contains("CloudPC-A"));
        return user;
    }

    private JSONObject orders(UserInfo user) throws Exception {
        // An empty JSON body; the backend finds the orders by the token alone.
        return standIns.call("/user/getAllDeviceOrderInfoByUserId", user.getToken(), "{}");
    }

    @Test
    public void newDeviceAppearsAfterAPurchase() throws Exception {
        standIns.cloudHost("CloudPC-A");
        UserInfo user = standIns.logIn("alice", "BONUS500");
        open(null);
        // Before any rental the empty-state container is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cl_empty_state_container).getVisibility());

        standIns.rent(user);
        // extra_fast_refresh is the extra the selection screen puts on its intent after a
        // purchase; setting it and cycling pause and resume has the screen come back as it would
        // after buying.
        Intent purchase = new Intent().putExtra("extra_fast_refresh", true);
        activity.setIntent(purchase);
        controller.pause().resume();
        StandIns.waitFor("the new card", () -> cardNames().equals(List.of("CloudPC-A")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cl_has_state_container).getVisibility());
    }

    /** A pay-per-use PC on CloudPC-A and a day package on CloudPC-B, bought with that coupon's coins. */
    private void timingAndDailyOrders(String coupon) throws Exception {
        standIns.cloudHost("CloudPC-A");
        standIns.cloudHost("CloudPC-B");
        UserInfo user = standIns.logIn("alice", coupon);
        standIns.rent(user);
        // A day package priced by id 102 on the second host, alongside the default rental on the
        // first.
        standIns.rent(user, DeviceConstant.BillingTypes.BYDAY.getValue(), 102);
    }

    @Test
    public void selectingACardShowsItsBilling() throws Exception {
        timingAndDailyOrders("BONUS500");
        open(null);
        StandIns.waitFor("both cards", () -> cardNames().size() == 2);
        // Before any click the panel shows CloudPC-A's pay-per-use order, with the checkout button
        // labelled for it.
        assertEquals("按量计费", text(R.id.tv_billing_method));
        assertEquals("结算关机", text(R.id.btn_checkout_shutdown));

        // Clicked by name, since the test does not assume which order the two cards load in.
        card(cardNames().indexOf("CloudPC-B")).performClick();
        assertEquals("CloudPC-B", selected().name);
        assertEquals("包天", text(R.id.tv_billing_method));
        assertEquals("剩余时长", text(R.id.text_usage_time));
        // For the day package, the usage label and the checkout button both change text.
        assertEquals("续费", text(R.id.btn_checkout_shutdown));
        // The bitrate shown for CloudPC-B's order.
        assertEquals("20.0", text(R.id.tv_video_bitrate));
    }

    @Test
    public void connectPairsThroughTheBackendThenStartsTheDesktop() throws Exception {
        rentedDeviceOpen();
        waitForSelectedState(ComputerDetails.State.ONLINE);

        // Card 0 is already selected and online, so this single click connects.
        card(0).performClick();
        StandIns.waitFor("the stream screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent stream = shadowOf(activity).getNextStartedActivity();
        assertEquals(Game.class.getName(), stream.getComponent().getClassName());
        assertEquals("Desktop", stream.getStringExtra(Game.EXTRA_APP_NAME));
        // A non-empty server certificate shows pairing finished before the stream screen was
        // started.
        assertTrue(stream.getByteArrayExtra(Game.EXTRA_SERVER_CERT).length > 0);
    }

    @Test
    public void wrongPinOnAPcAddedByAddressIsRefused() throws Exception {
        // A separate host on loopback with a free port, added by address rather than through a
        // cloud rental.
        HostStub host = new HostStub("HomePC").start("127.0.0.1", 0);
        standIns.hosts.add(host);
        // Binding the service directly gives access to addComputerBlocking without the activity.
        ComputerManagerService.ComputerManagerBinder binder =
                (ComputerManagerService.ComputerManagerBinder) standIns.service.get().onBind(null);
        StandIns.waitFor("the discovery service", () -> true);
        binder.waitForReady();
        ComputerDetails pc = new ComputerDetails();
        pc.orderInfo = new DeviceOrderInfo();
        // A manual order, ongoing and started now, lets the screen treat the address-added PC as
        // usable.
        pc.orderInfo.setBillingType(DeviceConstant.BillingTypes.Manual.getValue());
        pc.orderInfo.setStartedAt(new Date());
        pc.orderInfo.setStatus(DeviceConstant.OrderStatus.ONGOING.getValue());
        pc.manualAddress = new ComputerDetails.AddressTuple("127.0.0.1", host.port());
        // Must return true, meaning the host was reached and added.
        assertTrue(binder.addComputerBlocking(pc));
        open(null);
        StandIns.waitFor("the card", () -> cardNames().contains("HomePC"));
        waitForSelectedState(ComputerDetails.State.ONLINE);

        card(0).performClick();
        StandIns.waitFor("the PIN dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Pulls the first run of four digits out of the dialog message; (?s) lets .* cross line
        // breaks and the lazy .*? stops at the first run, so "Enter 4821 on the PC" gives "4821".
        String shownPin = message.replaceAll("(?s).*?(\\d{4}).*", "$1");
        // Always a PIN different from the shown one: 0000 unless the shown PIN is 0000, then 1111.
        host.enterPin(shownPin.equals("0000") ? "1111" : "0000");
        StandIns.waitForToast(activity.getString(R.string.pair_incorrect_pin));
        // A refused PIN must not start the stream screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void offlineHostIsNotConnected() throws Exception {
        rentedDeviceOpen();
        waitForSelectedState(ComputerDetails.State.ONLINE);
        // Stopping the host must flip the selected card to OFFLINE before the click is tried.
        standIns.hosts.get(0).stop();
        waitForSelectedState(ComputerDetails.State.OFFLINE);

        card(0).performClick();
        assertEquals("设备离线", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void ordersThatRanOutOfCoinsOrExpiredDoNotConnect() throws Exception {
        timingAndDailyOrders("WELCOME100");
        // Moves the backend's clock forward 48 hours (172,800,000 ms); with only WELCOME100's
        // coins, neither order stays ongoing after that.
        standIns.backend.advanceClock(48 * 3600_000L);
        open(null);
        StandIns.waitFor("both orders refreshed", () -> {
            // Copied before checking, then both orders must have left the ongoing status.
            List<EquipmentListActivity.ComputerObject> items = new ArrayList<>(activity.equipmentCardAdapter.getItems());
            return items.size() == 2 && items.stream().allMatch(o -> o.details.orderInfo.getStatus()
                    != DeviceConstant.OrderStatus.ONGOING.getValue());
        });

        int timing = cardNames().indexOf("CloudPC-A");
        // The first click selects the card and the second asks to connect, as in the connect test
        // where card 0 was already selected.
        card(timing).performClick();
        card(timing).performClick();
        // The pay-per-use order is refused for lack of coins.
        assertEquals("金币数量不足，请及时充值！！！", ShadowToast.getTextOfLatestToast());

        int daily = cardNames().indexOf("CloudPC-B");
        card(daily).performClick();
        card(daily).performClick();
        // The day package is refused because it expired.
        assertEquals("您的订单到期，请及时续费！！！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkoutClosesTheOrderAfterConfirming() throws Exception {
        UserInfo user = rentedDeviceOpen();

        activity.findViewById(R.id.btn_checkout_shutdown).performClick();
        // The checkout only happens after the confirm dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.waitFor("the card removed", () -> cardNames().isEmpty());
        // Besides the card leaving the screen, the backend must have no orders left for the user.
        assertTrue(orders(user).getJSONArray("data").isEmpty());
    }

    @Test
    public void longPressForceDeletesWithoutConnecting() throws Exception {
        UserInfo user = rentedDeviceOpen();

        // true means the long press was handled, which opens the force-delete dialog instead of
        // connecting.
        assertTrue(card(0).performLongClick());
        StandIns.waitFor("the force-delete dialog", () -> activity.getFragmentManager().findFragmentByTag("force_delete_equipment_dialog") != null);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("force_delete_equipment_dialog");
        dialog.getDialog().findViewById(R.id.tv_force_delete_confirm).performClick();
        assertEquals(activity.getString(R.string.force_delete_success), ShadowToast.getTextOfLatestToast());
        StandIns.waitFor("the card removed", () -> cardNames().isEmpty());
        assertTrue(orders(user).getJSONArray("data").isEmpty());
        // Deleting by long press must never start the stream screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Opens the renew dialog from the checkout button, which is labelled renew for a day package,
     * and waits for its prices to load.
     */
    private AlertDialog openRenewDialog() throws Exception {
        waitForSelectedState(ComputerDetails.State.ONLINE);
        activity.findViewById(R.id.btn_checkout_shutdown).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView total = dialog.findViewById(R.id.tv_renew_number_of_gold);
        // 3 is the first total shown once prices arrive, before any choice is made.
        StandIns.waitFor("the renew prices", () -> total.getText().toString().equals("3"));
        dialog.findViewById(R.id.tv_daily_rental).performClick();
        dialog.findViewById(R.id.btn_increase).performClick();
        // Choosing the daily rental and pressing increase once sets the total to 100, the renewal
        // charge checked below.
        assertEquals("100", total.getText().toString());
        return dialog;
    }

    /** A day package rented with the coins of that coupon, its card on the screen. */
    private UserInfo dailyOrderOpen(String coupon) throws Exception {
        standIns.cloudHost("CloudPC-A");
        UserInfo user = standIns.logIn("alice", coupon);
        // Uses price id 102, the same day package as timingAndDailyOrders.
        standIns.rent(user, DeviceConstant.BillingTypes.BYDAY.getValue(), 102);
        open(null);
        StandIns.waitFor("the card", () -> cardNames().contains("CloudPC-A"));
        return user;
    }

    @Test
    public void renewalChargesTheChosenPackage() throws Exception {
        UserInfo user = dailyOrderOpen("BONUS500");
        openRenewDialog().findViewById(R.id.dialog_renew_ok).performClick();
        StandIns.waitForToast("续费成功，请重新链接后生效。");
        JSONObject balance = standIns.call("/user/getUserInfoById", user.getToken(), "{}");
        // 500 from BONUS500, minus 50 for the day package dailyOrderOpen rented, minus 100 for the
        // renewal, leaves 350.
        assertEquals(500 - 50 - 100, balance.getJSONObject("data").getIntValue("balance"));
    }

    @Test
    public void renewalThatTheBackendRefusesIsReported() throws Exception {
        // WELCOME100 gives 100 coins; after 50 for the day package only 50 remain, less than the
        // renewal's 100, so the backend refuses.
        dailyOrderOpen("WELCOME100");
        openRenewDialog().findViewById(R.id.dialog_renew_ok).performClick();
        StandIns.waitForToast("金币不足，请先充值");
    }

    @Test
    public void repairAndForceRestartResetTheHost() throws Exception {
        rentedDeviceOpen();
        waitForSelectedState(ComputerDetails.State.ONLINE);
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        for (int button : new int[]{R.id.btn_repair_connect, R.id.btn_force_restart}) {
            // Reset to a known non-empty value before each button so the wait below can only pass
            // once that button's restart clears it.
            prefs.edit().putString("feature_configuration", "cached").commit();
            activity.findViewById(button).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The wait ends once the stored configuration has been emptied.
            StandIns.waitFor("the host restarted", () -> prefs.getString("feature_configuration", null).isEmpty());
        }
    }

    @Test
    public void hangUpCountdownTogglesAndShowsTheTimeLeft() throws Exception {
        UserInfo user = rentedDeviceOpen();
        TextView toggle = activity.findViewById(R.id.btn_countdown_toggle);
        // The countdown starts switched off.
        assertEquals(activity.getString(R.string.countdown_btn_hangup_off), toggle.getText().toString());

        toggle.performClick();
        StandIns.waitForToast(activity.getString(R.string.countdown_hangup_started, 30));
        // Accepts 30:00 or 29:50 to 29:59, since a few seconds may pass before the text is read.
        StandIns.waitFor("the time left", () -> text(R.id.tv_countdown_remaining).matches("已关闭挂机，(30:00|29:5\\d) 后自动结算"));
        // The backend must now hold exactly one active countdown for the user.
        assertEquals(1, standIns.call("/device/getUserActiveCountdowns", user.getToken(), "{}").getJSONArray("data").size());

        toggle.performClick();
        StandIns.waitForToast(activity.getString(R.string.countdown_hangup_turned_off));
        // Switching off removes the countdown on the backend as well.
        assertTrue(standIns.call("/device/getUserActiveCountdowns", user.getToken(), "{}").getJSONArray("data").isEmpty());

        // The network drops once the request is out, so the list refresh after the reply fails.
        ShadowConnectivityManager network = shadowOf(activity.getSystemService(ConnectivityManager.class));
        toggle.performClick();
        // Dropped only after the click, so the toggle request itself still gets through and the
        // started toast still appears.
        network.setDefaultNetworkActive(false);
        StandIns.waitForToast(activity.getString(R.string.countdown_hangup_started, 30));
        // With the network back, the toggle must still switch off, so the failed refresh did not
        // leave the toggle out of step.
        network.setDefaultNetworkActive(true);
        toggle.performClick();
        StandIns.waitForToast(activity.getString(R.string.countdown_hangup_turned_off));
    }

    @Test
    public void balanceMicrophoneAndLogout() throws Exception {
        rentedDeviceOpen();
        // 497 is 500 from BONUS500 minus 3 for the rental, the per-hour price the selection screen
        // shows by default.
        StandIns.waitFor("the balance", () -> text(R.id.tv_my_gold_coins).equals("497"));

        View mic = activity.findViewById(R.id.btn_microphone);
        mic.performClick();
        // The default true means a false here proves the click wrote the preference.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("checkbox_enable_mic", true));
        assertEquals(activity.getString(R.string.mic_disabled), mic.getContentDescription());

        // The user logs out from the personal center, while this screen waits behind it.
        controller.pause();
        EquipmentListActivity.requestClearOnLogout(activity);
        UserManager.logout();
        // Resuming must clear the cards left over from the logged-out user.
        controller.resume();
        StandIns.waitFor("the list cleared", () -> cardNames().isEmpty());
        assertNotEquals(View.GONE, activity.findViewById(R.id.cl_empty_state_container).getVisibility());
    }
}
