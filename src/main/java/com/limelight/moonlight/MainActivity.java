/*
 * Runs the home screen, which has a horizontal strip of feature cards that snaps to the nearest
 * card, a right-side drawer menu, a microphone toggle and a way to add a PC by address. Startup
 * waits for the latest privacy consent. onCreate, onResume and onPrivacyPolicyAccepted all lead to
 * startPostConsentStartup, which runs once and then checks for updates, loads data and binds
 * ComputerManagerService. Addresses typed for a manual add pass from the input dialog through
 * manualAddQueue to a single worker thread. That thread exists only while the service is
 * connected, calls the service's blocking add, and posts a result toast back to the UI thread. The
 * card strip keeps a fixed stride of card width plus margin, and a padding view after the last
 * card lets every card, the last one included, scroll to the left edge.
 */
package com.limelight.moonlight;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.limelight.App;
import com.limelight.AutoUpdater;
import com.limelight.LimeLog;
import com.limelight.R;
import com.limelight.computers.ComputerManagerService;
import com.limelight.moonlight.base.BackgroundManager;
import com.limelight.moonlight.base.BaseActivity;
import com.limelight.moonlight.base.PrivacyPolicyManager;
import com.limelight.moonlight.base.UserManager;
import com.limelight.moonlight.constant.DeviceConstant;
import com.limelight.moonlight.model.adapter.HomePageCardItem;
import com.limelight.moonlight.model.entity.AppUpdate;
import com.limelight.moonlight.model.entity.User;
import com.limelight.moonlight.model.entity.UserInfo;
import com.limelight.moonlight.service.ActivityCenterService;
import com.limelight.moonlight.service.AppService;
import com.limelight.moonlight.service.NoticeService;
import com.limelight.moonlight.service.UserService;
import com.limelight.moonlight.ui.activity.AboutUsActivity;
import com.limelight.moonlight.ui.activity.ActivityCenterActivity;
import com.limelight.moonlight.ui.activity.EquipmentListActivity;
import com.limelight.moonlight.ui.activity.EquipmentSelectionActivity;
import com.limelight.moonlight.ui.activity.PersonalCenterActivity;
import com.limelight.moonlight.ui.adapter.HomePageCardAdapter;
import com.limelight.moonlight.ui.dialog.InputDialogFragment;
import com.limelight.moonlight.ui.dialog.NoticeDialogFragment;
import com.limelight.moonlight.ui.dialog.PrivacyPolicyConsentDialogFragment;
import com.limelight.moonlight.utils.ErrorCodeMapper;
import com.limelight.nvstream.http.ComputerDetails;
import com.limelight.preferences.StreamSettingsActivity;
import com.limelight.utils.MyAlertDialog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class MainActivity extends BaseActivity
        implements HomePageCardAdapter.OnCardClickListener, PrivacyPolicyConsentDialogFragment.PrivacyPolicyConsentListener {

    /**
     * Intent extra keys under which openActivityCenter passes the activity link and the image link
     * to ActivityCenterActivity.
     */
    private static final String EXTRA_ACTIVITY_URL = "extra_activity_url";
    private static final String EXTRA_ACTIVITY_IMAGE_URL = "extra_activity_image_url";

    private android.widget.HorizontalScrollView hsv_card_list;
    private LinearLayout ll_card_content;
    private TextView btn_menu;
    private TextView btn_notice;
    private TextView btn_microphone;
    private TextView tv_equipment_list;
    private TextView tv_equipment_list_explanation;
    private TextView btn_manually_add_computer;
    private TextView btn_manual_help;
    TextView tv_my_gold_coins;
    LinearLayout ll_customer_service;
    LinearLayout ll_official_website;
    LinearLayout ll_about_us;
    LinearLayout ll_change_background;
    LinearLayout ll_setting;

    private DrawerLayout drawerLayout;
    private View navigationDrawer;

    /**
     * Holds HomePageCardItem objects, cast back when read. The list order is the card order, so
     * index i here is card i in the strip and in every position calculation below.
     */
    private List cardItems = new ArrayList<>();
    private HomePageCardAdapter cardAdapter;

    /**
     * Card width and gap in dp. initViews converts them to cardWidthPx and cardMarginPx, and the
     * distance between the left edges of neighbouring cards is their sum in pixels.
     */
    private int cardWidth = 116; // dp
    private int cardMargin = 23; // dp
    private int cardWidthPx;
    private int cardMarginPx;

    /**
     * Set only while ComputerManagerService is connected. The worker thread reads it, and a null
     * value makes handleManualAddInput refuse input and processManualAddRequest drop a request.
     */
    private ComputerManagerService.ComputerManagerBinder manualAddBinder;
    /**
     * Unbounded hand-off of ComputerDetails from handleManualAddInput to the worker thread. offer
     * never blocks, while take blocks the worker until a request arrives.
     */
    private final LinkedBlockingQueue manualAddQueue = new LinkedBlockingQueue<>();
    private Thread manualAddThread;
    /**
     * Mirrors the result of bindService, so bindManualAddService binds at most once and onDestroy
     * unbinds only when a bind was accepted.
     */
    private boolean manualAddServiceBound = false;
    /**
     * Set the first time startPostConsentStartup runs. It keeps the update check, the first load
     * and the service bind from running twice when onCreate, onResume and the consent callback all
     * reach startup.
     */
    private boolean startupInitialized = false;
    /**
     * True when onCreate has already done startup, so the onResume that follows right away skips a
     * second loadData. Later resumes reload.
     */
    private boolean skipNextResumeLoad = false;
    private android.content.SharedPreferences defaultPreferences;

    /**
     * Set while an activity-center request is in flight. Both callbacks clear it on the UI thread,
     * so taps made before a reply arrives start no extra request.
     */
    boolean isLoadingActivity = false;


    /**
     * Ties the worker thread's lifetime to the service connection: the thread is started on
     * connect and stopped on disconnect.
     */
    private final ServiceConnection manualAddServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            manualAddBinder = (ComputerManagerService.ComputerManagerBinder) service;
            // startManualAddThread first stops any earlier worker, so a reconnect leaves one
            // thread taking from the queue.
            startManualAddThread();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            manualAddBinder = null;
            // Pending requests are dropped, not kept for a later connection, because the worker
            // that would handle them is stopped next.
            manualAddQueue.clear();
            stopManualAddThread();
        }
    };

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        setupListener();
        continueStartupIfAllowed();
        // If consent was already given, startup and loadData have just run here, so the first
        // onResume is told to skip its load. While consent is pending this stays false, and
        // startup happens later.
        skipNextResumeLoad = startupInitialized;
    }

    @Override
    public void initViews() {
        super.initViews();
        setContentView(R.layout.activity_home_page);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationDrawer = findViewById(R.id.navigation_drawer);

        hsv_card_list = findViewById(R.id.hsv_card_list);
        ll_card_content = findViewById(R.id.ll_card_content);

        btn_menu = findViewById(R.id.btn_menu);
        btn_notice = findViewById(R.id.btn_notice);
        btn_microphone = findViewById(R.id.btn_microphone);
        btn_manually_add_computer = findViewById(R.id.btn_manually_add_computer);
        btn_manual_help = findViewById(R.id.btn_manual_help);
        tv_my_gold_coins = findViewById(R.id.tv_my_gold_coins);
        tv_equipment_list = findViewById(R.id.tv_equipment_list);
        tv_equipment_list_explanation = findViewById(R.id.tv_equipment_list_explanation);

        ll_customer_service = findViewById(R.id.ll_customer_service);
        ll_official_website = findViewById(R.id.ll_official_website);
        ll_about_us = findViewById(R.id.ll_about_us);
        ll_change_background = findViewById(R.id.ll_change_background);
        ll_setting = findViewById(R.id.ll_setting);

        // A transparent scrim and the closed lock mode keep users from swiping the drawer open. It
        // opens through toggleRightDrawer, called from the menu button.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // 初始化卡片数据和适配器
        cardWidthPx = dpToPx(cardWidth);
        cardMarginPx = dpToPx(cardMargin);
        // The pixel sizes above must be set before the cards are built and before any scroll
        // calculation runs.
        initCardData();
        cardAdapter = new HomePageCardAdapter(cardItems, ll_card_content, this);
        addCardViews();
        setupScrollListener();

        // 设置窗口Insets监听器
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.home_root_container), (v, insets) -> {
            // Pads the root by the system bar insets and consumes them, so the content stays clear
            // of the status and navigation bars and child views get no further insets.
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        // 设置麦克风按钮
        setupMicrophoneButton();

    }

    @Override
    public void loadData() {
        super.loadData();
        // Both the latest consent and an available network are required; otherwise nothing beyond
        // the base class load happens.
        if (PrivacyPolicyManager.hasAcceptedLatest(this) && isConnectIsNomarl()) {
            // 获取最新公告
            NoticeService noticeService = new NoticeService();
            noticeService.getLatestNotice(new NoticeService.GetLatestNoticeCallback() {
                @Override
                public void onSuccess(String content) {
                    MainActivity.this.runOnUiThread(() -> {
                    });
                }

            });
            refreshUserBalance();
        }
    }

    @Override
    public void setupListener() {
        super.setupListener();

        // Each listener is attached only when findViewById found its view, so a layout without one
        // of these ids does not crash here.
        if (btn_menu != null) {
            btn_menu.setOnClickListener(v -> toggleRightDrawer());
        }
        if (btn_notice != null) {
            btn_notice.setOnClickListener(v -> NoticeDialogFragment.show(getFragmentManager()));
        }

        if (ll_customer_service != null) {
            ll_customer_service.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "http://qm.qq.com/cgi-bin/qm/qr?_wv=1027&k=YOUR_GROUP_KEY&authKey=YOUR_AUTH_KEY&noverify=0&group_code=YOUR_GROUP_CODE"))));
        }
        if (ll_official_website != null) {
            ll_official_website.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"))));
        }
        if (ll_about_us != null) {
            ll_about_us.setOnClickListener(v -> startActivity(new Intent(MainActivity.this, AboutUsActivity.class)));
        }
        if (ll_change_background != null) {
            // 1001 is the request code that onActivityResult checks before handing the picked
            // image to BackgroundManager.
            ll_change_background.setOnClickListener(v -> BackgroundManager.openBackgroundPicker(MainActivity.this, 1001));
        }
        if (btn_manually_add_computer != null) {
            // The dialog passes the typed text to handleManualAddInput, which queues it for the
            // worker thread.
            btn_manually_add_computer.setOnClickListener(v -> InputDialogFragment.show(
                    getFragmentManager(),
                    getString(R.string.input_dialog_hint_manual_ip),
                    this::handleManualAddInput
            ));
        }
        if (btn_manual_help != null) {
            btn_manual_help.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.vendor.example/manual-add"))));
        }

        if (ll_setting != null) {
            ll_setting.setOnClickListener(v -> startActivity(new Intent(MainActivity.this, StreamSettingsActivity.class)));
        }
        if (tv_my_gold_coins != null) {
            tv_my_gold_coins.setOnClickListener(v -> {
            });
        }
        setupDrawerMenuActions();
    }

    private void setupMicrophoneButton() {
        if (btn_microphone == null) {
            return;
        }
        // Shows the stored preference before the first click. onResume repeats this, so a value
        // changed while the activity was paused is shown.
        applyMicrophoneButtonState(isMicrophoneEnabled());
        btn_microphone.setOnClickListener(v -> toggleMicrophonePreference());
    }

    private void toggleMicrophonePreference() {
        // The new value is derived from the stored preference rather than from the button's look,
        // so the toggle flips the real setting.
        boolean newValue = !isMicrophoneEnabled();
        setMicrophonePreference(newValue);
        applyMicrophoneButtonState(newValue);
    }

    private void applyMicrophoneButtonState(boolean isEnabled) {
        if (btn_microphone == null) {
            return;
        }
        // The background and the content description come from the same flag, so the icon and the
        // accessibility text always agree.
        btn_microphone.setBackgroundResource(
            isEnabled ? R.drawable.selector_btn_microphone_on : R.drawable.selector_btn_microphone_off
        );
        btn_microphone.setContentDescription(
            getString(isEnabled ? R.string.mic_enabled : R.string.mic_disabled)
        );
    }

    private boolean isMicrophoneEnabled() {
        // A missing key counts as enabled, so the microphone starts on until someone turns it off.
        return getDefaultPreferences().getBoolean(
            "checkbox_enable_mic",
            true
        );
    }

    private void setMicrophonePreference(boolean enabled) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next isMicrophoneEnabled already sees the new value.
        getDefaultPreferences().edit()
            .putBoolean("checkbox_enable_mic", enabled)
            .apply();
    }

    private android.content.SharedPreferences getDefaultPreferences() {
        if (defaultPreferences == null) {
            defaultPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
        }
        return defaultPreferences;
    }

    private void refreshUserBalance() {
        UserInfo cachedUserInfo = UserManager.getUserInfo();
        // Without a cached user that has an id, the balance shows 0.00 and no request is made.
        if (cachedUserInfo == null || cachedUserInfo.getUserId() == null || tv_my_gold_coins == null) {
            if (tv_my_gold_coins != null) {
                tv_my_gold_coins.setText("0.00");
            }
            return;
        }
        UserService userService = new UserService();
        userService.getUserBalanceById(cachedUserInfo.getUserId(), new UserService.RegisterCallback() {
            @Override
            public void onSuccess(User user) {
                // The balance is set through runOnUiThread because the service callback may arrive
                // off the main thread.
                runOnUiThread(() -> tv_my_gold_coins.setText(String.valueOf(user.getBalance())));
            }

            @Override
            public void onFailure(String errorMessage) {
                // On failure the previously shown balance text stays.
                LimeLog.debug("[WARNING] refreshUserBalance 失败: " + errorMessage);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 处理背景图片选择结果
        if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {
            BackgroundManager.handleBackgroundPickerResult(this, data);
        }
    }

    private void toggleRightDrawer() {
        if (drawerLayout == null) {
            return;
        }
        // END is the trailing edge, where the drawer is laid out.
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        } else {
            drawerLayout.openDrawer(Gravity.END);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and consumes the press. The activity handles back
        // normally only when the drawer is closed.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
            return;
        }
        super.onBackPressed();
    }

    private void setupDrawerMenuActions() {
    }
    /**
     * 绑定手动添加服务
     */
    private void bindManualAddService() {
        if (manualAddServiceBound) {
            return;
        }
        // BIND_AUTO_CREATE creates the service if needed. onServiceConnected arrives later, and
        // until then manualAddBinder stays null, so handleManualAddInput rejects input.
        manualAddServiceBound = bindService(new Intent(this, ComputerManagerService.class), manualAddServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * 启动添加手动计算机的线程
     */
    private void startManualAddThread() {
        stopManualAddThread();
        // The worker handles requests one at a time in queue order. take blocks until a request is
        // queued.
        manualAddThread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    ComputerDetails details = (ComputerDetails) manualAddQueue.take();
                    processManualAddRequest(details);
                } catch (InterruptedException e) {
                    // take clears the interrupt flag when it throws. Setting it again lets the
                    // while condition see it and end the loop.
                    Thread.currentThread().interrupt();
                }
            }
        }, "ManualAddComputer");
        manualAddThread.start();
    }

    /**
     * 停止手动添加计算机的线程
     */
    private void stopManualAddThread() {
        if (manualAddThread == null) {
            return;
        }
        // interrupt wakes a worker blocked in take. join then waits until the worker leaves its
        // loop, which includes finishing any request it is running at that moment.
        manualAddThread.interrupt();
        try {
            manualAddThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        manualAddThread = null;
    }

    /**
     * 处理手动添加计算机的输入
     * @param input 输入的IP地址
     */
    private void handleManualAddInput(String input) {
        // TextUtils.isEmpty catches null and "". Whitespace-only input passes this check, is
        // trimmed to an empty string below, and then gives no host in parseRawUserInputToUri.
        if (TextUtils.isEmpty(input)) {
            LimeLog.debug("[WARNING] 手动添加：IP 为空");
            Toast.makeText(this, R.string.addpc_enter_ip, Toast.LENGTH_SHORT).show();
            return;
        }
        if (manualAddBinder == null) {
            LimeLog.debug("[WARNING] 手动添加：manualAddBinder 未就绪");
            Toast.makeText(this, "服务初始化中，请稍后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        // The order info records the manual billing type, the start time and an ongoing status. A
        // user id is attached only when someone is logged in.
        ComputerDetails details = new ComputerDetails();
        details.orderInfo = new com.limelight.moonlight.model.entity.DeviceOrderInfo();
        details.inputPublicAddress = input.trim();
        if (UserManager.isLoggedIn() && UserManager.getUserInfo() != null) {
            details.orderInfo.setUserId(UserManager.getUserInfo().getUserId());
        }
        details.orderInfo.setBillingType(DeviceConstant.BillingTypes.Manual.getValue());
        details.orderInfo.setStartedAt(new java.util.Date());
        details.orderInfo.setStatus(DeviceConstant.OrderStatus.ONGOING.getValue());
        LimeLog.debug("[INFO] 手动添加 PC: " + details.inputPublicAddress);
        // This toast only confirms that the request was queued. The worker reports the outcome
        // later with a second toast.
        Toast.makeText(this, R.string.msg_add_pc, Toast.LENGTH_SHORT).show();
        // offer on an unbounded queue always succeeds, so the request is never rejected here.
        manualAddQueue.offer(details);
    }

    /**
     * 处理手动添加计算机的请求
     * @param details 计算机详细信息
     */
    private void processManualAddRequest(ComputerDetails details) {
        // This runs on the worker thread. The binder is read once and checked again, because the
        // service may disconnect after the request was queued or while it is being handled.
        ComputerManagerService.ComputerManagerBinder binder = manualAddBinder;
        if (binder == null) return;
        boolean isWrongSubnetSiteLocal = false;
        boolean isUnknownHost = false;
        boolean addedSuccessfully = false;
        try {
            URI uri = parseRawUserInputToUri(details.inputPublicAddress);
            if (uri == null || uri.getHost() == null || uri.getHost().isEmpty()) {
                isUnknownHost = true;
            } else {
                String host = uri.getHost();
                int port = uri.getPort();
                // When the input carries no port, the default HTTP port is used.
                if (port == -1) {
                    port = ComputerDetails.DEFAULT_HTTP_PORT;
                }
                details.manualAddress = new ComputerDetails.AddressTuple(host, port);
                // Blocks this worker thread until the service finishes the attempt. The UI thread
                // is never held here.
                addedSuccessfully = binder.addComputerBlocking(details);
                if (!addedSuccessfully) {
                    // Only a failed add runs the subnet check, and that check may resolve the host
                    // name.
                    isWrongSubnetSiteLocal = isWrongSubnetSiteLocalAddress(host);
                }
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from building the address or from the add is reported as
            // an unknown host.
            isUnknownHost = true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // An interrupt means the worker is being stopped. No toast is shown, and the interrupt
            // flag stays set so the worker loop exits.
            return;
        }
        final boolean finalAddedSuccessfully = addedSuccessfully;
        final boolean finalIsUnknownHost = isUnknownHost;
        final boolean finalIsWrongSubnetSiteLocal = isWrongSubnetSiteLocal;
        runOnUiThread(() -> {
            // The order of these checks sets the priority: success, then unknown host, then wrong
            // subnet, then the generic failure.
            if (finalAddedSuccessfully) {
                Toast.makeText(MainActivity.this, R.string.addpc_success, Toast.LENGTH_SHORT).show();
            } else if (finalIsUnknownHost) {
                Toast.makeText(MainActivity.this, R.string.addpc_unknown_host, Toast.LENGTH_LONG).show();
            } else if (finalIsWrongSubnetSiteLocal) {
                Toast.makeText(MainActivity.this, R.string.addpc_wrong_sitelocal, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(MainActivity.this, R.string.addpc_fail, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 判断是否是错误的子网站点本地地址
     * @param host 计算机的主机名
     * @return 是否是错误的子网站点本地地址
     */
    private boolean isWrongSubnetSiteLocalAddress(String host) {
        try {
            // May perform a DNS lookup; this runs on the worker thread, not the UI thread.
            InetAddress dstAddress = InetAddress.getByName(host);
            // Only private IPv4 destinations are judged. Any other destination returns false, and
            // the caller shows the generic failure.
            if (!(dstAddress instanceof Inet4Address) || !dstAddress.isSiteLocalAddress()) {
                return false;
            }
            List<NetworkInterface> ifaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface iface : ifaces) {
                List<InterfaceAddress> addrs = iface.getInterfaceAddresses();
                for (InterfaceAddress addr : addrs) {
                    // Only private IPv4 interface addresses are compared, so ifaceBytes and
                    // dstBytes both hold 4 bytes and the prefix covers at most 32 bits.
                    if (!(addr.getAddress() instanceof Inet4Address) || !addr.getAddress().isSiteLocalAddress()) {
                        continue;
                    }
                    byte[] dstBytes = dstAddress.getAddress();
                    byte[] ifaceBytes = addr.getAddress().getAddress();
                    int prefix = addr.getNetworkPrefixLength();
                    boolean matched = true;
                    // Compares the first prefix bits of the interface and destination addresses,
                    // counted from the high end of each byte. One matching interface is enough to
                    // return false.
                    for (int i = 0; i < prefix; i++) {
                        int bit = 1 << (7 - i % 8);
                        if ((ifaceBytes[i / 8] & bit) != (dstBytes[i / 8] & bit)) {
                            matched = false;
                            break;
                        }
                    }
                    if (matched) {
                        return false;
                    }
                }
            }
            // Reached only when no private IPv4 interface shares the destination's prefix. This
            // includes the case where the device has no such interface at all.
            return true;
        } catch (Exception ignored) {
            // Any failure, such as a name that cannot be resolved, gives false, so the caller
            // falls back to the generic failure message.
            return false;
        }
    }

    /**
     * 解析用户输入的 URI
     * @param rawUserInput 用户输入的原始字符串
     * @return 解析后的 URI 对象
     */
    private static URI parseRawUserInputToUri(String rawUserInput) {
        try {
            URI uri = new URI("moonlight://" + rawUserInput);
            if (uri.getHost() != null && !uri.getHost().isEmpty()) {
                return uri;
            }
        } catch (URISyntaxException ignored) {
        }
        try {
            // The second attempt wraps the input in brackets. This covers a bare IPv6 literal such
            // as fe80::1, whose colons the first attempt cannot split into host and port, so that
            // attempt yields no host.
            URI uri = new URI("moonlight://[" + rawUserInput + "]");
            if (uri.getHost() != null && !uri.getHost().isEmpty()) {
                return uri;
            }
        } catch (URISyntaxException ignored) {
        }
        // Null when neither form yields a host. The caller then reports an unknown host.
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, before the consent check, so the button reflects a preference
        // changed while the activity was paused.
        applyMicrophoneButtonState(isMicrophoneEnabled());
        // Without the latest consent, resume only shows the consent dialog. Accepting it then
        // reaches startup through onPrivacyPolicyAccepted.
        if (!PrivacyPolicyManager.hasAcceptedLatest(this)) {
            PrivacyPolicyConsentDialogFragment.show(getFragmentManager());
            return;
        }
        // The first resume after consent runs startup, which loads data itself, so this resume
        // does not load again.
        if (!startupInitialized) {
            startPostConsentStartup();
            return;
        }
        if (skipNextResumeLoad) {
            skipNextResumeLoad = false;
            return;
        }
        // Any later resume reloads the balance and the other data.
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The worker is stopped before unbinding. Because of the join, this waits for any request
        // still in progress.
        stopManualAddThread();
        if (manualAddServiceBound) {
            try {
                // An IllegalArgumentException from unbindService is swallowed so that onDestroy
                // still resets the flag and completes.
                unbindService(manualAddServiceConnection);
            } catch (IllegalArgumentException ignored) {
            }
            manualAddServiceBound = false;
        }
    }

    /**
     * 初始化卡片数据
     */
    private void initCardData() {
        // Four fixed cards. The fourth card's title is compared as a string in onCardClick and
        // onSelectedCardClick to decide when to open the activity center.
        cardItems.clear();
        cardItems.add(new HomePageCardItem("设备列表", "显示所有已购买设备", R.drawable.icon_equipment_list, EquipmentListActivity.class));
        cardItems.add(new HomePageCardItem("设备购买", "开通电竞云真机，可在菜单的设置内自定义分辨率以及刷新率", R.drawable.icon_equipment_selection, EquipmentSelectionActivity.class));
        cardItems.add(new HomePageCardItem("个人中心", "编辑账户信息/修改密码/绑定手机号/邮箱/实名认证", R.drawable.icon_personal_center, PersonalCenterActivity.class));
        cardItems.add(new HomePageCardItem("活动中心", "第一时间掌握示例平台最新活动资讯", R.drawable.icon_activity, ActivityCenterActivity.class));
    }

    private void addCardViews() {
        // Rebuilds the strip from scratch. removeAllViews also drops an earlier padding view, and
        // addPreciseRightPadding adds it again.
        ll_card_content.removeAllViews();
        for (int i = 0; i < cardItems.size(); i++) {
            View cardView = cardAdapter.getView(i, null, ll_card_content);
            // Only cards after the first get a left margin, so card i's left edge sits at i *
            // (cardWidthPx + cardMarginPx). All the scroll calculations use this stride.
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    dpToPx(cardWidth), ViewGroup.LayoutParams.MATCH_PARENT);
            if (i > 0) {
                cardParams.leftMargin = cardMarginPx;
            }
            cardView.setLayoutParams(cardParams);
            ll_card_content.addView(cardView);
        }
        addPreciseRightPadding();
        // The title and description texts start on the first card.
        updateEquipmentTexts(0);
    }

    /**
     * 添加右侧的精确填充来允许精确的滚动定位
     * 这创造了一个填充视图，确保最后的卡片也能滚动到左侧的对齐位置
     */
    private void addPreciseRightPadding() {
        if (hsv_card_list == null || ll_card_content == null)
            return;
        // Posted so that it runs after the scroll view has been laid out and its width is known.
        // At width 0, no padding is added.
        hsv_card_list.post(() -> {
            // 获取可用宽度（容器实际可见宽度）
            int availableWidth = hsv_card_list.getWidth();
            if (availableWidth <= 0)
                return;

            // The padding view carries a tag, so repeat calls replace it instead of adding
            // another.
            View existingPadding = ll_card_content.findViewWithTag("right_padding");
            if (existingPadding != null) {
                ll_card_content.removeView(existingPadding);
            }

            // Example at density 2 with a 1000 px viewport: cards are 232 px and gaps 46 px.
            // Padding is 1000 - 232 = 768, and the content is 4*232 + 3*46 + 768 = 1834 px. The
            // largest scroll offset is then 834, which is exactly card 3's offset of 3 * 278.
            int paddingWidth = Math.max(0, availableWidth - cardWidthPx);
            if (paddingWidth == 0)
                return;

            View paddingView = new View(MainActivity.this);
            paddingView.setTag("right_padding");

            LinearLayout.LayoutParams paddingParams = new LinearLayout.LayoutParams(
                    paddingWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            ll_card_content.addView(paddingView, paddingParams);
        });
    }

    private void updateEquipmentTexts(int selectedPosition) {
        if (cardItems == null || cardItems.isEmpty())
            return;
        // Out-of-range positions are clamped: 7 with four cards shows card 3, and -2 shows card 0.
        int index = Math.max(0, Math.min(selectedPosition, cardItems.size() - 1));
        HomePageCardItem data = (HomePageCardItem) cardItems.get(index);
        if (data == null)
            return;
        if (tv_equipment_list != null && data.getTitle() != null) {
            tv_equipment_list.setText(data.getTitle());
        }
        if (tv_equipment_list_explanation != null && data.getDescription() != null) {
            tv_equipment_list_explanation.setText(data.getDescription());
        }
    }

    private void scrollToPosition(int position) {
        // Example with a stride of 278: position 3 targets 834. The target is clamped to
        // calculateMaxScrollX, so smoothScrollTo is never asked to go past the end.
        int targetPosition = Math.max(0, position * (cardWidthPx + cardMarginPx));
        final int maxScrollX = calculateMaxScrollX();
        if (targetPosition > maxScrollX) {
            targetPosition = maxScrollX;
        }
        hsv_card_list.smoothScrollTo(targetPosition, 0);
    }

    private int calculateMaxScrollX() {
        // The content width includes the padding view, so when padding is present the last card
        // can reach its own offset.
        int totalContentW = ll_card_content.getWidth();
        int viewportW = hsv_card_list.getWidth();
        return Math.max(0, totalContentW - viewportW);
    }

    /**
     * Picks the card whose left edge is nearest scrollX. With a stride of 278 and scrollX 400, the
     * distances are 400, 122, 156 and 434, so index 1 wins. Ties go to the lower index because of
     * the strict less-than.
     */
    private int calculateSelectedPosition(int scrollX) {
        int itemWithMarginPx = cardWidthPx + cardMarginPx;
        int bestIndex = 0;
        int minDist = Integer.MAX_VALUE;
        for (int i = 0; i < cardItems.size(); i++) {
            int cardPos = i * itemWithMarginPx;
            int dist = Math.abs(cardPos - scrollX);
            if (dist < minDist) {
                minDist = dist;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    /**
     * Snapping moves the scroll position, the adapter's selection and the texts together, so all
     * three always name the same card.
     */
    private void snapToNearestCard() {
        int scrollX = hsv_card_list.getScrollX();
        int index = calculateSelectedPosition(scrollX);
        scrollToPosition(index);
        cardAdapter.setSelectedPosition(index);
        updateEquipmentTexts(index);
    }

    /**
     * A click selects a card and scrolls to it. Only the activity-center card also opens something
     * on this path.
     */
    @Override
    public void onCardClick(int position, HomePageCardItem data) {
        scrollToPosition(position);
        cardAdapter.setSelectedPosition(position);
        updateEquipmentTexts(position);
        if (data != null && "活动中心".equals(data.getTitle())) {
            openActivityCenter();
        }
    }

    /**
     * 设置滚动监听器
     * 当滚动停止时，自动对齐到最近的卡片
     */
    private void setupScrollListener() {
        hsv_card_list.getViewTreeObserver().addOnScrollChangedListener(new android.view.ViewTreeObserver.OnScrollChangedListener() {
            private int lastScrollX = 0;
            private Runnable scrollerTask = new Runnable() {
                @Override
                public void run() {
                    // If the offset has not changed since the last check, scrolling has settled
                    // and the strip snaps. Otherwise the new offset is recorded and checked again
                    // after 50 ms.
                    int newScrollX = hsv_card_list.getScrollX();
                    if (lastScrollX == newScrollX) {
                        snapToNearestCard();
                    } else {
                        lastScrollX = newScrollX;
                        hsv_card_list.postDelayed(this, 50);
                    }
                }
            };

            @Override
            public void onScrollChanged() {
                // Each scroll event restarts the 100 ms wait, so snapping happens only once
                // movement has stopped.
                hsv_card_list.removeCallbacks(scrollerTask);
                hsv_card_list.postDelayed(scrollerTask, 100);
            }
        });

        hsv_card_list.setOnTouchListener(new android.view.View.OnTouchListener() {
            private int initialX = 0;
            private long startTime = 0;

            @Override
            public boolean onTouch(View v, android.view.MotionEvent event) {
                switch (event.getAction()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        initialX = (int) event.getX();
                        startTime = System.currentTimeMillis();
                        // Sends any running smooth scroll to the current offset, which stops it
                        // where it is as the finger takes over.
                        hsv_card_list.smoothScrollTo(hsv_card_list.getScrollX(), 0);
                        break;
                    case android.view.MotionEvent.ACTION_UP:
                    case android.view.MotionEvent.ACTION_CANCEL:
                        long endTime = System.currentTimeMillis();
                        float currentX = event.getX();
                        float deltaX = Math.abs(currentX - initialX);

                        // 时间较长（>=200ms）且移动距离较大（>=10px）时延迟对齐，否则立即对齐
                        if (endTime - startTime >= 200 && !(deltaX < 10)) {
                            // After a long drag, the snap is delayed so the scroll position can
                            // settle first. A quick tap or a short move snaps at once.
                            hsv_card_list.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    snapToNearestCard();
                                }
                            }, 100);
                        } else {
                            snapToNearestCard();
                        }
                        break;
                }
                // Returning false leaves the event to the HorizontalScrollView, so normal dragging
                // and flinging still work alongside the snapping.
                return false;
            }
        });
    }

    @Override
    public void onSelectedCardClick(int position, HomePageCardItem data) {
        if (data == null)
            return;

        // The activity-center card goes through openActivityCenter instead of starting its target
        // class directly. Other cards start their target activity when one is set.
        if ("活动中心".equals(data.getTitle())) {
            openActivityCenter();
            updateEquipmentTexts(position);
            return;
        }

        if (data.getTargetActivity() != null) {
            Intent intent = new Intent(this, data.getTargetActivity());
            startActivity(intent);
        }
        updateEquipmentTexts(position);
    }

    /**
     * 打开活动中心
     */
    private void openActivityCenter() {
        // 防抖：上次请求未返回时忽略重复点击
        if (isLoadingActivity) {
            LimeLog.debug("[INFO] 活动中心：上次请求未返回，忽略重复点击");
            return;
        }
        // The flag is set before the request is sent, so a second tap made during the network call
        // is ignored.
        isLoadingActivity = true;
        Toast.makeText(this, "正在加载活动...", Toast.LENGTH_SHORT).show();

        ActivityCenterService service = new ActivityCenterService();
        service.getActivityInfo(new ActivityCenterService.ActivityInfoCallback() {
            @Override
            public void onSuccess(String activityUrl, String imageUrl) {
                MainActivity.this.runOnUiThread(() -> {
                    isLoadingActivity = false;
                    // An empty image link counts as having no activity, even if an activity link
                    // is present.
                    if (TextUtils.isEmpty(imageUrl)) {
                        LimeLog.debug("[INFO] 活动中心：imageUrl 为空");
                        Toast.makeText(MainActivity.this, "暂无活动", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent(MainActivity.this, ActivityCenterActivity.class);
                    intent.putExtra(EXTRA_ACTIVITY_URL, activityUrl);
                    intent.putExtra(EXTRA_ACTIVITY_IMAGE_URL, imageUrl);
                    startActivity(intent);
                });
            }

            @Override
            public void onFailure(String errorMessage) {
                LimeLog.debug("[WARNING] getActivityInfo 失败: " + errorMessage);
                MainActivity.this.runOnUiThread(() -> {
                    // A failure also clears the flag, so the user can try again.
                    isLoadingActivity = false;
                    Toast.makeText(MainActivity.this, "暂无活动", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * 检查应用更新
     */
    private void checkAppUpdate() {
        try {
            // Runtime permission checks are used only from API 23 on. Earlier versions go straight
            // to the version query.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 动态申请 ACCESS_WIFI_STATE 和 INTERNET 权限
                String[] permissionArr = new String[] { // 创建一个数组，存放欲向系统申请的权限
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.INTERNET,
                };
                List<String> mPermissionList = new ArrayList<>(); // 创建一个列表，准备存放还没有被授予的权限
                for (String permission : permissionArr) {
                    // 判断当前是否已经被授予了这一项权限
                    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                        mPermissionList.add(permission); // 添加还没有被授予的权限
                    }
                }
                if (mPermissionList.isEmpty()) {// 所有的权限都已经被授予了
                    LimeLog.debug("[INFO] 所有权限已授权，执行自动更新");
                    getLastestVersion(); // 自动更新
                } else {
                    String[] permission = mPermissionList.toArray(new String[0]);
                    LimeLog.debug("[INFO] 请求权限：" + mPermissionList.toString());
                    // Request code 100 matches the check in onRequestPermissionsResult, which
                    // continues the update flow.
                    ActivityCompat.requestPermissions(this, permission, 100); // 向系统申请权限
                }
            } else {
                getLastestVersion(); // 自动更新
            }
        } catch (Exception e) {
            LimeLog.debug("[SEVERE] checkAppUpdate 异常: " + e);
            // ErrorCodeMapper builds the text of the toast from a fixed prefix and the exception.
            String message = ErrorCodeMapper.formatUserMessage("检查更新失败", e);
            runOnUiThread(() -> Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (100 == requestCode) {
            // isOk is set to true when any grant result is denied. True leads to the permission
            // dialog, and false leads to the version query. An empty result array leaves it false.
            boolean isOk = false; // 默认都已经授权
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) { // 发现有权限没有被授权
                    isOk = true; // 有未被授予的权限
                }
            }
            if (isOk) { // 有未被授予的权限
                permissionDialog(); // 显示提示信息
            } else {
                getLastestVersion(); // 自动更新
            }
        }
    }

    /**
     * 获取最新版本信息
     */
    private void getLastestVersion() {
        AppService appService = new AppService();
        appService.getLastestVersion(new AppService.AppUpdateCallback() {
            @Override
            public void onSuccess(AppUpdate lastestVersion) {
                // An update is offered only when the APK link, the metadata link and the update
                // text are all non-null and non-empty. Otherwise nothing happens.
                if (lastestVersion != null) {
                    String apkUrl = lastestVersion.getApkUrl();
                    String updateDescriptionUrl = lastestVersion.getMetadataUrl();
                    String updateContent = lastestVersion.getUpdateContent();
                    if (apkUrl != null && !apkUrl.equals("") && updateDescriptionUrl != null
                            && !updateDescriptionUrl.equals("") && updateContent != null
                            && !updateContent.equals("")) {
                        AutoUpdater autoUpdater = new AutoUpdater(MainActivity.this, apkUrl, updateDescriptionUrl,
                                updateContent);
                        autoUpdater.CheckUpdate();
                    }
                }
            }

            @Override
            public void onFailure(String errorMessage) {
            }
        });
    }

    /**
     * 提示用户，需要权限才能使用该功能的对话框
     */
    private void permissionDialog() {
        new MyAlertDialog(MainActivity.this)
                .setTitle("提示信息")
                .setMessage("当前应用缺少必要权限，该功能暂时无法使用。如若需要，请单击【设置】按钮前往设置中心进行权限授权。")
                .setPositiveButton("设置", v -> {
                    // 根据包名打开应用详情界面
                    String packageName = "package:" + getPackageName();
                    Uri uri = Uri.parse(packageName);
                    // Opens this app's system details page, where the user can grant the missing
                    // permissions.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                    startActivity(intent);
                })
                .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * 判断网络连接是否正常
     * 
     * @return 如果网络连接正常返回true，否则返回false
     */
    public boolean isConnectIsNomarl() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
                .getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // True only when there is an active network that is marked available. It does not check
        // that any server can be reached.
        if (activeNetInfo != null && activeNetInfo.isAvailable()) {
            return true;
        }
        return false;
    }

    /**
     * 将dp转换为px
     */
    private int dpToPx(int dp) {
        // The result is truncated: 23 dp at density 2.75 is 63.25, which becomes 63 px.
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    private void continueStartupIfAllowed() {
        // Without current consent, the consent dialog is shown and startup waits for
        // onPrivacyPolicyAccepted.
        if (!PrivacyPolicyManager.hasAcceptedLatest(this)) {
            PrivacyPolicyConsentDialogFragment.show(getFragmentManager());
            return;
        }
        startPostConsentStartup();
    }

    private void startPostConsentStartup() {
        if (startupInitialized) {
            return;
        }
        startupInitialized = true;
        // The components that need consent are initialized only here, after consent has been
        // given.
        App.initializePrivacySensitiveComponentsIfNeeded();
        // The update check runs only with a network. loadData also checks the network itself.
        if (isConnectIsNomarl()) {
            checkAppUpdate();
        }
        loadData();
        // The service is bound last. Manual adds work only after its connection callback has
        // arrived.
        bindManualAddService();
    }

    @Override
    public void onPrivacyPolicyAccepted() {
        startPostConsentStartup();
    }

    @Override
    public void onPrivacyPolicyDeclined() {
        // Declining the policy closes this activity and the ones below it in the same task.
        finishAffinity();
    }
}
