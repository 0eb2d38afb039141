/*
 * Drives MainActivity under Robolectric, with StandIns supplying the backend and a catalogue
 * callback that lets a test add entries such as "activity" or "latestVersion". Where a test needs
 * images or downloads, a local HttpServer serves them. start() builds StandIns, grants the wifi
 * and internet permissions and, if asked, marks the privacy policy accepted, all before the
 * activity is built, so onCreate sees that state. Tests click views and take the next started
 * Intent from an activity's shadow. Where that intent opens another screen, the test builds that
 * activity from it and carries on there. tearDown null-checks the activity, the file server and
 * StandIns separately, since a test may not create all three.
 */
package com.limelight.moonlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewTreeObserver;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.limelight.R;
import com.limelight.StandIns;
import com.limelight.moonlight.base.PrivacyPolicyManager;
import com.limelight.moonlight.ui.activity.AboutUsActivity;
import com.limelight.moonlight.ui.activity.ActivityCenterActivity;
import com.limelight.moonlight.ui.activity.EquipmentSelectionActivity;
import com.limelight.preferences.StreamSettingsActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

import host.HostStub;

/** The home screen, its drawer and the start of the app, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StandIns standIns;
    private HttpServer files;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (files != null) {
            files.stop(0);
        }
        if (standIns != null) {
            standIns.stop();
        }
    }

    /**
     * The catalogue consumer is passed to StandIns so a test can add backend entries. With
     * accepted false, the policy is not marked accepted and the consent dialog appears.
     */
    private void start(Consumer<JSONObject> catalogue, boolean accepted) throws Exception {
        standIns = new StandIns(catalogue);
        standIns.provideServices();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.INTERNET);
        if (accepted) {
            PrivacyPolicyManager.markAccepted(RuntimeEnvironment.getApplication());
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // A condition that is already true lets waitFor run once, giving the first frame a turn
        // before the test goes on.
        StandIns.waitFor("the first frame", () -> true);
    }

    private void start() throws Exception {
        start(catalogue -> { }, true);
    }

    /** Serves the given files from this machine; returns the base URL. */
    private String serve(String[][] pathsAndBodies) throws Exception {
        // Binds to port 0 on loopback, and the chosen port goes into the returned base URL.
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String[] entry : pathsAndBodies) {
            files.createContext(entry[0], ex -> {
                byte[] body = entry[1].getBytes(StandardCharsets.ISO_8859_1);
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        files.start();
        return "http://127.0.0.1:" + files.getAddress().getPort();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View card(int index) {
        // Indexes the card row's children from 0, in layout order.
        return ((LinearLayout) activity.findViewById(R.id.ll_card_content)).getChildAt(index);
    }

    private Intent nextStarted(Activity from) throws InterruptedException {
        // Waits with peek, which leaves the intent in place, then takes it with get, so the next
        // call sees the following started activity.
        StandIns.waitFor("an activity started", () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }


    @Test
    public void firstStartWaitsForThePrivacyPolicy() throws Exception {
        start(catalogue -> { }, false);
        // The consent dialog is found by its fragment tag, which shows it is shown as a
        // DialogFragment.
        DialogFragment consent = (DialogFragment) activity.getFragmentManager().findFragmentByTag("PrivacyPolicyConsent");
        assertNotNull(consent);
        consent.getDialog().findViewById(R.id.btn_accept).performClick();
        assertTrue(PrivacyPolicyManager.hasAcceptedLatest(activity));
        // Accepting lets the activity go on to bind the service that adds PCs.
        StandIns.waitFor("the add-PC service bound", () -> !shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());

        controller.pause().stop().destroy();
        // Clears both the default preferences and the privacy_policy file, so the next build
        // starts as a first run again.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("privacy_policy", 0).edit().clear().commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        StandIns.waitFor("the dialog", () -> activity.getFragmentManager().findFragmentByTag("PrivacyPolicyConsent") != null);
        DialogFragment again = (DialogFragment) activity.getFragmentManager().findFragmentByTag("PrivacyPolicyConsent");
        again.getDialog().findViewById(R.id.btn_decline).performClick();
        // Declining finishes the activity and leaves the policy unaccepted.
        assertTrue(activity.isFinishing());
        assertFalse(PrivacyPolicyManager.hasAcceptedLatest(activity));
    }

    @Test
    public void carouselSelectsFollowsAndOpensCards() throws Exception {
        start();
        assertEquals("设备列表", text(R.id.tv_equipment_list));

        // The first click only selects card 1 and changes the title. The second click on the
        // already selected card opens its screen.
        card(1).performClick();
        assertEquals("设备购买", text(R.id.tv_equipment_list));
        assertTrue(card(1).findViewById(R.id.fl_equipment_card_item).isSelected());
        card(1).performClick();
        assertEquals(EquipmentSelectionActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // Scrolled to near the third card, the carousel snaps to it once the frame reports the scroll.
        HorizontalScrollView carousel = activity.findViewById(R.id.hsv_card_list);
        // Stops 10 pixels to the left of the third card's edge, near it but not on it.
        carousel.scrollTo(card(2).getLeft() - 10, 0);
        // dispatchOnScrollChanged is not public, so it is called by reflection to deliver the
        // scroll as a frame would.
        Method frame = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        frame.setAccessible(true);
        frame.invoke(carousel.getViewTreeObserver());
        StandIns.waitFor("the snap", () -> text(R.id.tv_equipment_list).equals("个人中心"));
        assertTrue(card(2).findViewById(R.id.fl_equipment_card_item).isSelected());

        // With no activity in the catalogue, card 3 shows a toast instead of opening a screen.
        card(3).performClick();
        StandIns.waitForToast("暂无活动");
    }

    @Test
    public void activityCenterShowsTheActivityAndOpensItsLink() throws Exception {
        String base = serve(new String[][]{{"/banner.png", "\u0089PNG"}});
        // The activity link has no scheme, and its banner image is served by the local server.
        start(catalogue -> catalogue.put("activity", JSONObject.parseObject(
                "{\"url\":\"activity.example/2026\",\"imageUrl\":\"" + base + "/banner.png\"}")), true);
        card(3).performClick();
        Intent open = nextStarted(activity);
        assertEquals(ActivityCenterActivity.class.getName(), open.getComponent().getClassName());

        ActivityCenterActivity center = Robolectric.buildActivity(ActivityCenterActivity.class, open).setup().get();
        ImageView banner = center.findViewById(R.id.iv_activity);
        StandIns.waitFor("the banner", () -> banner.getDrawable() != null);
        banner.performClick();
        assertEquals("https://activity.example/2026", nextStarted(center).getDataString());
    }

    @Test
    public void drawerOpensItsLinksScreensAndBackground() throws Exception {
        start();
        // Opens the drawer, whose entries are clicked below.
        activity.findViewById(R.id.btn_menu).performClick();

        activity.findViewById(R.id.ll_official_website).performClick();
        // The website entry is expected only to start an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, nextStarted(activity).getAction());
        activity.findViewById(R.id.ll_setting).performClick();
        Intent settings = nextStarted(activity);
        assertEquals(StreamSettingsActivity.class.getName(), settings.getComponent().getClassName());
        StreamSettingsActivity settingsScreen = Robolectric.buildActivity(StreamSettingsActivity.class, settings).setup().get();
        // The settings screen built from the intent must contain the microphone preference.
        assertNotNull(settingsScreen.findPreference("checkbox_enable_mic"));

        activity.findViewById(R.id.ll_about_us).performClick();
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, nextStarted(activity)).setup().get();
        about.findViewById(R.id.tv_icp).performClick();
        assertEquals("https://beian.miit.gov.cn", nextStarted(about).getDataString());
        about.findViewById(R.id.tv_export_log).performClick();
        // The started intent wraps the share intent in EXTRA_INTENT. The log it shares is given as
        // a content: URI.
        Intent share = nextStarted(about).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        activity.findViewById(R.id.ll_change_background).performClick();
        Intent picker = nextStarted(activity);
        File image = File.createTempFile("background", ".png");
        // Copies a drawable from the source tree by a path relative to the working directory, so
        // the test must run from the module directory.
        Files.write(image.toPath(), Files.readAllBytes(new File("src/main/res/drawable/icon_activity.png").toPath()));
        // The picker's result is delivered as if the user had chosen the temporary file.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertTrue(new File(activity.getFilesDir(), "background_image").exists());
        // A newly built MainActivity uses the saved background_image file as a bitmap background.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(restarted.getWindow().getDecorView().getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void microphoneNoticeAndBalance() throws Exception {
        start();
        standIns.logIn("alice", "WELCOME100");
        // Pausing and resuming after login is what makes the screen show the balance.
        controller.pause().resume();
        StandIns.waitFor("the balance", () -> text(R.id.tv_my_gold_coins).equals("100"));

        activity.findViewById(R.id.btn_microphone).performClick();
        // The default here is true, so reading false proves the click stored false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("checkbox_enable_mic", true));

        activity.findViewById(R.id.btn_notice).performClick();
        StandIns.waitFor("the notice", () -> {
            Fragment notice = activity.getFragmentManager().findFragmentByTag("notice_dialog");
            return notice != null && notice.getView() != null && ((TextView) notice.getView().findViewById(R.id.tv_notice_content))
                    .getText().toString().contains("欢迎使用云电脑");
        });
    }

    private void addPc(String address) throws InterruptedException {
        activity.findViewById(R.id.btn_manually_add_computer).performClick();
        // Waits until the dialog fragment exists, has a view and is visible, because it appears
        // asynchronously after the click.
        StandIns.waitFor("the address dialog", () -> {
            Fragment f = activity.getFragmentManager().findFragmentByTag("add_input_dialog");
            return f != null && f.getView() != null && f.isVisible();
        });
        Fragment input = activity.getFragmentManager().findFragmentByTag("add_input_dialog");
        ((EditText) input.getView().findViewById(R.id.et_content)).setText(address);
        input.getView().findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void pcIsAddedByAddressOrTheReasonIsGiven() throws Exception {
        start();
        StandIns.waitFor("the add-PC service bound", () -> !shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());

        addPc("");
        StandIns.waitForToast(activity.getString(R.string.addpc_enter_ip));
        // An empty address, an unparsable host and, further on, a port with no host each produce
        // their own failure toast.
        addPc("bad host");
        StandIns.waitForToast(activity.getString(R.string.addpc_unknown_host));
        // A host is started only to get a free port and then stopped, so nothing answers at that
        // address.
        HostStub host = new HostStub("HomePC").start("127.0.0.1", 0);
        standIns.hosts.add(host);
        int port = host.port();
        host.stop();
        addPc("127.0.0.1:" + port);
        StandIns.waitForToast(activity.getString(R.string.addpc_fail));

        HostStub running = new HostStub("HomePC").start("127.0.0.1", 0);
        standIns.hosts.add(running);
        addPc("127.0.0.1:" + running.port());
        StandIns.waitForToast(activity.getString(R.string.addpc_success));
    }

    @Test
    public void newerReleaseIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        String base = serve(new String[][]{
                {"/output-metadata.json", "{\"elements\":[{\"versionCode\":2,\"versionName\":\"1.1\"}]}"},
                {"/app.apk", "PK-apk-bytes"}});
        start(catalogue -> catalogue.put("latestVersion", JSONObject.parseObject("{\"apkUrl\":\"" + base + "/app.apk\","
                + "\"metadataUrl\":\"" + base + "/output-metadata.json\",\"updateContent\":\"修复了若干问题\"}")), true);

        // Waits until the latest dialog's message is the catalogue's update text.
        StandIns.waitFor("the update offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "修复了若干问题".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent install = nextStarted(activity);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The download is written to update.apk in the cache directory with the exact bytes that
        // were served.
        assertEquals("PK-apk-bytes", new String(Files.readAllBytes(new File(activity.getCacheDir(), "update.apk").toPath())));
    }

    @Test
    public void refusedPermissionExplainsAndOpensTheSettings() throws Exception {
        start();
        // Delivers a denial of the wifi permission directly, as the system would after a refused
        // prompt.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_WIFI_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("提示信息", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's positive button opens this app's details page in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted(activity).getAction());
    }
}
