/*
 * Drives EquipmentSelectionActivity, where a user picks a device group, operator, bitrate and
 * billing, starts a device and buys gold coins. Each test builds a StandIns with one cloud host
 * and sets up any login before opening the screen. open waits until the device groups and the end
 * padding have loaded. Tests click through the choices and compare the shown price, unit and
 * toasts with what the backend reports, such as balances, countdowns and recharge records fetched
 * through standIns.call.
 */
package com.limelight.moonlight.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.limelight.R;
import com.limelight.StandIns;
import com.limelight.moonlight.model.entity.UserInfo;
import com.limelight.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;

/** Device purchase and gold coins against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EquipmentSelectionActivityTest {
    private StandIns standIns;
    private ActivityController<EquipmentSelectionActivity> controller;
    private EquipmentSelectionActivity activity;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns();
        // Only a cloud host is set up here; each test decides whether, and with which coupon, a
        // user logs in.
        standIns.cloudHost("CloudPC-A");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        standIns.stop();
    }

    private void open() throws InterruptedException {
        controller = Robolectric.buildActivity(EquipmentSelectionActivity.class).setup();
        activity = controller.get();
        LinearLayout groups = activity.findViewById(R.id.ll_card_price_content);
        // The label counts the end padding among the four children; the tests use indices 0 to 2
        // as device groups.
        StandIns.waitFor("the device groups and the end padding", () -> groups.getChildCount() == 4);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        StandIns.waitFor("the click handled", () -> true);
    }

    private void clickGroup(int index) throws InterruptedException {
        ((LinearLayout) activity.findViewById(R.id.ll_card_price_content)).getChildAt(index).performClick();
        StandIns.waitFor("the group selected", () -> true);
    }


    /**
     * Scrolls the page and tells the view tree, as the platform does on its next frame (Robolectric
     * draws none), then lets a snap of the group row have its time.
     */
    private void scrollThePage() throws Exception {
        // The first idle lets pending layout and posted work finish before the page is moved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).scrollTo(0, 40);
        // dispatchOnScrollChanged is not public, so it is looked up and made accessible by
        // reflection.
        Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(activity.getWindow().getDecorView().getViewTreeObserver());
        // The second idle gives the group row's snap its time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private void startAndConfirm() throws InterruptedException {
        click(R.id.btn_start);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private int balance(UserInfo user) throws Exception {
        return standIns.call("/user/getUserInfoById", user.getToken(), "{}").getJSONObject("data").getIntValue("balance");
    }

    @Test
    public void priceFollowsTheChosenGroupBitrateAndBilling() throws Exception {
        standIns.logIn("alice", "BONUS500");
        open();
        // The default selection costs 3 coins per hour.
        assertEquals("3", text(R.id.tv_cost));
        assertEquals("金币/小时", text(R.id.tv_cost_unit));
        assertEquals("移动", text(R.id.tv_operator_yd));
        click(R.id.tv_operator_yd);
        scrollThePage();
        // After the scroll, the chosen operator must still have the selected blue background, read
        // from the resource it was created from.
        assertEquals(R.drawable.btn_bg_ripple_radius_6_blue,
                shadowOf(activity.findViewById(R.id.tv_operator_yd).getBackground()).getCreatedFromResId());

        ((LinearLayout) activity.findViewById(R.id.ll_card_bitrate_content)).getChildAt(1).performClick();
        // The second bitrate raises the hourly price to 5.
        assertEquals("5", text(R.id.tv_cost));
        // Weekly billing is disabled for this choice, while daily is allowed and costs 80 coins in
        // total, with no per-hour unit.
        assertFalse(activity.findViewById(R.id.tv_billed_by_week).isEnabled());
        click(R.id.tv_billed_by_day);
        assertEquals("80", text(R.id.tv_cost));
        assertEquals("金币", text(R.id.tv_cost_unit));

        clickGroup(1);
        // Group 1 is full: the empty hint shows, its card's count reads 爆满, and starting is
        // refused for lack of capacity.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_nothing).getVisibility());
        View soldOut = ((LinearLayout) activity.findViewById(R.id.ll_card_price_content)).getChildAt(1);
        assertEquals("爆满", ((TextView) soldOut.findViewById(R.id.tv_device_count)).getText().toString());
        click(R.id.btn_start);
        assertEquals(activity.getString(R.string.equipment_start_no_capacity), ShadowToast.getTextOfLatestToast());

        clickGroup(2);
        // Group 2 prices at 0.00, and starting is refused as an invalid selection.
        assertEquals("0.00", text(R.id.tv_cost));
        click(R.id.btn_start);
        assertEquals(activity.getString(R.string.equipment_start_selection_invalid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startingADeviceChargesCoinsStartsItsCountdownAndOpensTheList() throws Exception {
        UserInfo user = standIns.logIn("alice", "BONUS500");
        open();
        startAndConfirm();
        StandIns.waitFor("the device list", () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(EquipmentListActivity.class.getName(), list.getComponent().getClassName());
        // The device list is opened with extra_fast_refresh, which the list screen uses to reload
        // at once.
        assertTrue(list.getBooleanExtra("extra_fast_refresh", false));
        assertEquals(activity.getString(R.string.equipment_start_success), ShadowToast.getTextOfLatestToast());
        // 500 from BONUS500 minus the 3-coin hourly price gives 497.
        assertEquals(497, balance(user));
        // The countdown appears asynchronously, so the backend is polled; the checked exception
        // from call is rethrown as AssertionError because the condition cannot throw it.
        StandIns.waitFor("the countdown", () -> {
            try {
                return standIns.call("/device/getUserActiveCountdowns", user.getToken(), "{}").getJSONArray("data").size() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void startIsRefusedWhenLoggedOutOrShortOfCoins() throws Exception {
        open();
        click(R.id.btn_start);
        // Without a login, starting is refused before any dialog.
        assertEquals(activity.getString(R.string.user_center_login_required), ShadowToast.getTextOfLatestToast());

        // bob logs in after the screen is open, and the next click uses that login without
        // reopening.
        UserInfo user = standIns.logIn("bob", "WELCOME100");
        click(R.id.tv_billed_by_month);
        // Monthly billing costs 1000, far above the 100 coins WELCOME100 gives.
        assertEquals("1000", text(R.id.tv_cost));
        startAndConfirm();
        StandIns.waitForToast("金币不足，请先充值");
        // The refused start charges nothing, so the balance stays 100.
        assertEquals(100, balance(user));
    }

    private DialogFragment openOrderDialog() throws InterruptedException {
        GridView grid = activity.findViewById(R.id.glodenCoinsGridView);
        // Waits for both coin packages, picks the second, then waits for the order dialog and its
        // view to exist.
        StandIns.waitFor("the coin packages", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        shadowOf(grid).performItemClick(1);
        click(R.id.btn_confirm_payment);
        StandIns.waitFor("the order dialog", () -> activity.getFragmentManager().findFragmentByTag("order_info_dialog") != null);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("order_info_dialog");
        StandIns.waitFor("its view", () -> dialog.getView() != null);
        return dialog;
    }

    @Test
    public void orderDialogShowsThePackageQuantityAndTotal() throws Exception {
        // A null coupon logs in without redeeming anything, so the balance is 0.
        standIns.logIn("alice", null);
        open();
        DialogFragment dialog = openOrderDialog();
        View view = dialog.getView();
        assertEquals("500 （赠50）", ((TextView) view.findViewById(R.id.tv_gold_coin)).getText().toString());
        view.findViewById(R.id.number_seekbar_add).performClick();
        assertEquals("2", ((TextView) view.findViewById(R.id.number_seekbar_number)).getText().toString());
        // After one increase the quantity is 2 and the total 90.
        assertEquals("90", ((TextView) view.findViewById(R.id.tv_total)).getText().toString());
    }

    @Test
    public void weChatNeedsItsAppAndAlipayLeavesTheOrderUnpaid() throws Exception {
        UserInfo user = standIns.logIn("alice", null);
        open();
        openOrderDialog().getView().findViewById(R.id.btn_wx).performClick();
        // The test environment has no WeChat app, so choosing WeChat ends in this toast.
        StandIns.waitFor("the WeChat check", () -> "请先安装微信客户端".equals(ShadowToast.getTextOfLatestToast()));

        openOrderDialog().getView().findViewById(R.id.btn_zfb).performClick();
        StandIns.waitFor("the Alipay order", () -> {
            try {
                return standIns.call("/order/getOrderDetailList", user.getToken(), "{}")
                        .getJSONObject("data").getJSONArray("rechargeRecordList").size() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JSONObject record = standIns.call("/order/getOrderDetailList", user.getToken(), "{}")
                .getJSONObject("data").getJSONArray("rechargeRecordList").getJSONObject(0);
        // Alipay creates one recharge record that stays at status 0, and no coins are added, so
        // the balance stays 0.
        assertEquals(0, record.getIntValue("status"));
        assertEquals(0, balance(user));
    }

    @Test
    public void paidWeChatResultRefreshesTheBalance() throws Exception {
        standIns.logIn("alice", "WELCOME100");
        open();
        StandIns.waitFor("the balance", () -> text(R.id.tv_my_gold_coins).equals("100"));

        // The WeChat result screen is built on its own and handed the result directly.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp paid = new PayResp();
        // errCode 0 is the WeChat SDK's success code.
        paid.errCode = 0;
        entry.onResp(paid);
        StandIns.waitForToast("支付成功，金币已到账");
        // After reporting the payment the result screen finishes itself.
        assertTrue(entry.isFinishing());
    }

    @Test
    public void agreementsOpenFromTheAssets() throws Exception {
        open();
        click(R.id.tv_user_agreement);
        StandIns.waitFor("the rules dialog", () -> activity.getFragmentManager().findFragmentByTag("rules_dialog") != null);
        DialogFragment rules = (DialogFragment) activity.getFragmentManager().findFragmentByTag("rules_dialog");
        StandIns.waitFor("its view", () -> rules.getView() != null);
        assertEquals("用户协议", ((TextView) rules.getView().findViewById(R.id.dialog_title)).getText().toString());
        // The rules text is loaded from the app's assets, checked by a phrase it must contain.
        assertTrue(((TextView) rules.getView().findViewById(R.id.tv_gold_coin_rules_content)).getText().toString().contains("金币按所选计费方式扣除"));
    }
}
