/*
 * Drives the personal center screen under Robolectric through its account flows: registering,
 * logging in and out, resetting a forgotten password, editing account fields, cancelling the
 * account, real-name verification, order details, redeeming a code and the operation manual. Each
 * test gets a fresh StandIns from setUp and may seed accounts, hosts or orders through it before
 * open() builds the activity. Tests then act on views by id through type and click and wait
 * through StandIns.waitFor. They check toasts, shown views and UserManager's stored login, and
 * confirm server-side effects by calling standIns directly. tearDown destroys the activity before
 * stopping standIns.
 */
package com.limelight.moonlight.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.limelight.R;
import com.limelight.StandIns;
import com.limelight.moonlight.base.UserManager;
import com.limelight.moonlight.model.entity.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** The personal center against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PersonalCenterActivityTest {
    /**
     * A new instance per test, made in setUp and stopped in tearDown, so no test reuses another's.
     */
    private StandIns standIns;
    /**
     * Stays null until open() runs, which lets tearDown tell whether there is an activity to take
     * down.
     */
    private ActivityController<PersonalCenterActivity> controller;
    private PersonalCenterActivity activity;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns();
    }

    @After
    public void tearDown() {
        // A test that fails before open() leaves controller null; skipping the teardown then still
        // lets standIns be stopped below.
        if (controller != null) {
            // Walks the activity back through its lifecycle from the resumed state that setup()
            // left it in, so its destroy callbacks run before standIns goes away.
            controller.pause().stop().destroy();
        }
        standIns.stop();
    }

    private void open() throws InterruptedException {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views exist when the test first looks.
        controller = Robolectric.buildActivity(PersonalCenterActivity.class).setup();
        activity = controller.get();
        // The condition is true at once; the call only marks the first page as the point reached,
        // with any settling left to waitFor.
        StandIns.waitFor("the first page", () -> true);
    }

    /**
     * setText replaces the field's content, so a second call on the same field overwrites it, as
     * the register test relies on when it retypes passwords.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * performClick runs the click listener on the test thread; the wait that follows has a
     * condition already true and only names the step.
     */
    private void click(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        StandIns.waitFor("the click handled", () -> true);
    }


    /**
     * Checks isShown and not just presence, because a view can exist in the layout while it or a
     * parent is hidden, as the login and register forms can be.
     */
    private void waitForView(int id) throws InterruptedException {
        StandIns.waitFor("the view " + id, () -> activity.findViewById(id) != null && activity.findViewById(id).isShown());
    }

    /**
     * The dialog that submitInput handled last, null before the first call; flows that ask twice
     * reuse the tag, so a new instance must differ from this one.
     */
    private DialogFragment lastInput;

    /** Types into the input dialog that the page opened last and submits it. */
    private void submitInput(String text) throws InterruptedException {
        // Waits for a dialog under the tag that is not the one just submitted and whose view
        // exists, so the second step of a two-step edit is not typed into the closed first dialog.
        StandIns.waitFor("an input dialog", () -> {
            Fragment f = activity.getFragmentManager().findFragmentByTag("add_input_dialog");
            return f != null && f != lastInput && f.getView() != null;
        });
        // Looked up again after the wait, because the lambda above cannot hand the fragment it
        // found back out.
        lastInput = (DialogFragment) activity.getFragmentManager().findFragmentByTag("add_input_dialog");
        ((EditText) lastInput.getView().findViewById(R.id.et_content)).setText(text);
        // The OK button submits what was typed into et_content.
        lastInput.getView().findViewById(R.id.btn_ok).performClick();
        StandIns.waitFor("the dialog closed", () -> true);
    }

    /**
     * Builds the JSON by concatenation with no escaping, so username and password must hold no
     * quotes or backslashes; login needs no token, hence null.
     */
    private JSONObject login(String username, String password) throws Exception {
        return standIns.call("/user/login", null, "{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}");
    }

    @Test
    public void registerThenLogInAndOut() throws Exception {
        open();
        waitForView(R.id.btn_login);
        click(R.id.tv_no_register);
        waitForView(R.id.btn_register);

        // "short" has five characters and no digit, so it breaks both parts of the rule that the
        // toast states.
        type(R.id.et_register_account, "carol");
        type(R.id.et_register_password, "short");
        type(R.id.et_passwordValid, "short");
        click(R.id.btn_register);
        assertEquals("密码必须至少8位，且包含字母和数字", ShadowToast.getTextOfLatestToast());

        // The two passwords differ only in their last character, enough to hit the mismatch check
        // once length and content pass.
        type(R.id.et_register_password, "secret123");
        type(R.id.et_passwordValid, "secret124");
        click(R.id.btn_register);
        assertEquals("密码和确认密码不一致", ShadowToast.getTextOfLatestToast());

        type(R.id.et_passwordValid, "secret123");
        click(R.id.btn_register);
        // After a successful register the page goes back to the login form, which the next wait
        // confirms.
        StandIns.waitForToast(activity.getString(R.string.register_button_success));
        waitForView(R.id.btn_login);

        type(R.id.et_login_account, "carol");
        type(R.id.et_login_password, "secret123");
        click(R.id.btn_login);
        waitForView(R.id.tv_welcome);
        assertEquals("你好，carol", ((TextView) activity.findViewById(R.id.tv_welcome)).getText().toString());
        // The login is kept in UserManager and not only shown on screen.
        assertTrue(UserManager.isLoggedIn());

        click(R.id.btn_logout);
        waitForView(R.id.btn_login);
        assertFalse(UserManager.isLoggedIn());
    }

    @Test
    public void forgottenPasswordIsResetWithTheBoundPhone() throws Exception {
        // Registers dave directly with a bound phone, so the reset below has something to match
        // against.
        standIns.call("/user/register", null, "{\"username\":\"dave\",\"password\":\"secret123\",\"phone\":\"13800000000\"}");
        open();
        waitForView(R.id.btn_forget_password);
        click(R.id.btn_forget_password);
        waitForView(R.id.btn_forget_confirm);

        type(R.id.et_forget_username, "dave");
        type(R.id.et_forget_new_password, "newpass123");
        // A phone other than the bound one, so the reset must be refused.
        type(R.id.et_forget_identity_info, "13900000000");
        click(R.id.btn_forget_confirm);
        // The wait ends when the confirm button is enabled again, the sign here that the refused
        // request has come back.
        StandIns.waitFor("the refusal", () -> activity.findViewById(R.id.btn_forget_confirm).isEnabled());
        // In BackendStub -4003 answers a wrong password, so the new password was not set and the
        // old one still holds.
        assertEquals(-4003, login("dave", "newpass123").getIntValue("code"));

        type(R.id.et_forget_identity_info, "13800000000");
        click(R.id.btn_forget_confirm);
        // The login call throws a checked exception that the wait's lambda cannot, so it is
        // rethrown as AssertionError to fail the test.
        StandIns.waitFor("the new password", () -> {
            try {
                return login("dave", "newpass123").getIntValue("code") == 200;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void userInfoChangesNameEmailPhoneAndPassword() throws Exception {
        standIns.call("/user/register", null,
                "{\"username\":\"erin\",\"password\":\"secret123\",\"email\":\"erin@example.com\",\"phone\":\"13800000000\"}");
        // Putting the user info from a real login into UserManager before opening makes the page
        // start logged in as erin.
        UserManager.saveUserInfo(login("erin", "secret123").getObject("data", UserInfo.class));
        open();
        waitForView(R.id.ll_modify_account);

        click(R.id.ll_modify_account);
        submitInput("erin2");
        StandIns.waitFor("the new name", () -> "erin2".equals(UserManager.getUserInfo().getUsername()));

        click(R.id.ll_modify_email);
        // The email edit asks for the current address and then the new one; a wrong current
        // address makes the second step fail with the toast awaited below.
        submitInput("wrong@example.com");
        submitInput("new@example.com");
        StandIns.waitForToast(activity.getString(R.string.user_center_email_update_failed));
        click(R.id.ll_modify_email);
        submitInput("erin@example.com");
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            submitInput("new@example.com");
            StandIns.waitFor("the new email", () -> "new@example.com".equals(UserManager.getUserInfo().getEmail()));
        } finally {
            Locale.setDefault(locale);
        }

        click(R.id.ll_modify_phone);
        // As with email, the current phone comes first and the new one second.
        submitInput("13800000000");
        submitInput("13900000000");
        StandIns.waitFor("the new phone", () -> "13900000000".equals(UserManager.getUserInfo().getPhone()));

        click(R.id.ll_modify_password);
        // Changing the password logs the user out, which the next two waits confirm.
        submitInput("secret123");
        submitInput("newpass123");
        StandIns.waitFor("the logout", () -> !UserManager.isLoggedIn());
        waitForView(R.id.btn_login);
        // Logging in as erin2 with the new password shows that both the rename and the password
        // change stayed in effect.
        assertEquals(200, login("erin2", "newpass123").getIntValue("code"));
    }

    @Test
    public void accountIsCancelledOnlyWithTheExactPhrase() throws Exception {
        // Seeds frank as the logged-in user before the page opens, so it opens on his account.
        standIns.logIn("frank", null);
        open();
        waitForView(R.id.ll_account_security);
        click(R.id.ll_account_security);
        waitForView(R.id.btn_cancel_account);
        click(R.id.btn_cancel_account);

        // "注销" is not the full phrase, so the confirm button stays disabled.
        type(R.id.et_cancel_account_phrase, "注销");
        assertFalse(activity.findViewById(R.id.btn_cancel_account_confirm).isEnabled());
        // performClick calls the listener even on a disabled view, so this checks that the handler
        // itself refuses the wrong phrase and sets the field error.
        click(R.id.btn_cancel_account_confirm);
        assertEquals(activity.getString(R.string.user_center_cancel_account_input_error),
                ((EditText) activity.findViewById(R.id.et_cancel_account_phrase)).getError().toString());
        // The account still answers with its token, so the refused attempt removed nothing.
        assertEquals(200, standIns.call("/user/getUserInfoById", UserManager.getToken(), "{}").getIntValue("code"));

        // The exact phrase is read from resources so the test follows whatever text the app
        // requires.
        type(R.id.et_cancel_account_phrase, activity.getString(R.string.user_center_cancel_account_phrase));
        click(R.id.btn_cancel_account_confirm);
        StandIns.waitForToast("账号已注销");
        assertFalse(UserManager.isLoggedIn());
        // -3002 is BackendStub's answer for an unknown user, so the account is gone.
        assertEquals(-3002, login("frank", "secret123").getIntValue("code"));
    }

    @Test
    public void realNameIsVerifiedWithAValidIdNumber() throws Exception {
        standIns.logIn("gina", null);
        open();
        click(R.id.menu_real_name);
        waitForView(R.id.btn_go_authenticate);

        type(R.id.et_real_name, "张三");
        // The last character Y is neither a digit nor X, so the ID number fails the format check
        // in BackendStub's validIdCard before any checksum.
        type(R.id.et_identify_num, "11010519491231002Y");
        click(R.id.btn_go_authenticate);
        StandIns.waitForToast("认证失败，信息不正确。");

        // Check: the first 17 digits weighted 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2
        // sum to 167; 167 mod 11 is 2, and "10X98765432" has X at index 2.
        type(R.id.et_identify_num, "11010519491231002X");
        click(R.id.btn_go_authenticate);
        StandIns.waitForToast("认证成功");
        assertTrue(activity.findViewById(R.id.ll_certification_successful).isShown());
        // The auth status comes back as the string "true", not as a boolean.
        assertEquals("true", standIns.call("/user/isRealNameAuth", UserManager.getToken(), "{}").getString("data"));
    }

    @Test
    public void orderDetailsListRechargesDeviceOrdersAndCouponsNewestFirst() throws Exception {
        standIns.cloudHost("CloudPC-A");
        // gina's successor hank starts with the coupon BONUS500 redeemed, the oldest of the three
        // records.
        UserInfo user = standIns.logIn("hank", "BONUS500");
        // The short sleeps give each record a later timestamp, so newest-first order is well
        // defined.
        Thread.sleep(5);
        standIns.rent(user);
        Thread.sleep(5);
        // Buys two of price package 1; the newest row shows the coins of that purchase as 200.
        standIns.call("/wx/pay", user.getToken(), "{\"goldCoinPriceId\":\"1\",\"quantity\":\"2\"}");
        open();
        click(R.id.menu_bill_detail);
        ListView list = activity.findViewById(R.id.orderDetialList);
        // One recharge, one rental and one coupon make three rows.
        StandIns.waitFor("the order details", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        // getView with no recycled view builds each row fresh, so its fields can be read without
        // the list being laid out.
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("200", ((TextView) newest.findViewById(R.id.tv_gold_coin_order_num)).getText().toString());
        View rented = list.getAdapter().getView(1, null, list);
        assertEquals("CloudPC-A", ((TextView) rented.findViewById(R.id.tv_device_order_name)).getText().toString());
        // The rental is still ongoing, and an order not closed gets no end time from BackendStub,
        // which the row shows as "未结束".
        assertEquals("未结束", ((TextView) rented.findViewById(R.id.tv_device_order_end_time)).getText().toString());
        View coupon = list.getAdapter().getView(2, null, list);
        assertEquals("BONUS500", ((TextView) coupon.findViewById(R.id.tv_coupon_discount_code)).getText().toString());
    }

    @Test
    public void redeemingACodeRaisesTheBalance() throws Exception {
        UserInfo user = standIns.logIn("ivy", null);
        open();
        click(R.id.menu_redeem_coins);
        waitForView(R.id.et_activate_code);

        // With the code field empty, the page refuses at once with a toast and sends nothing.
        click(R.id.btn_ok);
        assertEquals(activity.getString(R.string.user_center_redeem_code_empty), ShadowToast.getTextOfLatestToast());

        type(R.id.et_activate_code, "WELCOME100");
        click(R.id.btn_ok);
        StandIns.waitForToast("兑换成功，获得100金币");
        JSONObject balance = standIns.call("/user/getUserInfoById", user.getToken(), "{}");
        // ivy starts with no coins, so after WELCOME100 her balance equals the 100 that the toast
        // names.
        assertEquals(100, balance.getJSONObject("data").getIntValue("balance"));
    }

    @Test
    public void operationManualOpensLinksAndThePrivacyPolicy() throws Exception {
        open();
        click(R.id.menu_operation_manual);
        ListView list = activity.findViewById(R.id.operation_list);
        StandIns.waitFor("the manual", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        // Entry 0 is a link: clicking it starts an activity whose data is the link's address.
        shadowOf(list).performItemClick(0);
        assertEquals("https://help.example/connect", shadowOf(activity).getNextStartedActivity().getDataString());

        // Entry 2 opens the privacy policy in a dialog inside the page, not as a link.
        shadowOf(list).performItemClick(2);
        StandIns.waitFor("the privacy dialog", () -> activity.getFragmentManager().findFragmentByTag("rules_dialog") != null);
        DialogFragment rules = (DialogFragment) activity.getFragmentManager().findFragmentByTag("rules_dialog");
        // The fragment can be found before its view exists, hence the second wait.
        StandIns.waitFor("its content", () -> rules.getView() != null);
        String content = ((TextView) rules.getView().findViewById(R.id.tv_gold_coin_rules_content)).getText().toString();
        // Passing content as the message prints the whole text if the phrase is missing.
        assertTrue(content, content.contains("不会出售给第三方"));
    }
}
