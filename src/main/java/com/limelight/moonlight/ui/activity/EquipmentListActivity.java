/*
 * Shows the user's remote equipment as a horizontally scrolling strip of cards, with an info panel
 * for the selected card. Each card is a ComputerObject whose ComputerDetails carries its order
 * info. Order lists and live updates come from a bound ComputerManagerService binder, and work
 * asked for before the binder is ready is parked in pending flags. Choosing a card, by tapping it
 * or by letting the strip snap after a scroll, refreshes the panel: billing text, usage or
 * remaining time, bitrate, a checkout or recharge button, and for timing orders a hang-up
 * countdown that is kept in local caches and ticked once a second. Connecting goes through
 * pairing, then the app list, then starting a stream, while onResume and onPause start and stop
 * polling, retries and the ticker.
 */
package com.limelight.moonlight.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.limelight.LimeLog;
import com.limelight.R;
import com.limelight.binding.PlatformBinding;
import com.limelight.computers.ComputerManagerService;
import com.limelight.computers.PcViewUpdateListener;
import com.limelight.grid.assets.DiskAssetLoader;
import com.limelight.moonlight.base.BaseActivity;
import com.limelight.moonlight.base.UserManager;
import com.limelight.moonlight.constant.DeviceConstant;
import com.limelight.moonlight.model.entity.CountdownInfo;
import com.limelight.moonlight.model.entity.DeviceOrderInfo;
import com.limelight.moonlight.model.entity.RenewPriceOption;
import com.limelight.moonlight.model.entity.User;
import com.limelight.moonlight.model.entity.UserInfo;
import com.limelight.moonlight.service.CountdownApiService;
import com.limelight.moonlight.service.Device.DeviceGroupService;
import com.limelight.moonlight.service.Device.DeviceService;
import com.limelight.moonlight.service.Device.DeviceServiceInterface;
import com.limelight.moonlight.service.UserService;
import com.limelight.moonlight.ui.adapter.EquipmentCardAdapter;
import com.limelight.moonlight.ui.fragment.ForceDeleteEquipmentDialogFragment;
import com.limelight.nvstream.http.ComputerDetails;
import com.limelight.nvstream.http.NvApp;
import com.limelight.nvstream.http.NvHTTP;
import com.limelight.nvstream.http.PairingManager;
import com.limelight.preferences.GlPreferences;
import com.limelight.preferences.PreferenceConfiguration;
import com.limelight.utils.Dialog;
import com.limelight.utils.MathUtils;
import com.limelight.utils.ServerHelper;
import com.limelight.utils.ShortcutHelper;
import com.limelight.utils.SpinnerDialog;
import com.limelight.utils.UiHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 设备列表页面
 */
public class EquipmentListActivity extends BaseActivity implements EquipmentCardAdapter.OnCardClickListener, ForceDeleteEquipmentDialogFragment.ForceDeleteListener {
    /**
     * Action of the in-package broadcast that requestClearOnLogout sends and that the receiver
     * registered in registerLogoutReceiver filters on.
     */
    private static final String ACTION_CLEAR_EQUIPMENT_LIST_ON_LOGOUT = "com.limelight.moonlight.action.CLEAR_EQUIPMENT_LIST_ON_LOGOUT";
    /**
     * Key of the persisted "clear on next open" flag in the default SharedPreferences.
     * requestClearOnLogout sets it and consumeClearOnLogoutRequest removes it, so each logout
     * causes at most one clear.
     */
    private static final String PREF_PENDING_CLEAR_ON_LOGOUT = "pending_clear_on_logout";

    private TextView btn_return;
    private TextView btn_more;
    private TextView btn_microphone;
    /**
     * Balance text at the top. refreshUserBalance fills it on every resume, and it shows "0.00"
     * when no user is known or the balance is null.
     */
    TextView tv_my_gold_coins;
    private TextView btn_repair_connect;
    private TextView btn_force_restart;
    private TextView btn_checkout_shutdown;
    private TextView tv_usage_time;
    private TextView tv_billing_method;
    private TextView tv_video_bitrate;
    /**
     * Pop-up control menu. btn_more toggles it, an ACTION_DOWN outside it hides it in
     * dispatchTouchEvent, and tapping the countdown toggle hides it too.
     */
    private LinearLayout ll_equipment_control;
    private ConstraintLayout cl_empty_state_container;
    private ConstraintLayout cl_has_state_container;

    //equipment card section
    ShortcutHelper shortcutHelper;
    /**
     * Holds the item list that is the single record of which cards exist; getEquipmentItems
     * returns that list directly, and the card views in ll_card_equipment_content are rebuilt from
     * it in the same order, so child index equals item index.
     */
    EquipmentCardAdapter equipmentCardAdapter;
    /**
     * Null until the bind thread has finished waitForReady, and null again after
     * onServiceDisconnected. Callers either defer through pendingDeviceFetch or pendingDeleteAll,
     * or show the manager-not-running toast.
     */
    ComputerManagerService.ComputerManagerBinder managerBinder;
    /**
     * Guards startComputerUpdates so a second poll is never started while one runs;
     * stopComputerUpdates clears it so the next resume can start polling again.
     */
    private boolean runningPolling;
    /**
     * Read inside the polling callback, so detail updates that arrive after stopComputerUpdates
     * has begun stopping are dropped instead of touching the cards.
     */
    boolean freezeUpdates;
    private LinearLayout ll_card_equipment_content;
    HorizontalScrollView hsv_card_equipment_list;
    /**
     * Card width and gap, in pixels, used both to lay out cards and to turn scroll offsets into
     * indices: card i starts at i × (width + gap). At density 2.0 these are 232 and 46, so the
     * step is 278 px.
     */
    private int equipmentCardWidthPx;
    private int equipmentCardMarginPx;
    private TextView text_usage_time;
    private TextView btn_countdown_toggle;
    /**
     * Line under the toggle showing whether hang-up is on and, when on, the time left.
     */
    private TextView tv_countdown_remaining;
    /** 已开启挂机的订单 id 集合 */
    final Set<Long> activeCountdownOrderIds = new HashSet<>();
    /** 乐观缓存：后端刚开启但列表接口尚未返回时，避免按钮误回「开启挂机」 */
    final Map<Long, Long> optimisticCountdownExpiryMs = new HashMap<>();
    /** 已开启挂机的剩余时间（秒），用于每秒本地倒计时 */
    List<CountdownInfo> cachedActiveCountdowns = Collections.emptyList();
    /**
     * Main-thread handler on which the one-second countdown tick is posted, so the tick can touch
     * views directly.
     */
    private final android.os.Handler countdownUiHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * True while a tick is posted and not yet run. scheduleCountdownTicker checks it so repeated
     * panel refreshes never stack several ticks in the queue.
     */
    private boolean countdownTickerRunning = false;
    /** 上次成功刷新剩余时间的系统时间（毫秒），用于按真实流逝扣减秒数 */
    long countdownLastTickRealtimeMs = 0;
    /**
     * One-shot tick. It clears the flag first, so the display refresh it triggers can post the
     * next tick through scheduleCountdownTicker; the chain ends when the remaining time reaches
     * zero, the selection leaves a timing order, or the activity leaves the foreground.
     */
    private final Runnable countdownTickerRunnable = new Runnable() {
        @Override
        public void run() {
            countdownTickerRunning = false;
            // In the background the chain just stops; onResume catches up by the real elapsed time
            // before drawing again.
            if (!inForeground) {
                return;
            }
            decrementCachedCountdowns();
            updateSelectedCountdownRemainingDisplay();
        }
    };

    //Device Section
    final DeviceService deviceService = new DeviceService();
    private final UserService userService = new UserService();
    /**
     * Main-thread handler for the fast refresh retries, kept apart from the countdown handler so
     * each can be cancelled on its own.
     */
    private final android.os.Handler equipmentRefreshHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Remaining fast refresh loads; zero means no retry chain is active.
     */
    private int pendingFastRefreshRetries = 0;
    /**
     * Retry chain. After startFastRefreshRetries sets the count to 4, loads run about 1.5, 3, 4.5
     * and 6 seconds later, on top of the immediate load in onResume, and the chain stops early
     * when the count is zeroed or the activity pauses.
     */
    private final Runnable fastRefreshRetryRunnable = new Runnable() {
        @Override
        public void run() {
            // Bails out when paused or cancelled, so no load is fired for an activity that is no
            // longer showing.
            if (!inForeground || pendingFastRefreshRetries <= 0) {
                return;
            }
            pendingFastRefreshRetries--;
            loadData();
            // Reposts itself only while loads remain; the last run leaves nothing queued.
            if (pendingFastRefreshRetries > 0) {
                equipmentRefreshHandler.postDelayed(this, 1500L);
            }
        }
    };
    /**
     * Cached lazily by getDefaultPreferences so the microphone reads and writes do not look the
     * preferences up each time.
     */
    private SharedPreferences defaultPreferences;

    /**
     * Set when loadData is called before the binder exists; the bind thread clears it and calls
     * loadData once the binder is published.
     */
    boolean pendingDeviceFetch = false;
    /**
     * True while the card views are being rebuilt, so the scroll changes caused by removing and
     * adding views do not trigger a snap that could move the selection.
     */
    private boolean suppressScrollSnap = false;
    /**
     * initViews binds views and registers listeners only once. applyPendingCountdownHint redraws
     * the panel only when this is true, because before that the panel views are not bound.
     */
    private boolean viewsInitialized = false;
    /**
     * Chosen by updatePrimaryActionButton from the selected card's billing type and read by
     * handlePrimaryActionClick to pick recharge or checkout.
     */
    private boolean primaryActionIsRenew = false;
    private BroadcastReceiver logoutReceiver;

    /**
     * Set when a delete-all is requested before the binder exists; the bind thread runs
     * deleteAllComputers once the binder is ready.
     */
    boolean pendingDeleteAll = false;
    /**
     * True from onCreate or onResume until onPause. Polling start, fast retries and the countdown
     * ticker all check it, so nothing periodic runs while the page is hidden.
     */
    private boolean inForeground;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is not stored yet; it is published only after waitForReady returns on the
            // worker thread below.
            final ComputerManagerService.ComputerManagerBinder localBinder =
                    (ComputerManagerService.ComputerManagerBinder) binder;

            // 在子线程中等待服务就绪，避免阻塞 UI
            new Thread(() -> {
                // waitForReady blocks until the service is ready, which is why this runs off the
                // main thread.
                localBinder.waitForReady();
                // Published only once ready, so any code seeing a non-null managerBinder can use
                // it right away.
                managerBinder = localBinder;

                // 处理 binder 就绪前挂起的请求
                if (pendingDeleteAll) {
                    // Deferred delete-all runs before the deferred fetch, so stale cards are
                    // cleared before a fresh list is requested.
                    pendingDeleteAll = false;
                    deleteAllComputers();
                }
                if (pendingDeviceFetch) {
                    pendingDeviceFetch = false;
                    loadData();
                }
                // startComputerUpdates checks inForeground, so if the activity was paused while
                // binding, polling waits for the next onResume.
                startComputerUpdates();
            }).start();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Later calls that need the binder then defer or show the manager-not-running toast
            // until a new connection arrives.
            managerBinder = null;
        }
    };

    /**
     * 持久标记：登出时让下次打开设备列表页清空本地缓存。
     * 不依赖广播送达和页面恢复顺序。
     */
    public static void requestClearOnLogout(Context context) {
        // A null context is ignored, and neither the flag nor the broadcast is sent.
        if (context == null) {
            return;
        }
        // Persisted first so the clear still happens when no list page is alive to receive the
        // broadcast; onResume consumes it on the next open.
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .edit()
                .putBoolean(PREF_PENDING_CLEAR_ON_LOGOUT, true)
                .apply();

        // Broadcast for a list page that is already running; setPackage keeps delivery inside this
        // app's package.
        Intent intent = new Intent(ACTION_CLEAR_EQUIPMENT_LIST_ON_LOGOUT);
        // 登出前发出广播，作为正在前台运行的设备列表页的补充。
        intent.setPackage(context.getPackageName());
        context.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Reads the flag and removes it in one step, so it returns true at most once per logout and
     * plain visits to the page never clear the list.
     */
    private static boolean consumeClearOnLogoutRequest(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // 只读取并消费一次，避免普通进入列表页时重复清空设备数据。
        boolean pending = preferences.getBoolean(PREF_PENDING_CLEAR_ON_LOGOUT, false);
        if (pending) {
            preferences.edit().remove(PREF_PENDING_CLEAR_ON_LOGOUT).apply();
        }
        return pending;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before binding, so startComputerUpdates on the bind thread can start polling even if
        // the bind finishes before onResume runs.
        inForeground = true;
        // Seeds the countdown caches from the launch intent; views are not bound yet, so only the
        // caches change here.
        applyPendingCountdownHint(getIntent());

        // 未缓存当前系统的 GPU 信息时，先通过 GLSurfaceView 获取
        GlPreferences glPrefs = GlPreferences.readPreferences(this);
        // When the build fingerprint changed or no renderer string is stored, a throwaway GL
        // surface is shown to read the GPU renderer, and the real UI waits for onSurfaceCreated;
        // otherwise the UI starts at once.
        if (!glPrefs.savedFingerprint.equals(Build.FINGERPRINT) || glPrefs.glRenderer.isEmpty()) {
            // Create a placeholder view for the display UI
            GLSurfaceView surfaceView = new GLSurfaceView(this);
            surfaceView.setRenderer(new GLSurfaceView.Renderer() {
                @Override
                public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
                    // Save the GPU information
                    glPrefs.glRenderer = gl10.glGetString(GL10.GL_RENDERER);
                    // Storing the fingerprint with the renderer means this probe runs again only
                    // after the system build changes.
                    glPrefs.savedFingerprint = Build.FINGERPRINT;
                    glPrefs.writePreferences();

                    LimeLog.debug("[INFO] Saved OpenGL renderer string:" + glPrefs.glRenderer);

                    // Display the equipment list UI
                    runOnUiThread(() -> {
                        // onSurfaceCreated runs on the GL thread, so UI setup is posted to the
                        // main thread; initViews then replaces the surface view with the real
                        // layout.
                        initAfterGlReady();
                    });
                }

                @Override
                public void onSurfaceChanged(GL10 gl, int width, int height) {}

                @Override
                public void onDrawFrame(GL10 gl) {}
            });

            // The surface must be the content view to get a GL context; returning here leaves all
            // further setup to the renderer callback.
            setContentView(surfaceView);
            return;
        }

        initAfterGlReady();

    }

    /**
     * Order matters: start and bind the service, which completes asynchronously; bind views; wire
     * listeners; then ask for data, which normally just sets pendingDeviceFetch because the binder
     * arrives later.
     */
    final void initAfterGlReady() {
        //初始化快捷链接
        this.shortcutHelper = new ShortcutHelper(this);

        // 开启 Manager 服务并绑定
        Intent intent = new Intent(this, ComputerManagerService.class);
        // startService keeps the service running beyond this binding, while bindService supplies
        // the binder to serviceConnection.
        startService(intent);
        bindService(new Intent(this, ComputerManagerService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        initViews();
        setupListener();
        // Usually deferred, since the bind thread has not published the binder yet; it then runs
        // from the bind thread.
        loadData();
    }

    @Override
    public void loadData() {
        // Without a binder only the pending flag is set; with one, the binder fetches the order
        // list and the listener rebuilds the cards.
        if (managerBinder == null) {
            // managerBinder 可能尚未绑定，
            // 标记延迟刷新，等 serviceConnection 拿到 binder 后再触发。
            pendingDeviceFetch = true;
            return;
        }
        managerBinder.getDeviceOrderInfoList(new PcViewUpdateListener() {
            @Override
            public void notifyPcViewUpdate() {
                // notifyEquipmentDataChanged posts to the main thread, so the thread this callback
                // arrives on does not matter.
                notifyEquipmentDataChanged();
            }
        });
    }

    private void startFastRefreshRetries() {
        // Each call restarts a full chain of four; removing queued callbacks first keeps two
        // chains from running side by side.
        pendingFastRefreshRetries = 4;
        equipmentRefreshHandler.removeCallbacks(fastRefreshRetryRunnable);
        equipmentRefreshHandler.postDelayed(fastRefreshRetryRunnable, 1500L);
    }

    private void stopFastRefreshRetries() {
        // Zeroing the count also stops a run that is already executing from reposting.
        pendingFastRefreshRetries = 0;
        equipmentRefreshHandler.removeCallbacks(fastRefreshRetryRunnable);
    }

    @Override
    public void initViews() {
        setContentView(R.layout.activity_equipment_list);
        // Views, card components and the logout receiver are set up only on the first call.
        if (viewsInitialized) {
            return;
        }
        viewsInitialized = true;
        btn_return = findViewById(R.id.btn_return);
        btn_more = findViewById(R.id.btn_more);
        btn_microphone = findViewById(R.id.btn_microphone);
        btn_repair_connect = findViewById(R.id.btn_repair_connect);
        btn_force_restart = findViewById(R.id.btn_force_restart);
        btn_checkout_shutdown = findViewById(R.id.btn_checkout_shutdown);
        // Default label; updatePrimaryActionButton switches it to recharge for package billing
        // types.
        btn_checkout_shutdown.setText(R.string.equipment_action_checkout);

        tv_usage_time = findViewById(R.id.tv_usage_time);
        tv_billing_method = findViewById(R.id.tv_billing_method);
        tv_video_bitrate = findViewById(R.id.tv_video_bitrate);
        tv_my_gold_coins = findViewById(R.id.tv_my_gold_coins);
        ll_equipment_control = findViewById(R.id.ll_equipment_control);
        cl_empty_state_container = findViewById(R.id.cl_empty_state_container);
        cl_has_state_container = findViewById(R.id.cl_has_state_container);
        hsv_card_equipment_list = findViewById(R.id.hsv_card_equipment_list);
        ll_card_equipment_content = findViewById(R.id.ll_card_equipment_content);
        text_usage_time = findViewById(R.id.text_usage_time);
        btn_countdown_toggle = findViewById(R.id.btn_countdown_toggle);
        tv_countdown_remaining = findViewById(R.id.tv_countdown_remaining);
        // On API 33 and later, big overlays are kept from docking for this activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setShouldDockBigOverlays(false);
        }

        //获取默认的Preference 的值
        PreferenceManager.setDefaultValues(this,R.xml.preferences,false);

        // Lets UiHelper apply its root-view handling to the freshly set layout.
        UiHelper.notifyNewRootView(this);

        // Needs ll_card_equipment_content and hsv_card_equipment_list, so it must follow the
        // findViewById calls above.
        initEquipmentCardComponents();
        // Registered once; onDestroy unregisters it.
        registerLogoutReceiver();
        // Picks the empty or the filled container from the current card count; with no adapter yet
        // the list counts as empty.
        updateConstraintLayout();
    }

    @Override
    public void setupListener() {
        // Shows the stored microphone state on the button and wires the toggle.
        setupMicrophoneButton();
        // 顶部余额区域仅负责展示，不响应点击。
        if (tv_my_gold_coins != null) {
            // An empty listener makes the balance view clickable, so taps on it do nothing instead
            // of reaching views behind it.
            tv_my_gold_coins.setOnClickListener(v -> {
            });
        }
        btn_return.setOnClickListener(v ->{
            finish();
        });
        btn_more.setOnClickListener(v ->{
            // Plain show/hide toggle of the control menu.
            if(ll_equipment_control.getVisibility() == View.VISIBLE){
                ll_equipment_control.setVisibility(View.GONE);
            }else{
                ll_equipment_control.setVisibility(View.VISIBLE);
            }
        });

        // Acts on the card selected at click time; with no adapter or no selection the tap is
        // ignored.
        btn_repair_connect.setOnClickListener(v -> {
            if (equipmentCardAdapter != null) {
                ComputerDetails selectedComputerDetails = equipmentCardAdapter.getSelectedComputerDetails();
                if (selectedComputerDetails != null) {
                    reStartSunshine(selectedComputerDetails, "修复连接");
                }
            }
        });

        // Same selection rule as repair connect, but runs forceReStartSunshine.
        btn_force_restart.setOnClickListener(v -> {
            if (equipmentCardAdapter != null) {
                ComputerDetails selectedComputerDetails = equipmentCardAdapter.getSelectedComputerDetails();
                if (selectedComputerDetails != null) {
                    forceReStartSunshine(selectedComputerDetails, "强制重启");
                }
            }
        });

        // The button's meaning, recharge or checkout, is settled in handlePrimaryActionClick from
        // primaryActionIsRenew.
        btn_checkout_shutdown.setOnClickListener(v -> handlePrimaryActionClick());
    }

    // ==================== dispatchTouchEvent() ====================

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 设备管理控制菜单显示时，在菜单外按下则收起菜单
        if (ll_equipment_control != null && ll_equipment_control.getVisibility() == View.VISIBLE) {
            // Only the press that starts a gesture is checked, and the event still goes on to
            // super, so the touch also reaches whatever was pressed.
            if (ev.getAction() == MotionEvent.ACTION_DOWN && !isPointInsideView(ev, ll_equipment_control)) {
                ll_equipment_control.setVisibility(View.GONE);
            }
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Compares raw screen coordinates with the view's on-screen rectangle, edges included. A view
     * at (100, 200) of size 300 × 80 accepts x from 100 to 400 and y from 200 to 280. A null view
     * counts as outside.
     */
    private boolean isPointInsideView(MotionEvent ev, View view) {
        if (view == null) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        float x = ev.getRawX();
        float y = ev.getRawY();

        return x >= location[0] &&
                x <= location[0] + view.getWidth() &&
                y >= location[1] &&
                y <= location[1] + view.getHeight();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so the next onResume reads extras from the newest intent, such as delete-all,
        // fast refresh and countdown hints.
        setIntent(intent);
    }

    // ==================== 设置连接功能 ====================

    private void handlePrimaryActionClick() {
        // Does nothing without an adapter or a selected card; otherwise opens the recharge dialog
        // for package billing types or the close-order confirmation for the rest.
        if (equipmentCardAdapter == null) {
            return;
        }
        ComputerDetails details = equipmentCardAdapter.getSelectedComputerDetails();
        if (details == null) {
            return;
        }
        if (primaryActionIsRenew) {
            onReChargeClick(details);
        } else {
            closeOrder(details);
        }
    }

    /** 实时拉取并刷新顶部余额展示。 */
    private void refreshUserBalance() {
        // The view may not exist when views were never bound.
        if (tv_my_gold_coins == null) {
            return;
        }
        // With no logged-in user or no user id, the balance shows "0.00" and no request is made.
        UserInfo userInfo = UserManager.getUserInfo();
        if (userInfo == null || userInfo.getUserId() == null) {
            tv_my_gold_coins.setText("0.00");
            return;
        }
        // The callback may arrive off the main thread, so the text update is posted with
        // runOnUiThread.
        userService.getUserBalanceById(userInfo.getUserId(), new UserService.RegisterCallback() {
            @Override
            public void onSuccess(User user) {
                // A null user or null balance shows as "0.00"; otherwise the balance's own
                // toString is shown.
                String balance = user == null || user.getBalance() == null ? null : user.getBalance().toString();
                runOnUiThread(() -> tv_my_gold_coins.setText(balance == null ? "0.00" : balance));
            }

            @Override
            public void onFailure(String errorMessage) {
                // A failed refresh only logs, leaving the last shown balance in place.
                LimeLog.warning("[WARNING] 刷新用户余额失败: " + errorMessage);
            }
        });
    }

    /**
     * Skipped when the layout has no microphone button.
     */
    private void setupMicrophoneButton() {
        if (btn_microphone == null) {
            return;
        }
        // 启动时读取并回显麦克风当前状态，保证页面内开关与全局设置一致。
        applyMicrophoneButtonState(isMicrophoneEnabled());
        btn_microphone.setOnClickListener(v -> toggleMicrophonePreference());
    }

    /**
     * The new value is computed from the stored preference rather than from the button, so it
     * stays right if the setting changed elsewhere.
     */
    private void toggleMicrophonePreference() {
        boolean enabled = !isMicrophoneEnabled();
        // 将按钮点击作为全局麦克风开关。
        setMicrophonePreference(enabled);
        applyMicrophoneButtonState(enabled);
    }

    private void applyMicrophoneButtonState(boolean enabled) {
        if (btn_microphone == null) {
            return;
        }
        // Both background and content description follow the state, so the button's look and its
        // accessibility text agree.
        btn_microphone.setBackgroundResource(enabled
                ? R.drawable.selector_btn_microphone_on
                : R.drawable.selector_btn_microphone_off);
        btn_microphone.setContentDescription(getString(enabled ? R.string.mic_enabled : R.string.mic_disabled));
    }

    private boolean isMicrophoneEnabled() {
        // The same key as the settings screen's checkbox; the default of true means the mic counts
        // as on until the user turns it off.
        return getDefaultPreferences().getBoolean("checkbox_enable_mic", true);
    }

    private void setMicrophonePreference(boolean enabled) {
        // apply writes asynchronously, but the in-memory preferences are updated immediately, so
        // the next isMicrophoneEnabled already sees the new value.
        getDefaultPreferences()
                .edit()
                .putBoolean("checkbox_enable_mic", enabled)
                .apply();
    }

    private SharedPreferences getDefaultPreferences() {
        // Created on first use and reused afterwards.
        if (defaultPreferences == null) {
            defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        return defaultPreferences;
    }

    final void startComputerUpdates() {
        // Does nothing without a binder, while polling already runs, or while the page is in the
        // background. It is called from the bind thread, from onResume and after a failed pairing.
        if (managerBinder != null) {
            if (!runningPolling && inForeground) {
                // Cleared before starting so updates flow again after a previous
                // stopComputerUpdates froze them.
                freezeUpdates = false;
                managerBinder.startPolling(details -> {
                    if (!freezeUpdates) {
                        // Each polled update passes through updateComputer, which decides whether
                        // to remove, refresh or add a card.
                        updateComputer(details);
                    }
                });
                // Marked after startPolling so a second call while polling is a no-op.
                runningPolling = true;
            }
        }
    }

    final void updateComputer(ComputerDetails details) {
        // Updates with no details or no name cannot be matched to a card and are dropped.
        if (details == null || TextUtils.isEmpty(details.name)) {
            LimeLog.debug("[WARNING] updateComputer: details/name 为空，跳过设备更新");
            return;
        }
        // A purchased order that the server reports as finished or cancelled is removed locally
        // instead of being drawn.
        if (isTerminalPurchasedOrder(details)) {
            Long orderId = details.orderInfo != null ? details.orderInfo.getOrderId() : null;
            Integer status = details.orderInfo != null ? details.orderInfo.getStatus() : null;
            LimeLog.debug("[INFO] 本地移除已结束订单设备: name=" + details.name
                    + ", orderId=" + orderId + ", status=" + status);
            removeComputer(details);
            // removeComputer already refreshes when it finds the card; this extra refresh also
            // runs when no card matched.
            notifyEquipmentDataChanged();
            return;
        }
        // Item list changes and view updates all happen on the main thread, whatever thread the
        // poller calls from.
        runOnUiThread(() -> {
            // Matching here is by name only, so a name gets one card and new details replace the
            // old ones, even for another order.
            ComputerObject existingComputer = findComputerByName(details.name);
            if (existingComputer != null) {
                existingComputer.details = details;
                // An existing card is redrawn in place, which keeps scroll position and selection
                // without a full rebuild.
                refreshSingleEquipmentCard(existingComputer);
            } else {
                if (equipmentCardAdapter != null) {
                    // A new name is appended to the end; the full rebuild below creates its view
                    // and clamps the selection.
                    equipmentCardAdapter.getItems().add(new ComputerObject(details));
                }
                notifyEquipmentDataChanged();
            }
        });
    }

    private void notifyEquipmentDataChanged() {
        // Can be called from any thread, since both steps are posted to the main thread together.
        runOnUiThread(() -> {
            updateConstraintLayout();
            refreshEquipmentCardViewsAsync();
        });
    }

    // 更新空白布局
    private void updateConstraintLayout() {
        // Returns quietly before the layout has been bound.
        if (cl_empty_state_container == null || cl_has_state_container == null) {
            return;
        }
        // Exactly one of the two containers is visible at a time.
        if (isEquipmentListEmpty()) {
            cl_empty_state_container.setVisibility(View.VISIBLE);
            cl_has_state_container.setVisibility(View.GONE);
        } else {
            cl_empty_state_container.setVisibility(View.GONE);
            cl_has_state_container.setVisibility(View.VISIBLE);
        }
    }

    // 在 UI 线程重建全部卡片视图
    private void refreshEquipmentCardViewsAsync() {
        // Rebuilds every card view from the adapter's items.
        if (equipmentCardAdapter == null || ll_card_equipment_content == null) {
            return;
        }
        runOnUiThread(() -> {
            if (ll_card_equipment_content == null || equipmentCardAdapter == null) {
                return;
            }
            // Suppresses snapping while views are removed and added, since those layout changes
            // also move the scroll position.
            suppressScrollSnap = true;
            ll_card_equipment_content.removeAllViews();
            List<ComputerObject> items = getEquipmentItems();
            for (int i = 0; i < items.size(); i++) {
                // A null convertView asks the adapter for a fresh view for each position.
                View itemView = equipmentCardAdapter.getView(i, null, ll_card_equipment_content);
                // Fixed width and full height; only cards after the first get a left margin, so
                // card i starts at i × (width + gap), which the scroll math relies on.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        equipmentCardWidthPx, ViewGroup.LayoutParams.MATCH_PARENT);
                if (i > 0) {
                    params.leftMargin = equipmentCardMarginPx;
                }
                itemView.setLayoutParams(params);
                ll_card_equipment_content.addView(itemView);
            }
            // Spacer goes after all cards so the last card can still scroll to the left edge.
            addEquipmentRightPadding();
            // Clamps the selection to the new count and redraws the info panel.
            updateEquipmentCardSelectionState();
            if (hsv_card_equipment_list != null) {
                // Snapping is re-enabled on a later post, after the layout changes queued above
                // have been handled.
                hsv_card_equipment_list.post(() -> suppressScrollSnap = false);
            } else {
                suppressScrollSnap = false;
            }
        });
    }

    /**
     * Redraws one card by reusing its current view. It relies on child index matching item index,
     * and skips cards whose view does not exist yet, leaving them to the next full rebuild.
     */
    private void refreshSingleEquipmentCard(ComputerObject computer) {
        if (equipmentCardAdapter == null || ll_card_equipment_content == null || computer == null) {
            return;
        }
        int position = getEquipmentItems().indexOf(computer);
        if (position < 0 || position >= ll_card_equipment_content.getChildCount()) {
            return;
        }
        View existingView = ll_card_equipment_content.getChildAt(position);
        // The existing child is passed as convertView so the adapter can rebind it instead of
        // creating a new one.
        equipmentCardAdapter.getView(position, existingView, ll_card_equipment_content);
        equipmentCardAdapter.updateCardSelection();
    }

    private void initEquipmentCardComponents() {
        // Runs once; the adapter and scroll listeners survive later calls.
        if (equipmentCardAdapter != null) {
            return;
        }
        // dpToPx rounds to whole pixels, so these stay integers for the scroll math.
        equipmentCardWidthPx = dpToPx(116);
        equipmentCardMarginPx = dpToPx(23);
        // The adapter gets the content layout and this activity as its card click, selected-card
        // click and long-press listener.
        equipmentCardAdapter = new EquipmentCardAdapter(ll_card_equipment_content, this);
        setupEquipmentScrollListener();
        refreshEquipmentCardViewsAsync();
    }

    private void setupEquipmentScrollListener() {
        // No scroll view means no snapping; cards still lay out.
        if (hsv_card_equipment_list == null) {
            return;
        }
        // Detects when scrolling has settled: each scroll change restarts a 100 ms check, and the
        // check snaps only when the position has not moved since its last look, otherwise it
        // records it and looks again after 50 ms. A fling ending at 800 is seen as 800 twice in a
        // row, then snaps.
        hsv_card_equipment_list.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            private int lastScrollX = 0;
            private final Runnable scrollerTask = new Runnable() {
                @Override
                public void run() {
                    if (hsv_card_equipment_list == null) {
                        return;
                    }
                    int currentX = hsv_card_equipment_list.getScrollX();
                    if (lastScrollX == currentX) {
                        snapEquipmentToNearestCard();
                    } else {
                        lastScrollX = currentX;
                        hsv_card_equipment_list.postDelayed(this, 50);
                    }
                }
            };

            @Override
            public void onScrollChanged() {
                // No snap while cards are being rebuilt.
                if (suppressScrollSnap || hsv_card_equipment_list == null) {
                    return;
                }
                // Dropping the queued check first makes a burst of scroll events schedule just one
                // check.
                hsv_card_equipment_list.removeCallbacks(scrollerTask);
                hsv_card_equipment_list.postDelayed(scrollerTask, 100);
            }
        });

        // Lifting or cancelling a touch snaps at once; returning false still lets the scroll view
        // handle the touch, so a fling goes on and the settle check snaps again.
        hsv_card_equipment_list.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                snapEquipmentToNearestCard();
            }
            return false;
        });
    }

    // 计算并添加右侧补位空白，确保列表能滚动到末尾并吸附
    private void addEquipmentRightPadding() {
        if (ll_card_equipment_content == null) {
            return;
        }
        // Any old spacer is removed first, so an empty list ends up with none.
        removeEquipmentRightPadding();
        if (isEquipmentListEmpty()) {
            return;
        }
        if (hsv_card_equipment_list == null) {
            return;
        }
        // Posted because the scroll view's width is known only after layout.
        hsv_card_equipment_list.post(() -> {
            if (ll_card_equipment_content == null) {
                return;
            }
            // Removed again inside the post, since another rebuild may have added a spacer between
            // posting and running.
            removeEquipmentRightPadding();
            int containerWidth = hsv_card_equipment_list.getWidth();
            if (containerWidth <= 0) {
                return;
            }
            // The spacer makes the last card's offset reachable. Container 1080, card 232: spacer
            // 848; with three cards the content is 3×232 + 2×46 + 848 = 1636, max scroll 556,
            // which is 2 × 278.
            int rightPadding = Math.max(0, containerWidth - equipmentCardWidthPx);
            if (rightPadding <= 0) {
                return;
            }
            View padding = new View(EquipmentListActivity.this);
            padding.setTag("equipment_right_padding");
            // One pixel tall is enough, since only its width matters for scrolling.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(rightPadding, 1);
            ll_card_equipment_content.addView(padding, lp);
        });
    }

    private void updateEquipmentCardSelectionState() {
        // Without an adapter there is no selection to keep.
        if (equipmentCardAdapter == null) {
            return;
        }
        if (isEquipmentListEmpty()) {
            // With no cards the selection is cleared and the panel is redrawn for no selection.
            equipmentCardAdapter.clearSelection();
            updateSelectedEquipmentInfo();
            return;
        }
        int position = equipmentCardAdapter.getSelectedPosition();
        int itemCount = equipmentCardAdapter.getItemCount();
        // An unset selection goes to the first card, and one past the end goes to the last. With
        // two cards, a selection of 3 becomes 1.
        if (position < 0) {
            equipmentCardAdapter.setSelectedPosition(0);
        } else if (position >= itemCount) {
            equipmentCardAdapter.setSelectedPosition(itemCount - 1);
        } else {
            equipmentCardAdapter.updateCardSelection();
        }
        updateSelectedEquipmentInfo();
    }

    // 移除末尾的补位空白视图，方便重新计算滚动范围
    private void removeEquipmentRightPadding() {
        if (ll_card_equipment_content == null) {
            return;
        }
        // The spacer is found by its tag, so this works wherever it sits among the children.
        View padding = ll_card_equipment_content.findViewWithTag("equipment_right_padding");
        if (padding != null) {
            ll_card_equipment_content.removeView(padding);
        }
    }

    private ComputerObject findComputerByName(String name) {
        // An empty or null name never matches, even if a card's name is empty.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        // Returns the first card with this name, skipping null entries and entries without
        // details.
        for (ComputerObject object : getEquipmentItems()) {
            if (object == null || object.details == null) {
                continue;
            }
            if (name.equals(object.details.name)) {
                return object;
            }
        }
        return null;
    }

    private ComputerObject findComputerByNameAndOrderId(String name, Long orderId) {
        // Same empty-name rule as findComputerByName.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        // Without an order id, any card with the name matches.
        if (orderId == null) {
            return findComputerByName(name);
        }
        for (ComputerObject object : getEquipmentItems()) {
            if (object == null || object.details == null) {
                continue;
            }
            if (!name.equals(object.details.name)) {
                continue;
            }
            Long existingOrderId = object.details.orderInfo == null ? null : object.details.orderInfo.getOrderId();
            // With an order id, a same-name card bound to another order is not returned, so a
            // removal for an old order leaves a re-bound card alone.
            if (orderId.equals(existingOrderId)) {
                return object;
            }
        }
        return null;
    }

    /** 滚动列表到指定位置 */
    private void scrollEquipmentToPosition(int position) {
        if (hsv_card_equipment_list == null) {
            return;
        }
        // Offset of the card's left edge. Position 2 with a 278 px step gives 556, capped at the
        // current scroll limit.
        int scrollX = position * (equipmentCardWidthPx + equipmentCardMarginPx);
        int maxScroll = calculateEquipmentMaxScrollX();
        if (scrollX > maxScroll) {
            scrollX = maxScroll;
        }
        // Negative values are clamped to 0 before scrolling.
        hsv_card_equipment_list.smoothScrollTo(Math.max(0, scrollX), 0);
    }

    /** 计算设备可滚动的最大距离 */
    private int calculateEquipmentMaxScrollX() {
        if (ll_card_equipment_content == null || hsv_card_equipment_list == null) {
            return 0;
        }
        int contentWidth = ll_card_equipment_content.getWidth();
        int scrollWidth = hsv_card_equipment_list.getWidth();
        // Before layout both widths are 0, so the limit is 0 and scrolls go to the start.
        return Math.max(0, contentWidth - scrollWidth);
    }

    /** 计算当前滚动位置最接近的卡片索引 */
    private int calculateEquipmentSelectedPosition(int scrollX) {
        // With no cards this returns 0, though callers reach it only with a non-empty list.
        List<ComputerObject> items = getEquipmentItems();
        if (items.isEmpty()) {
            return 0;
        }
        // Picks the card whose start is closest to scrollX; ties go to the lower index because the
        // test is strict. Step 278 with scrollX 400 gives distances 400, 122 and 156, so card 1 is
        // chosen.
        int itemWidthWithMargin = equipmentCardWidthPx + equipmentCardMarginPx;
        int minDistance = Integer.MAX_VALUE;
        int selectedIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            int cardPosition = i * itemWidthWithMargin;
            int distance = Math.abs(cardPosition - scrollX);
            if (distance < minDistance) {
                minDistance = distance;
                selectedIndex = i;
            }
        }
        return selectedIndex;
    }

    /** 吸附到最接近的卡片 */
    final void snapEquipmentToNearestCard() {
        // Nothing to snap to with no cards or no scroll view.
        if (isEquipmentListEmpty() || hsv_card_equipment_list == null) {
            return;
        }
        int scrollX = hsv_card_equipment_list.getScrollX();
        int selectedPosition = calculateEquipmentSelectedPosition(scrollX);
        // Scroll, selection and panel are all updated from one index, so they always agree.
        scrollEquipmentToPosition(selectedPosition);
        if (equipmentCardAdapter != null) {
            equipmentCardAdapter.setSelectedPosition(selectedPosition);
        }
        updateSelectedEquipmentInfo();
    }

    /** 更新选中设备的信息 */
    private void updateSelectedEquipmentInfo() {
        // Skips entirely until all panel views and the adapter exist.
        if (text_usage_time == null
                || tv_usage_time == null
                || tv_billing_method == null
                || tv_video_bitrate == null
                || equipmentCardAdapter == null) {
            return;
        }

        ComputerDetails selectedComputerDetails = equipmentCardAdapter.getSelectedComputerDetails();
        // No selection or no order info leaves the panel as it was last drawn.
        if (selectedComputerDetails == null || selectedComputerDetails.orderInfo == null) {
            return;
        }

        DeviceOrderInfo orderInfo = selectedComputerDetails.orderInfo;
        Integer billingType = orderInfo.getBillingType();

        // 未知的计费类型：全部显示为未知并隐藏主操作按钮
        if (!isValidBillingType(billingType)) {
            // Every field shows unknown and the primary action is hidden, so no order action can
            // start for an unrecognised billing type.
            tv_billing_method.setText(R.string.string_unknown);
            text_usage_time.setText(R.string.equipment_usage_label);
            tv_usage_time.setText(R.string.string_unknown);
            tv_video_bitrate.setText(R.string.string_unknown);
            updatePrimaryActionButton(false, false);
            return;
        }

        // The range check above guarantees this array index is valid.
        tv_billing_method.setText(DeviceConstant.BillingTypeText[billingType]);
        boolean showPrimaryAction = shouldShowPrimaryAction(billingType);
        // Hidden for Manual and AUTODISCOVERED, recharge for hourly, daily, weekly, monthly and
        // coupon, checkout for the rest, such as TIMING.
        updatePrimaryActionButton(showPrimaryAction, isRechargeBillingType(billingType));

        // 根据计费类型显示不同的信息
        if (billingType == DeviceConstant.BillingTypes.Manual.getValue()) {
            // 手动添加的设备
            text_usage_time.setText(R.string.equipment_usage_label);
            // Elapsed time since the order started, counted up to now.
            tv_usage_time.setText(MathUtils.calculateTimeDifference(orderInfo.getStartedAt(), new Date()));
            tv_video_bitrate.setText(R.string.string_unknown);
        } else if (billingType == DeviceConstant.BillingTypes.TIMING.getValue()) {
            // 时间计费
            text_usage_time.setText(R.string.equipment_usage_label);
            tv_usage_time.setText(MathUtils.calculateTimeDifference(orderInfo.getStartedAt(), new Date()));
            tv_video_bitrate.setText(getBitrateText(orderInfo));
        } else if (billingType == DeviceConstant.BillingTypes.AUTODISCOVERED.getValue()) {
            // 未购订单
            text_usage_time.setText(R.string.equipment_usage_label);
            tv_usage_time.setText(MathUtils.calculateTimeDifference(orderInfo.getStartedAt(), new Date()));
            tv_video_bitrate.setText(R.string.string_unknown);
        } else if (billingType == DeviceConstant.BillingTypes.BYHOUR.getValue()
                || billingType == DeviceConstant.BillingTypes.BYDAY.getValue()
                || billingType == DeviceConstant.BillingTypes.BYWEEK.getValue()
                || billingType == DeviceConstant.BillingTypes.BYMONTH.getValue()
                || billingType == DeviceConstant.BillingTypes.COUPON.getValue()) {
            // 包时计费
            text_usage_time.setText(R.string.equipment_remaining_label);
            // Package orders show time left from now to the order's end rather than time used.
            tv_usage_time.setText(MathUtils.calculateTimeDifference(new Date(), orderInfo.getEndedAt()));
            tv_video_bitrate.setText(getBitrateText(orderInfo));
        }

        // Called for every valid billing type; both the toggle and the remaining line hide
        // themselves unless the order is TIMING and has an id.
        updateCountdownToggle(orderInfo);
        updateCountdownRemainingDisplay(orderInfo, cachedActiveCountdowns);
    }

    /** 按计费仅时间计费展示挂机开关（文案切换，不显示 ON/OFF） */
    final void updateCountdownToggle(DeviceOrderInfo orderInfo) {
        // The toggle may be absent from the layout.
        if (btn_countdown_toggle == null) {
            return;
        }
        // Visible only for timing orders with an order id, since the countdown calls need the id.
        boolean visible = orderInfo.getBillingType() != null
                && orderInfo.getBillingType() == DeviceConstant.BillingTypes.TIMING.getValue()
                && orderInfo.getOrderId() != null;
        if (!visible) {
            btn_countdown_toggle.setVisibility(View.GONE);
            return;
        }
        btn_countdown_toggle.setVisibility(View.VISIBLE);
        // The label follows the local active set, which the server refresh, the toggle callbacks
        // and the intent hint all update.
        applyCountdownToggleState(activeCountdownOrderIds.contains(orderInfo.getOrderId()), orderInfo);

        // The listener is replaced on every panel redraw and captures this orderInfo, so a tap
        // always acts on the order shown at the last redraw.
        btn_countdown_toggle.setOnClickListener(v -> {
            ll_equipment_control.setVisibility(View.GONE);
            if (!v.isEnabled()) {
                return;
            }
            // Disabled until a callback re-enables it, so a second tap cannot send a second
            // request while one is in flight.
            v.setEnabled(false);
            // Active orders are cancelled and inactive ones activated; the choice uses the set at
            // tap time, not at redraw time.
            if (activeCountdownOrderIds.contains(orderInfo.getOrderId())) {
                LimeLog.debug("[Countdown] 用户点击「开启挂机」: orderId=" + orderInfo.getOrderId()
                        + ", 调用 cancelCountdown");
                new CountdownApiService().cancelCountdown(orderInfo.getOrderId(), new CountdownApiService.CountdownCallback() {
                    @Override
                    public void onSuccess(CountdownInfo data) {
                        LimeLog.debug("[Countdown] cancelCountdown 成功: orderId=" + orderInfo.getOrderId());
                        // The stored setting is marked off but keeps the configured minutes for
                        // the next activation.
                        int defaultMinutes = PreferenceConfiguration.getConfiguredCountdownMinutes(EquipmentListActivity.this);
                        PreferenceConfiguration.writeCountdownSettingsToPreferences(
                                EquipmentListActivity.this,
                                false,
                                defaultMinutes);
                        runOnUiThread(() -> {
                            // Removed from both the active set and the cache before the button is
                            // redrawn, so the remaining line also goes back to off.
                            activeCountdownOrderIds.remove(orderInfo.getOrderId());
                            removeCountdownFromCache(orderInfo.getOrderId());
                            applyCountdownToggleState(false, orderInfo);
                            Toast.makeText(EquipmentListActivity.this, R.string.countdown_hangup_turned_off, Toast.LENGTH_SHORT).show();
                            // The server list is fetched again to confirm the local change.
                            refreshCountdownStatusBars();
                            v.setEnabled(true);
                        });
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        LimeLog.debug("[Countdown] cancelCountdown 失败: " + errorMessage);
                        runOnUiThread(() -> {
                            showCountdownToggleFailureDialog(errorMessage);
                            v.setEnabled(true);
                        });
                    }
                });
            } else {
                // Uses the minutes from the settings for this request and for the toast.
                int minutes = PreferenceConfiguration.getConfiguredCountdownMinutes(EquipmentListActivity.this);
                LimeLog.debug("[Countdown] 用户点击「关闭挂机」: orderId=" + orderInfo.getOrderId()
                        + ", 调用 activateCountdown(" + minutes + "分钟)");
                new CountdownApiService().activateCountdown(orderInfo.getOrderId(), minutes, new CountdownApiService.CountdownCallback() {
                    @Override
                    public void onSuccess(CountdownInfo data) {
                        // The fallback is the requested minutes in seconds, so 30 minutes gives
                        // 1800, unless the server reports its own remaining seconds; a negative
                        // server value is clamped to 0.
                        int seconds = minutes * 60;
                        if (data != null && data.getRemainingSeconds() != null) {
                            seconds = (int) Math.max(0, data.getRemainingSeconds());
                        }
                        PreferenceConfiguration.writeCountdownSettingsToPreferences(
                                EquipmentListActivity.this,
                                true,
                                minutes);
                        LimeLog.debug("[Countdown] activateCountdown 成功: orderId="
                                + orderInfo.getOrderId() + ", remainingSeconds=" + seconds);
                        final int resultMinutes = minutes;
                        final int resultSeconds = seconds;
                        runOnUiThread(() -> {
                            // The upsert also opens a 15-second optimistic window, so a refresh
                            // that lands before the server lists this order does not flip the
                            // button back.
                            activeCountdownOrderIds.add(orderInfo.getOrderId());
                            upsertCountdownCache(orderInfo.getOrderId(), data, resultSeconds);
                            applyCountdownToggleState(true, orderInfo);
                            Toast.makeText(EquipmentListActivity.this,
                                    getString(R.string.countdown_hangup_started, resultMinutes),
                                    Toast.LENGTH_SHORT).show();
                            // Same confirming refresh as on cancel.
                            refreshCountdownStatusBars();
                            v.setEnabled(true);
                        });
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        LimeLog.debug("[Countdown] activateCountdown 失败: " + errorMessage);
                        runOnUiThread(() -> {
                            showCountdownToggleFailureDialog(errorMessage);
                            v.setEnabled(true);
                        });
                    }
                });
            }
        });
    }

    private boolean isValidBillingType(Integer billingType) {
        // Valid values are the indices of BillingTypeText: with n labels, 0 through n-1. Null and
        // negative values are rejected.
        return billingType != null && billingType >= 0 && billingType < DeviceConstant.BillingTypeText.length;
    }

    private String getBitrateText(DeviceOrderInfo orderInfo) {
        // A missing order or bitrate shows the unknown string.
        if (orderInfo == null || orderInfo.getBitrate() == null) {
            return getString(R.string.string_unknown);
        }
        return orderInfo.getBitrate().toString();
    }

    /** 挂机操作失败弹窗 */
    final void showCountdownToggleFailureDialog(String message) {
        // A callback arriving after the activity is finishing or destroyed shows no dialog.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(EquipmentListActivity.this)
                .setTitle(R.string.countdown_op_failed_title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_know, null)
                .setCancelable(true)
                .show();
    }

    final void applyCountdownToggleState(boolean active, DeviceOrderInfo orderInfo) {
        if (btn_countdown_toggle == null) {
            return;
        }
        // Active and inactive states differ in both label and background colour.
        if (active) {
            btn_countdown_toggle.setText(R.string.countdown_btn_hangup_on);
            btn_countdown_toggle.setBackgroundResource(R.drawable.btn_bg_ripple_radius_20_orange);
        } else {
            btn_countdown_toggle.setText(R.string.countdown_btn_hangup_off);
            btn_countdown_toggle.setBackgroundResource(R.drawable.btn_bg_ripple_radius_20_red);
        }
    }

    private void updatePrimaryActionButton(boolean visible, boolean renew) {
        if (btn_checkout_shutdown == null) {
            return;
        }
        // Hiding returns early and leaves primaryActionIsRenew unchanged; it is only read while
        // the button is visible.
        if (!visible) {
            btn_checkout_shutdown.setVisibility(View.GONE);
            return;
        }
        btn_checkout_shutdown.setVisibility(View.VISIBLE);
        primaryActionIsRenew = renew;
        btn_checkout_shutdown.setText(renew ? getString(R.string.equipment_action_recharge)
                : getString(R.string.equipment_action_checkout));
    }

    private boolean isRechargeBillingType(Integer billingType) {
        // Null is not a recharge type.
        if (billingType == null) {
            return false;
        }
        int type = billingType;
        // Package types, paid ahead for a period or by coupon, are renewed instead of checked out.
        return type == DeviceConstant.BillingTypes.BYHOUR.getValue()
                || type == DeviceConstant.BillingTypes.BYDAY.getValue()
                || type == DeviceConstant.BillingTypes.BYWEEK.getValue()
                || type == DeviceConstant.BillingTypes.BYMONTH.getValue()
                || type == DeviceConstant.BillingTypes.COUPON.getValue();
    }

    private boolean shouldShowPrimaryAction(Integer billingType) {
        // Null, Manual and AUTODISCOVERED get no primary action; every other type, including
        // TIMING, gets one.
        if (billingType == null) {
            return false;
        }
        int type = billingType;
        if (type == DeviceConstant.BillingTypes.Manual.getValue()) {
            return false;
        }
        return type != DeviceConstant.BillingTypes.AUTODISCOVERED.getValue();
    }

    @Override
    public void onCardClick(int position, ComputerObject computer) {
        // Tapping an unselected card only selects and centres it; no connection is started.
        scrollEquipmentToPosition(position);
        if (equipmentCardAdapter != null) {
            equipmentCardAdapter.setSelectedPosition(position);
        }
        updateSelectedEquipmentInfo();
    }

    @Override
    public void onSelectedCardClick(int position, ComputerObject computer) {
        // Tapping the card that is already selected also starts a connection, after re-centring it
        // and redrawing the panel.
        scrollEquipmentToPosition(position);
        if (equipmentCardAdapter != null) {
            equipmentCardAdapter.setSelectedPosition(position);
        }
        updateSelectedEquipmentInfo();
        onConnectClick(computer.details);
    }

    @Override
    public void onCardLongPress(ComputerObject computer) {
        // Long presses on cards without details are ignored.
        if (computer == null || computer.details == null) {
            return;
        }
        showForceDeleteDialog(computer.details);
    }

    /** 显示强制删除设备弹窗 */
    private void showForceDeleteDialog(ComputerDetails details) {
        if (details == null) {
            return;
        }
        // Only the name goes to the dialog; confirmation comes back through
        // onForceDeleteConfirmed, which finds the card by name.
        ForceDeleteEquipmentDialogFragment dialogFragment =
                ForceDeleteEquipmentDialogFragment.newInstance(details.name);
        dialogFragment.show(getFragmentManager(), "force_delete_equipment_dialog");
    }

    @Override
    public void onForceDeleteConfirmed(String equipmentName) {
        // Looks the card up again by name, since the list may have changed while the dialog was
        // open.
        ComputerObject computer = findComputerByName(equipmentName);
        if (computer == null || computer.details == null) {
            return;
        }
        Integer billingType = computer.details.orderInfo == null
                ? null : computer.details.orderInfo.getBillingType();
        // Only purchased orders, with a billing type other than Manual or AUTODISCOVERED, are
        // closed on the server; the rest are removed locally.
        boolean shouldNotifyServer =
                billingType != null
                        && billingType != DeviceConstant.BillingTypes.Manual.getValue()
                        && billingType != DeviceConstant.BillingTypes.AUTODISCOVERED.getValue();
        if (shouldNotifyServer) {
            // deleteComputer closes the order first and removes the card only after the server
            // agrees.
            deleteComputer(computer.details);
        } else {
            removeComputer(computer.details);
        }
        LimeLog.debug("[INFO] 强制删除设备成功: name="
                + computer.details.name + ", isPurchased=" + shouldNotifyServer);
        // The toast shows at once, before any server close has completed.
        Toast.makeText(this, R.string.force_delete_success, Toast.LENGTH_SHORT).show();
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel: 23 dp at density 2.75 is 63.25, plus 0.5 is 63.75, which
        // truncates to 63.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void requestDeleteAllComputers() {
        // Without a binder the request is parked and run by the bind thread once the binder is
        // ready.
        if (managerBinder == null) {
            pendingDeleteAll = true;
            return;
        }
        deleteAllComputers();
    }

    final void deleteAllComputers() {
        // Runs on the main thread, where the item list is changed.
        runOnUiThread(() -> {
            List<ComputerDetails> computers = new ArrayList<>();
            // Iterates over a copy, since removeComputer changes the adapter's list later.
            for (ComputerObject obj : new ArrayList<>(getEquipmentItems())) {
                if (obj == null || obj.details == null) {
                    continue;
                }
                computers.add(obj.details);
            }
            for (ComputerDetails details : computers) {
                // Each removal posts its own list change and refresh to the main thread.
                removeComputer(details);
            }
        });
    }

    /**
     * freezeUpdates is set before stopPolling, so results that arrive while the poller stops are
     * ignored. wait=true blocks until polling has ended, or the thread is interrupted, and is used
     * only from the pairing background thread.
     */
    final void stopComputerUpdates(boolean wait) {
        if (managerBinder != null && runningPolling) {
            freezeUpdates = true;
            managerBinder.stopPolling();
            if (wait) {
                managerBinder.waitForPollingStopped();
            }
            // Cleared so the next startComputerUpdates begins a new poll.
            runningPolling = false;
        }
    }

    final void removeComputer(ComputerDetails details) {
        // Null details are ignored.
        if (details == null) {
            return;
        }
        // The order id is captured now so the later main-thread match uses the order as it is at
        // call time.
        final Long removingOrderId = details.orderInfo == null ? null : details.orderInfo.getOrderId();
        if (managerBinder != null) {
            // Without a binder the service keeps its own entry; only local assets and the card are
            // removed.
            managerBinder.removeComputer(details);
        }
        if (details.uuid != null) {
            // Cached assets are keyed by uuid, so devices without one have nothing to delete.
            DiskAssetLoader diskAssetLoader = new DiskAssetLoader(EquipmentListActivity.this);
            diskAssetLoader.deleteAssetsForComputer(details.uuid);
        }

        runOnUiThread(() -> {
            // Matching by name and order id keeps a same-name card that is already bound to
            // another order.
            ComputerObject existingComputer = findComputerByNameAndOrderId(details.name, removingOrderId);
            if (existingComputer != null) {
                // Remove the old tile entirely
                if (details.uuid != null) {
                    // Shortcuts for this computer are disabled with the deleted-PC message.
                    shortcutHelper.disableComputerShortcut(details,
                            getResources().getString(R.string.scut_deleted_pc));
                }
                if (equipmentCardAdapter != null) {
                    equipmentCardAdapter.getItems().remove(existingComputer);
                }

                // Rebuilds the cards and switches to the empty container if this was the last one.
                notifyEquipmentDataChanged();
            } else if (removingOrderId != null) {
                LimeLog.debug("[INFO] 跳过本地移除：同名设备已绑定其他订单 name=" + details.name
                        + ", removingOrderId=" + removingOrderId);
            }
        });
    }

    /**
     * 删除设备：已购订单先关闭订单再本地移除，其余直接本地移除。
     */
    private void deleteComputer(ComputerDetails details){
        // Without billing info the device cannot be a purchased order, so it is removed locally.
        if (details == null || details.orderInfo == null || details.orderInfo.getBillingType() == null) {
            removeComputer(details);
            return;
        }
        DeviceOrderInfo orderInfo = details.orderInfo;
        Integer billingType = orderInfo.getBillingType();
        Long orderId = orderInfo.getOrderId();

        // Without a binder nothing is removed, not even locally, and the user sees the
        // manager-not-running toast.
        if (managerBinder == null) {
            LimeLog.debug("[WARNING] deleteComputer: managerBinder=null");
            Toast.makeText(EquipmentListActivity.this,
                    getResources().getString(R.string.error_manager_not_running),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // 已购订单调用接口关闭订单
        if(billingType != DeviceConstant.BillingTypes.Manual.getValue()
                && billingType != DeviceConstant.BillingTypes.AUTODISCOVERED.getValue()){
            // The server must close the order first; the card goes only on success, and on failure
            // it stays and the failure is logged.
            deviceService.closeOrder(orderId, new DeviceServiceInterface.CloseOrderCallback() {
                @Override
                public void onSuccess(Boolean data) {
                    LimeLog.debug("[INFO] 订单已关闭: orderId=" + orderId);
                    // removeComputer posts its UI work, so the callback's thread does not matter.
                    removeComputer(details);
                }

                @Override
                public void onFailure(String errorMessage) {
                    LimeLog.debug("[WARNING] 关闭订单失败: " + errorMessage);
                }
            });

        }else{
            removeComputer(details);
        }
    }

    /**
     * 服务端已结束（FINISH/CANCEL）且属于已购买订单时，直接本地移除。
     */
    private boolean isTerminalPurchasedOrder(ComputerDetails details) {
        // Missing order data never counts as terminal.
        if (details == null || details.orderInfo == null || details.orderInfo.getBillingType() == null) {
            return false;
        }
        Integer bt = details.orderInfo.getBillingType();
        // Manual and AUTODISCOVERED entries are never removed here, whatever status they carry.
        boolean purchased = bt != DeviceConstant.BillingTypes.AUTODISCOVERED.getValue()
                && bt != DeviceConstant.BillingTypes.Manual.getValue();
        Integer st = details.orderInfo.getStatus();
        // Only FINISH and CANCEL are terminal; EXPIRE and NO_GOLD keep the card so the user can
        // renew or top up.
        return purchased && st != null
                && (st == DeviceConstant.OrderStatus.FINISH.getValue()
                || st == DeviceConstant.OrderStatus.CANCEL.getValue());
    }

    /**
     * 单击设备事件
     */
    public void onConnectClick(ComputerDetails deviceDetails) {
        // A null device is ignored.
        if (deviceDetails == null) {
            return;
        }
        // Without billing type or status there is nothing to decide on, so a placeholder toast is
        // shown.
        if(deviceDetails.orderInfo == null
                ||deviceDetails.orderInfo.getBillingType() == null
                || deviceDetails.orderInfo.getStatus() == null){
            Toast.makeText(this,
                    R.string.equipment_info_placeholder, Toast.LENGTH_SHORT).show();

        }else if(deviceDetails.orderInfo.getBillingType() == DeviceConstant.BillingTypes.AUTODISCOVERED.getValue()
                || deviceDetails.orderInfo.getBillingType() == DeviceConstant.BillingTypes.Manual.getValue()
                || deviceDetails.orderInfo.getStatus() == DeviceConstant.OrderStatus.ONGOING.getValue() ){
            // Manual and AUTODISCOVERED devices connect whatever their status; purchased orders
            // connect only when ONGOING.
            doConnect(deviceDetails);

        }else if(deviceDetails.orderInfo.getStatus() == DeviceConstant.OrderStatus.NO_GOLD.getValue()){
            // An order short of coins is blocked with a recharge reminder.
            LimeLog.debug("[INFO] 设备金币不足拦截: orderId=" + deviceDetails.orderInfo.getOrderId());
            runOnUiThread(() -> Toast.makeText(EquipmentListActivity.this,
                    "金币数量不足，请及时充值！！！", Toast.LENGTH_LONG).show());

        }else if(deviceDetails.orderInfo.getStatus() == DeviceConstant.OrderStatus.EXPIRE.getValue()){
            runOnUiThread(() -> {
                // Expired coupon orders and other expired orders get different renewal messages.
                if(deviceDetails.orderInfo.getBillingType() == DeviceConstant.BillingTypes.COUPON.getValue()){
                    LimeLog.debug("[INFO] 优惠券过期: orderId=" + deviceDetails.orderInfo.getOrderId());
                    Toast.makeText(EquipmentListActivity.this,
                            "您的优惠券体验结束，续费可继续体验。", Toast.LENGTH_LONG).show();

                }else{
                    LimeLog.debug("[INFO] 订单到期: orderId=" + deviceDetails.orderInfo.getOrderId());
                    Toast.makeText(EquipmentListActivity.this,
                            "您的订单到期，请及时续费！！！", Toast.LENGTH_LONG).show();

                }
            });

        }else {
            // Any remaining status is treated as an ended order.
            runOnUiThread(() -> {
                LimeLog.debug("[INFO] 订单已结束: orderId=" + deviceDetails.orderInfo.getOrderId()
                        + ", status=" + deviceDetails.orderInfo.getStatus());
                Toast.makeText(EquipmentListActivity.this,"订单已经结束！！！",Toast.LENGTH_LONG).show();
            });
        }
    }

    private void doConnect(ComputerDetails computer) {
        LimeLog.debug("[INFO] doConnect : " + computer);
        // Offline devices are refused before any network work starts.
        if (computer.state == ComputerDetails.State.OFFLINE) {
            LimeLog.debug("[WARNING] doConnect: 设备离线, orderId="
                    + computer.orderInfo.getOrderId());
            Toast.makeText(EquipmentListActivity.this, "设备离线",Toast.LENGTH_LONG).show();
            return;
        }
        // Unpaired devices pair first, and doPair continues to the app list on success.
        if (computer.pairState != PairingManager.PairState.PAIRED) {
            doPair(computer);
        } else {
            doAppList(computer);
        }
    }

    /**
     * 关闭订单
     */
    public void closeOrder(ComputerDetails computer) {
        // An order id is needed for the close request, so its absence shows the placeholder toast.
        if (computer == null || computer.orderInfo == null || computer.orderInfo.getOrderId() == null) {
            LimeLog.debug("[WARNING] closeOrder: 订单信息为空");
            Toast.makeText(this,
                    R.string.equipment_info_placeholder,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Long orderId = computer.orderInfo.getOrderId();
        // The close runs only after the user confirms in the delete dialog.
        UiHelper.displayDeletePcConfirmationDialog(this, computer, new Runnable() {
            @Override
            public void run() {
                LimeLog.debug("[INFO] 用户确认关闭订单: orderId=" + orderId + ", name=" + computer.name);
                deviceService.closeOrder(orderId, new DeviceServiceInterface.CloseOrderCallback() {
                    @Override
                    public void onSuccess(Boolean data) {
                        LimeLog.debug("[INFO] 订单已关闭: orderId=" + orderId);
                        // On success the card is removed with the same name and order id match as
                        // other removals.
                        removeComputer(computer);
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        LimeLog.debug("[WARNING] 关闭订单失败: " + errorMessage);
                        // The server's error text is shown as is.
                        runOnUiThread(() -> Toast.makeText(EquipmentListActivity.this,
                                errorMessage, Toast.LENGTH_LONG).show());
                    }
                });
            }
        }, null);
    }

    /**
     * 重新充值
     */
    public void onReChargeClick(ComputerDetails computer){

        // Expects a card with order info; the recharge button is only shown for valid billing
        // types, where the panel had order info.
        Long deviceId = computer.orderInfo.getDeviceId();
        // Devices in UNKNOWN state cannot be renewed.
        if(computer.state == ComputerDetails.State.UNKNOWN) {
            runOnUiThread(() -> {
                LimeLog.debug("[WARNING] onReChargeClick: 设备状态异常, orderId="
                        + computer.orderInfo.getOrderId());
                Toast.makeText(EquipmentListActivity.this, "当前设备状态异常！", Toast.LENGTH_LONG).show();
            });
            return;
        }
        // One-element arrays let the dialog lambdas change these values. Index 0 is the first
        // billing option and the quantity starts at 1.
        final int[] selectedBillingType = {0};
        final int[] quantity = {1};

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_renew, null);

        RadioGroup radioGroup = dialogView.findViewById(R.id.radioGroup);
        TextView btnCancel = dialogView.findViewById(R.id.dialog_renew_cancel);
        TextView btnOk = dialogView.findViewById(R.id.dialog_renew_ok);
        Button btnDecrease = dialogView.findViewById(R.id.btn_decrease);
        Button btnIncrease = dialogView.findViewById(R.id.btn_increase);
        TextView tvQuantity = dialogView.findViewById(R.id.tv_quantity);
        TextView tvRenewNumberOfGold = dialogView.findViewById(R.id.tv_renew_number_of_gold);

        // 显示弹窗
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();

        if (dialog.getWindow() != null) {
            // A transparent window background lets the dialog layout's own background show.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Cancel is wired before showing, so the dialog can be closed while prices load.
        btnCancel.setOnClickListener(v -> dialog.dismiss());
        // Shown before the prices arrive; OK, the quantity buttons and the radio group are wired
        // only in the success callback, so until then only cancel does anything.
        dialog.show();

        // The price list is looked up by order id, and the callback may come off the main thread.
        new DeviceGroupService().getRenewPriceList(computer.orderInfo.getOrderId(), new DeviceGroupService.GetRenewPriceCallback() {

            @Override
            public void onSuccess(List result) {
                runOnUiThread(() -> {
                    // With no prices the total shows "0", though the buttons below are still
                    // wired.
                    if (result == null || result.isEmpty()) {
                        tvRenewNumberOfGold.setText("0");
                    } else {
                        updateRenewCost(tvRenewNumberOfGold, result, selectedBillingType[0], quantity[0]);
                    }

                    //单选框选中事件
                    radioGroup.setOnCheckedChangeListener((group, checkedId) -> {

                        LimeLog.debug("RadioGroup checked :"+checkedId);
                        // Each radio button maps to index 0 through 3, and the total is recomputed
                        // for the new option and the current quantity.
                        if (checkedId == R.id.tv_hourly) {
                            selectedBillingType[0] = 0;
                            updateRenewCost(tvRenewNumberOfGold, result, selectedBillingType[0], quantity[0]);
                        }else if (checkedId == R.id.tv_daily_rental) {
                            selectedBillingType[0] = 1;
                            updateRenewCost(tvRenewNumberOfGold, result, selectedBillingType[0], quantity[0]);
                        } else if (checkedId == R.id.tv_weekly_rental) {
                            selectedBillingType[0] = 2;
                            updateRenewCost(tvRenewNumberOfGold, result, selectedBillingType[0], quantity[0]);
                        } else if (checkedId == R.id.tv_monthly_rental) {
                            selectedBillingType[0] = 3;
                            updateRenewCost(tvRenewNumberOfGold, result, selectedBillingType[0], quantity[0]);
                        }

                    });

                    //点击事件

                    btnDecrease.setOnClickListener(v -> {
                        // Quantity never drops below 1.
                        if (quantity[0] > 1) {
                            quantity[0]--;
                            tvQuantity.setText(String.valueOf(quantity[0]));
                            updateRenewCost(tvRenewNumberOfGold, result, selectedBillingType[0], quantity[0]);
                        }
                    });

                    btnIncrease.setOnClickListener(v -> {
                        // Quantity has no upper bound here.
                        quantity[0]++;
                        tvQuantity.setText(String.valueOf(quantity[0]));
                        updateRenewCost(tvRenewNumberOfGold, result, selectedBillingType[0], quantity[0]);
                    });

                    btnOk.setOnClickListener(v -> {

                        // Billing types are index + 1, so the daily option, index 1, is sent as 2;
                        // the price id comes from the option with that same type, or is null when
                        // none matches.
                        int billingType = selectedBillingType[0] + 1;
                        RenewPriceOption option = findRenewPriceByIndex(result, selectedBillingType[0]);

                        deviceService.reChargeOrder(quantity[0], billingType, computer.orderInfo.getOrderId(),
                                option == null ? null : option.getDevicePriceId(), new DeviceService.ReChargeOrderCallback() {

                            @Override
                            public void onSuccess(Boolean renewed) {
                                runOnUiThread(() -> {
                                    LimeLog.debug("[INFO] 续费成功: orderId=" + computer.orderInfo.getOrderId()
                                            + ", billingType=" + billingType + ", quantity=" + quantity[0]);
                                    Toast.makeText(EquipmentListActivity.this, "续费成功，请重新链接后生效。", Toast.LENGTH_LONG).show();
                                    //服务端状态未及时返回，手动设置为进行中状态
                                    computer.orderInfo.setStatus(DeviceConstant.OrderStatus.ONGOING.getValue());
                                    // Redraw so the panel and card reflect the new status.
                                    notifyEquipmentDataChanged();
                                    dialog.dismiss();
                                });
                            }

                            @Override
                            public void onFailure(String errorMessage) {
                                runOnUiThread(() -> {
                                    LimeLog.debug("[WARNING] 续费失败: orderId=" + computer.orderInfo.getOrderId()
                                            + ", errorMessage=" + errorMessage);
                                    Toast.makeText(EquipmentListActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                                    // The dialog closes on failure too, after the server message
                                    // is shown.
                                    dialog.dismiss();
                                });
                            }
                        });
                    });
                });
            }

            @Override
            public void onFailure(String errorMessage) {
                // On a failed price load the dialog stays open with no wired buttons except
                // cancel.
                runOnUiThread(() -> Toast.makeText(EquipmentListActivity.this,
                        "加载续费选项失败: " + errorMessage, Toast.LENGTH_LONG).show());
            }
        });
    }

    final void updateRenewCost(TextView tvTotalCost, List<RenewPriceOption> renewPriceList, int selectedBillingType, int quantity) {
        // Total is unit price times quantity: 12 coins with quantity 3 shows 36. A missing option
        // or price counts as 0.
        RenewPriceOption selectedOption = findRenewPriceByIndex(renewPriceList, selectedBillingType);
        long unitPrice = selectedOption == null || selectedOption.getPriceCoins() == null
                ? 0L : selectedOption.getPriceCoins();
        tvTotalCost.setText(String.valueOf(unitPrice * quantity));
    }

    final RenewPriceOption findRenewPriceByIndex(List<RenewPriceOption> renewPriceList, int selectedBillingType) {
        if (renewPriceList == null) {
            return null;
        }
        // Options are matched by billing type equal to index + 1, the same mapping the OK button
        // uses.
        int billingType = selectedBillingType + 1;
        for (RenewPriceOption option : renewPriceList) {
            if (option != null && option.getBillingType() != null && option.getBillingType() == billingType) {
                return option;
            }
        }
        return null;
    }

    /**
     * 修复连接：解除配对并通知服务端重启Sunshine服务
     */
    public void reStartSunshine(ComputerDetails computerDetails,String permissionTitle){
        // Confirms first; on confirm it starts an unpair and the server restart request together,
        // without waiting for either.
        AlertDialog deleteDialog = new AlertDialog.Builder(EquipmentListActivity.this)
                .setTitle(permissionTitle)
                .setMessage("修复连接将会重启Sunshine，是否继续？")
                .setPositiveButton("确定", (dialog, which) -> {
                    dialog.dismiss();
                    //执行解配操作
                    doUnpair(computerDetails);
                    deviceService.reStartSunshine(computerDetails.orderInfo.getOrderId(), new DeviceServiceInterface.ReStartSunshineCallback() {

                        @Override
                        public void onSuccess(Boolean unused) {
                            // 重启成功后重置功能配置缓存
                            PreferenceConfiguration.WriteFeatureConfigurationPreferences(
                                    EquipmentListActivity.this, "");
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                        }
                    });

                    // The toast shows right after the request is sent, not after it succeeds.
                    runOnUiThread(() -> {
                        LimeLog.debug("[INFO] 触发 Sunshine 重启: orderId=" + computerDetails.orderInfo.getOrderId());
                        Toast.makeText(EquipmentListActivity.this, "正在重启Sunshine,请稍等片刻。", Toast.LENGTH_LONG).show();
                    });

                })
                .setNegativeButton("取消", (dialog, which) -> {
                    dialog.dismiss();
                })
                .create();

        if (deleteDialog.getWindow() != null) {
            // Custom rounded background for the dialog window.
            deleteDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_backgroud);
        }

        deleteDialog.show();

        // getButton returns the buttons only after show, so the colours are set afterwards.
        Button btnOk = deleteDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button btnCancel = deleteDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        btnOk.setTextColor(getResources().getColor(R.color.default_color));
        btnCancel.setTextColor(getResources().getColor(R.color.default_color));

    }

    /**
     * 强制重启：解除配对并通知服务端重启电脑和Sunshine
     */
    public void forceReStartSunshine(ComputerDetails computerDetails,String permissionTitle){
        // Same flow as reStartSunshine, but it asks the server to restart the whole machine.
        AlertDialog deleteDialog = new AlertDialog.Builder(EquipmentListActivity.this)
                .setTitle(permissionTitle)
                .setMessage("强制重启将会重启电脑并重启Sunshine，是否继续？")
                .setPositiveButton("确定", (dialog, which) -> {
                    dialog.dismiss();
                    //执行解配操作
                    doUnpair(computerDetails);
                    // Sent whether or not the unpair could start.
                    deviceService.forceReStartSunshine(computerDetails.orderInfo.getOrderId(), new DeviceServiceInterface.ReStartSunshineCallback() {

                        @Override
                        public void onSuccess(Boolean unused) {
                            // 重启成功后重置功能配置缓存
                            PreferenceConfiguration.WriteFeatureConfigurationPreferences(
                                    EquipmentListActivity.this, "");
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                        }
                    });

                    // As with repair, the toast confirms only that the request was sent.
                    runOnUiThread(() -> {
                        LimeLog.debug("[INFO] 触发电脑强制重启: orderId=" + computerDetails.orderInfo.getOrderId());
                        Toast.makeText(EquipmentListActivity.this, "正在重启电脑,请稍等片刻。", Toast.LENGTH_LONG).show();
                    });

                })
                .setNegativeButton("取消", (dialog, which) -> {
                    dialog.dismiss();
                })
                .create();

        if (deleteDialog.getWindow() != null) {
            deleteDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_backgroud);
        }

        deleteDialog.show();

        Button btnOk = deleteDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button btnCancel = deleteDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        // Colours applied after show, when the buttons exist.
        btnOk.setTextColor(getResources().getColor(R.color.default_color));
        btnCancel.setTextColor(getResources().getColor(R.color.default_color));
    }

    /** 执行配对操作 */
    private void doPair(ComputerDetails computer) {
        LimeLog.debug("[INFO] doPair");
        // Pairing needs a reachable address; offline devices or devices without an active address
        // are refused.
        if (computer.state == ComputerDetails.State.OFFLINE || computer.activeAddress == null) {
            LimeLog.debug("[WARNING] doPair: 设备离线或无地址, orderId="
                    + (computer.orderInfo == null ? null : computer.orderInfo.getOrderId()));
            Toast.makeText(EquipmentListActivity.this,
                    getResources().getString(R.string.pair_pc_offline), Toast.LENGTH_SHORT).show();
            return;
        }

        // The binder supplies the client id and, later, the service's copy of the computer.
        if (managerBinder == null) {
            LimeLog.debug("[WARNING] doPair: managerBinder=null");
            Toast.makeText(EquipmentListActivity.this,
                    getResources().getString(R.string.error_manager_not_running), Toast.LENGTH_LONG).show();
            return;
        }
        // Non-cancellable spinner; it is dismissed on the main thread when the worker finishes.
        SpinnerDialog dialog = SpinnerDialog.displayDialog(EquipmentListActivity.this, "配对连接", "正在匹配远程云电脑", false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String message = null;
                boolean success = false;
                try {
                    // Stop updates and wait while pairing
                    stopComputerUpdates(true);
                    // Polling is stopped and waited on first, so the poller's requests do not
                    // interleave with pairing.
                    NvHTTP httpConn = new NvHTTP(
                            ServerHelper.getCurrentAddressFromComputer(computer),
                            computer.httpsPort, managerBinder.getUniqueId(), computer.serverCert,
                            PlatformBinding.getCryptoProvider(EquipmentListActivity.this));
                    // If the host already counts this client as paired, no PIN is needed.
                    if (httpConn.getPairState() == PairingManager.PairState.PAIRED) {
                        success = true;
                    } else {
                        // The PIN goes either to the user or to the backend, and the same string
                        // is passed to pair below.
                        String pinStr = PairingManager.generatePinString();
                        // A PC added by address or found on the LAN shows the PIN for the user to
                        // type on it; for a rented PC the backend hands it to the host.
                        if (!computer.isBuyDevice()) {
                            Dialog.displayDialog(EquipmentListActivity.this, getString(R.string.pair_pairing_title),
                                    getString(R.string.pair_pairing_msg) + " " + pinStr + "\n\n"
                                            + getString(R.string.pair_pairing_help), false);
                        } else {
                            // sendPin is asynchronous and pairing starts at once; a failure to
                            // send only shows a toast, and pair then ends with its own result.
                            deviceService.sendPin(computer.orderInfo.getOrderId(), pinStr, new DeviceServiceInterface.SendPinCallback() {
                                @Override
                                public void onSuccess(Boolean isSuc) {
                                }

                                @Override
                                public void onFailure(String errorMsg) {
                                    runOnUiThread(() -> Toast.makeText(EquipmentListActivity.this, errorMsg, Toast.LENGTH_LONG).show());
                                }
                            });
                        }
                        PairingManager pm = httpConn.getPairingManager();
                        // Blocks this worker until the host accepts, rejects or aborts the PIN
                        // exchange.
                        PairingManager.PairState pairState = pm.pair(httpConn.getServerInfo(true), pinStr);

                        // Each non-success state sets a message and leaves success false.
                        if (pairState == PairingManager.PairState.PIN_WRONG) {
                            message = getResources().getString(R.string.pair_incorrect_pin);
                        } else if (pairState == PairingManager.PairState.FAILED) {
                            message = getResources().getString(R.string.pair_fail);
                        } else if (pairState == PairingManager.PairState.ALREADY_IN_PROGRESS) {
                            message = getResources().getString(R.string.pair_already_in_progress);
                        } else if (pairState == PairingManager.PairState.PAIRED) {
                            // Pin is correct!
                            message = getResources().getString(R.string.pair_success);
                            success = true;
                            // Keep the host's certificate, here and in the service's copy
                            computer.serverCert = pm.getPairedCert();
                            // Both copies get the paired certificate so later connections from
                            // either side trust the host.
                            managerBinder.getComputer(computer.name).serverCert = computer.serverCert;
                        }
                    }
                } catch (UnknownHostException e) {
                    message = getResources().getString(R.string.error_unknown_host);
                } catch (FileNotFoundException e) {
                    message = getResources().getString(R.string.error_404);
                } catch (XmlPullParserException | IOException e) {
                    // Falls back to the generic pairing failure text when the exception has no
                    // message.
                    message = e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.pair_fail);
                    e.printStackTrace();
                }

                final String resultMessage = message;
                final boolean paired = success;
                // Dialog, toast and next step all run on the main thread.
                runOnUiThread(() -> {
                    dialog.dismiss();
                    if (resultMessage != null) {
                        Toast.makeText(EquipmentListActivity.this, resultMessage, Toast.LENGTH_LONG).show();
                    }
                    // On success polling stays stopped and the app list is fetched; onResume
                    // starts polling again later.
                    if (paired) {
                        computer.pairState = PairingManager.PairState.PAIRED;
                        doAppList(computer);
                    } else {
                        // 配对失败时恢复轮询
                        startComputerUpdates();
                    }
                });
            }
        }).start();
    }

    /** 执行解配操作 */
    private void doUnpair(final ComputerDetails computer) {
        // Offline devices or devices without an active address cannot be unpaired.
        if (computer.state == ComputerDetails.State.OFFLINE ||
                computer.activeAddress == null) {
            LimeLog.debug("[WARNING] doUnpair: 设备离线或无地址, name=" + computer.name);
            Toast.makeText(EquipmentListActivity.this,
                    getResources().getString(R.string.error_pc_offline), Toast.LENGTH_SHORT).show();
            return;
        }

        // Without the binder there is no client id to unpair with.
        if (managerBinder == null) {
            LimeLog.debug("[WARNING] doUnpair: managerBinder=null");
            Toast.makeText(EquipmentListActivity.this,
                    getResources().getString(R.string.error_manager_not_running), Toast.LENGTH_LONG).show();
            return;
        }

        LimeLog.debug("[INFO] 开始解除配对: name=" + computer.name);
        Toast.makeText(EquipmentListActivity.this, getResources().getString(R.string.unpairing), Toast.LENGTH_SHORT).show();
        // Network calls run on a worker thread; only the result toast returns to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String message;
                try {
                    NvHTTP httpConn = new NvHTTP(
                            ServerHelper.getCurrentAddressFromComputer(computer),
                            computer.httpsPort, managerBinder.getUniqueId(), computer.serverCert,
                            PlatformBinding.getCryptoProvider(EquipmentListActivity.this));
                    // Unpair is sent only if the host reports this client as paired, and the state
                    // is queried again to confirm it.
                    if (httpConn.getPairState() == PairingManager.PairState.PAIRED) {
                        httpConn.unpair();
                        if (httpConn.getPairState() == PairingManager.PairState.NOT_PAIRED) {
                            message = getResources().getString(R.string.unpair_success);
                        } else {
                            message = getResources().getString(R.string.unpair_fail);
                        }
                    } else {
                        // A host that did not count the client as paired reports the unpair error.
                        message = getResources().getString(R.string.unpair_error);
                    }
                } catch (UnknownHostException e) {
                    message = getResources().getString(R.string.error_unknown_host);
                } catch (FileNotFoundException e) {
                    message = getResources().getString(R.string.error_404);
                } catch (XmlPullParserException | IOException e) {
                    message = e.getMessage();
                    e.printStackTrace();
                }

                final String resultMessage = message;
                // The result message is shown whatever it is, including the exception text.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LimeLog.debug("[INFO] doUnpair 结果: name=" + computer.name + ", message=" + resultMessage);
                        Toast.makeText(EquipmentListActivity.this, resultMessage, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    /**
     * 查询设备应用列表
     */
    final void doAppList(ComputerDetails computer) {
        LimeLog.debug("[INFO] doAppList");
        // Offline devices are refused before any request.
        if (computer.state == ComputerDetails.State.OFFLINE) {
            LimeLog.debug("[WARNING] doAppList: 设备离线, name=" + computer.name);
            Toast.makeText(this, getResources().getString(R.string.error_pc_offline), Toast.LENGTH_SHORT).show();
            return;
        }

        // The binder is needed both for the app list and for the unique id passed to doStart.
        if (managerBinder == null) {
            LimeLog.debug("[WARNING] doAppList: managerBinder=null");
            Toast.makeText(this, getResources().getString(R.string.error_manager_not_running), Toast.LENGTH_LONG).show();
            return;
        }

        new Thread(() -> {
            // getAppList runs on a worker thread since it can block on the network.
            final List<NvApp> applist = managerBinder.getAppList(computer);
            runOnUiThread(() -> {
                // Prefers the app named "Desktop", recording its id as runningGameId; otherwise
                // starts the first app. A null or empty list starts nothing.
                if (applist != null && !applist.isEmpty()) {
                    for (NvApp app : applist) {
                        if (app.getAppName().equals("Desktop")) {
                            computer.runningGameId = app.getAppId();
                            ServerHelper.doStart(this, app, computer, managerBinder.getUniqueId());
                            return;
                        }
                    }
                    ServerHelper.doStart(this, applist.get(0), computer, managerBinder.getUniqueId());
                }
            });
        }).start();
    }

    /** 设备清单是否已经为空 */
    private boolean isEquipmentListEmpty() {
        // No adapter counts as empty, which keeps the empty container showing before setup.
        return equipmentCardAdapter == null || equipmentCardAdapter.getItemCount() == 0;
    }

    private void registerLogoutReceiver() {
        // Registers only once per activity instance.
        if (logoutReceiver != null) {
            return;
        }
        logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Ignores intents with other actions.
                if (intent == null || !ACTION_CLEAR_EQUIPMENT_LIST_ON_LOGOUT.equals(intent.getAction())) {
                    return;
                }
                // 收到登出广播时直接清空当前页设备。
                consumeClearOnLogoutRequest(EquipmentListActivity.this);
                // The flag is consumed first so the next onResume does not clear a second time;
                // the delete is deferred if the binder is not ready.
                requestDeleteAllComputers();
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_CLEAR_EQUIPMENT_LIST_ON_LOGOUT);
        // On API 33 and later a receiver has to declare whether it is exported; this one is not,
        // since the broadcast is sent only within the package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 本地广播只发给自己，显式标记为非导出 receiver。
            registerReceiver(logoutReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(logoutReceiver, filter);
        }
    }

    /** 获取设备清单 */
    private List<ComputerObject> getEquipmentItems() {
        // Returns the adapter's live list, so changes to it change the adapter; without an adapter
        // an empty immutable list is returned, which callers only read.
        if (equipmentCardAdapter != null) {
            return equipmentCardAdapter.getItems();
        }
        return Collections.emptyList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ticker and retries are cancelled so no posted callbacks outlive the activity.
        stopCountdownTicker();
        if (managerBinder != null) {
            // Unbinds only when a binder was received.
            unbindService(serviceConnection);
        }
        stopFastRefreshRetries();
        if (logoutReceiver != null) {
            // Cleared after unregistering so the receiver cannot be unregistered twice.
            unregisterReceiver(logoutReceiver);
            logoutReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Countdown hints delivered through onNewIntent are applied here, once the views exist.
        applyPendingCountdownHint(getIntent());

        boolean deleteAll = getIntent().getBooleanExtra("extra_delete_all", false);
        // Both the delete-all extra and a persisted logout request clear the list; the logout flag
        // is consumed either way.
        boolean consumedLogoutClear = consumeClearOnLogoutRequest(this);
        if (deleteAll || consumedLogoutClear) {
            requestDeleteAllComputers();
            // If the user is already logged in again, a fresh list is requested right after the
            // clear.
            if (consumedLogoutClear && UserManager.isLoggedIn()) {
                // 清空后已重新登录，立即刷新列表。
                loadData();
            }
            // Removed so a later resume with the same intent does not clear again.
            getIntent().removeExtra("extra_delete_all");
        }
        // Fast refresh loads now, then four more times at 1.5-second steps.
        if (getIntent().getBooleanExtra("extra_fast_refresh", false)) {
            getIntent().removeExtra("extra_fast_refresh");
            loadData();
            startFastRefreshRetries();
        }
        UiHelper.showDecoderCrashDialog(this);
        // Must be set before startComputerUpdates and the countdown redraw, which both check it.
        inForeground = true;
        applyMicrophoneButtonState(isMicrophoneEnabled());
        refreshUserBalance();
        startComputerUpdates();
        // Time spent paused is subtracted from the cached countdowns before redrawing, and the
        // redraw restarts the ticker.
        if (!cachedActiveCountdowns.isEmpty() || !activeCountdownOrderIds.isEmpty()) {
            decrementCachedCountdowns();
            updateSelectedCountdownRemainingDisplay();
        }
        // The active countdown list is fetched from the server on every resume.
        refreshCountdownStatusBars();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared first so any queued retry or tick that still runs returns at once.
        inForeground = false;
        stopFastRefreshRetries();
        stopCountdownTicker();
        // Does not wait for polling to end, so pausing does not block the main thread.
        stopComputerUpdates(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes any dialogs opened through Dialog.displayDialog, such as the pairing PIN dialog.
        Dialog.closeDialogs();
    }

    /** 刷新开启了挂机项的所有订单 */
    final void refreshCountdownStatusBars() {
        // Replaces the local countdown state with the server's list, keeping orders activated in
        // the last 15 seconds that the server does not list yet.
        new CountdownApiService().getUserActiveCountdowns(new CountdownApiService.CountdownListCallback() {
            @Override
            public void onSuccess(List<CountdownInfo> items) {
                runOnUiThread(() -> {
                    // Expired optimistic entries are pruned before merging, so only still-valid
                    // ones are added to the server list.
                    pruneExpiredOptimisticCountdowns();
                    activeCountdownOrderIds.clear();
                    cachedActiveCountdowns = mergeOptimisticCountdowns(items);
                    // The tick baseline resets to now, because the server's seconds are fresh.
                    countdownLastTickRealtimeMs = android.os.SystemClock.elapsedRealtime();
                    // The active set is rebuilt from the merged list, so it matches the cached
                    // countdowns exactly.
                    for (CountdownInfo item : cachedActiveCountdowns) {
                        if (item != null && item.getOrderId() != null) {
                            activeCountdownOrderIds.add(item.getOrderId());
                        }
                    }
                    updateSelectedCountdownRemainingDisplay();
                });
            }

            @Override
            public void onFailure(String errorMessage) {
                LimeLog.debug("[Countdown] getUserActiveCountdowns 失败: " + errorMessage);
            }
        });
    }

    final void updateCountdownRemainingDisplay(DeviceOrderInfo orderInfo, List<CountdownInfo> countdowns) {
        // Without the text view there is nothing to count down, so the ticker stops.
        if (tv_countdown_remaining == null) {
            stopCountdownTicker();
            return;
        }
        // Only timing orders with an id show the line.
        boolean show = orderInfo != null
                && orderInfo.getOrderId() != null
                && orderInfo.getBillingType() != null
                && orderInfo.getBillingType() == DeviceConstant.BillingTypes.TIMING.getValue();
        if (!show) {
            tv_countdown_remaining.setVisibility(View.GONE);
            stopCountdownTicker();
            return;
        }
        long orderId = orderInfo.getOrderId();
        boolean isOn = activeCountdownOrderIds.contains(orderId);
        CountdownInfo info = findCountdownInfo(orderId, countdowns);
        tv_countdown_remaining.setVisibility(View.VISIBLE);
        // Inactive orders show the off label and need no ticking.
        if (!isOn) {
            tv_countdown_remaining.setText(R.string.countdown_hangup_on);
            stopCountdownTicker();
            return;
        }
        // Active but with no known seconds, a label without time is shown and no ticking runs.
        if (info == null || info.getRemainingSeconds() == null) {
            tv_countdown_remaining.setText(R.string.countdown_hangup_off);
            stopCountdownTicker();
        } else {
            // Shown as a clock; 3725 seconds appears as 1:02:05. Ticking goes on only while time
            // remains.
            long remainingSeconds = Math.max(0, info.getRemainingSeconds());
            tv_countdown_remaining.setText(getString(
                    R.string.countdown_hangup_off_remaining, formatRemainingSeconds(remainingSeconds)));
            if (remainingSeconds > 0) {
                scheduleCountdownTicker();
            } else {
                stopCountdownTicker();
            }
        }
    }

    private void scheduleCountdownTicker() {
        // No tick is posted in the background or while one is already queued.
        if (!inForeground || countdownTickerRunning) {
            return;
        }
        countdownTickerRunning = true;
        countdownUiHandler.postDelayed(countdownTickerRunnable, 1000L);
    }

    private void stopCountdownTicker() {
        // The flag is cleared and any queued tick is removed.
        countdownTickerRunning = false;
        countdownUiHandler.removeCallbacks(countdownTickerRunnable);
    }

    private void updateSelectedCountdownRemainingDisplay() {
        // No adapter means no selection, so the ticker stops.
        if (equipmentCardAdapter == null) {
            stopCountdownTicker();
            return;
        }
        ComputerDetails selected = equipmentCardAdapter.getSelectedComputerDetails();
        // Without a selected order the line is hidden and ticking stops.
        if (selected == null || selected.orderInfo == null) {
            if (tv_countdown_remaining != null) {
                tv_countdown_remaining.setVisibility(View.GONE);
            }
            stopCountdownTicker();
            return;
        }
        // Redraws from the shared cache, which also restarts the ticker when the selected order
        // still has time left.
        updateCountdownRemainingDisplay(selected.orderInfo, cachedActiveCountdowns);
    }

    /**
     * 按系统时间换算经过秒数（至少 1 秒），逐项扣减缓存的剩余时间。
     */
    private void decrementCachedCountdowns() {
        if (cachedActiveCountdowns == null) {
            return;
        }
        long nowMs = android.os.SystemClock.elapsedRealtime();
        long lastMs = countdownLastTickRealtimeMs;
        // The first call only records the baseline; nothing is subtracted.
        if (lastMs <= 0) {
            countdownLastTickRealtimeMs = nowMs;
            return;
        }
        // Whole seconds since the last tick, at least 1: 3.4 s gives 3, and 0.9 s gives 1 so a
        // slightly early tick still counts.
        long decrement = Math.max(1, (nowMs - lastMs) / 1000L);
        countdownLastTickRealtimeMs = nowMs;
        for (CountdownInfo item : cachedActiveCountdowns) {
            if (item == null || item.getRemainingSeconds() == null) {
                continue;
            }
            long remaining = item.getRemainingSeconds();
            if (remaining > 0) {
                // Entries are changed in place, including objects that came from the server list,
                // and never go below 0.
                item.setRemainingSeconds(Math.max(0, remaining - decrement));
            }
        }
    }

    private CountdownInfo findCountdownInfo(long orderId, List<CountdownInfo> countdowns) {
        if (countdowns == null) {
            return null;
        }
        for (CountdownInfo item : countdowns) {
            // Matches by order id, skipping null entries.
            if (item != null && item.getOrderId() != null && item.getOrderId() == orderId) {
                return item;
            }
        }
        return null;
    }

    final void removeCountdownFromCache(long orderId) {
        // With an empty cache only the optimistic entry needs removing.
        if (cachedActiveCountdowns == null || cachedActiveCountdowns.isEmpty()) {
            optimisticCountdownExpiryMs.remove(orderId);
            return;
        }
        List<CountdownInfo> filtered = new ArrayList<>();
        for (CountdownInfo item : cachedActiveCountdowns) {
            // A new list is built instead of removing in place, since the cache may be the
            // immutable empty list.
            if (item == null || item.getOrderId() == null || item.getOrderId() != orderId) {
                filtered.add(item);
            }
        }
        cachedActiveCountdowns = filtered;
        optimisticCountdownExpiryMs.remove(orderId);
        // Once no countdowns remain the baseline is reset, so the next decrement only reseeds.
        if (cachedActiveCountdowns.isEmpty()) {
            countdownLastTickRealtimeMs = 0L;
        }
    }

    final void upsertCountdownCache(long orderId, CountdownInfo info, long fallbackSeconds) {
        // Any entry already cached for this order is replaced, not duplicated.
        List<CountdownInfo> next = new ArrayList<>();
        if (cachedActiveCountdowns != null) {
            for (CountdownInfo item : cachedActiveCountdowns) {
                if (item == null || item.getOrderId() == null || item.getOrderId() != orderId) {
                    next.add(item);
                }
            }
        }
        CountdownInfo resolved = info;
        if (resolved == null) {
            // Without server data a fresh entry is created.
            resolved = new CountdownInfo();
        }
        resolved.setOrderId(orderId);
        // Missing or negative seconds fall back to the given value, clamped to 0.
        if (resolved.getRemainingSeconds() == null || resolved.getRemainingSeconds() < 0) {
            resolved.setRemainingSeconds(Math.max(0, fallbackSeconds));
        }
        next.add(resolved);
        cachedActiveCountdowns = next;
        // Opens a 15-second window in which a server list missing this order still keeps it
        // active.
        optimisticCountdownExpiryMs.put(orderId, android.os.SystemClock.elapsedRealtime() + 15000L);
        // The tick baseline restarts now, so the next decrement counts from this moment.
        countdownLastTickRealtimeMs = android.os.SystemClock.elapsedRealtime();
    }

    final void pruneExpiredOptimisticCountdowns() {
        // Nothing to prune when no optimistic entries exist.
        if (optimisticCountdownExpiryMs.isEmpty()) {
            return;
        }
        long nowMs = android.os.SystemClock.elapsedRealtime();
        Iterator<Map.Entry<Long, Long>> iterator = optimisticCountdownExpiryMs.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Long> entry = iterator.next();
            // Entries with a null or past deadline are removed through the iterator, which allows
            // removal while iterating.
            if (entry.getValue() == null || entry.getValue() < nowMs) {
                iterator.remove();
            }
        }
    }

    final List<CountdownInfo> mergeOptimisticCountdowns(List<CountdownInfo> fromServer) {
        // Starts from a copy of the server list; the server's entries are never replaced.
        List<CountdownInfo> merged = new ArrayList<>();
        if (fromServer != null) {
            merged.addAll(fromServer);
        }
        if (optimisticCountdownExpiryMs.isEmpty()) {
            return merged;
        }
        for (Map.Entry<Long, Long> entry : optimisticCountdownExpiryMs.entrySet()) {
            Long orderId = entry.getKey();
            // Orders the server already lists are skipped.
            if (orderId == null || findCountdownInfo(orderId, merged) != null) {
                continue;
            }
            // Keeps the local entry, with its ticked-down seconds, when one exists; otherwise the
            // configured countdown seconds are used.
            CountdownInfo old = findCountdownInfo(orderId, cachedActiveCountdowns);
            if (old == null) {
                old = new CountdownInfo();
                old.setOrderId(orderId);
                old.setRemainingSeconds(PreferenceConfiguration.getConfiguredCountdownSeconds(this));
            }
            merged.add(old);
        }
        return merged;
    }

    private static String formatRemainingSeconds(long totalSeconds) {
        // Negative input shows as zero.
        long safeSeconds = Math.max(0, totalSeconds);
        long hours = safeSeconds / 3600;
        long minutes = (safeSeconds % 3600) / 60;
        long seconds = safeSeconds % 60;
        // Hours appear only when non-zero: 3725 gives 1:02:05, while 125 gives 02:05.
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    private void applyPendingCountdownHint(Intent intent) {
        // Only intents carrying a countdown order id are handled.
        if (intent == null || !intent.hasExtra("extra_hint_countdown_order_id")) {
            return;
        }
        long orderId = intent.getLongExtra("extra_hint_countdown_order_id", -1L);
        long remainingSeconds = intent.getLongExtra("extra_hint_countdown_seconds", 0L);
        // Both extras are removed so the same hint is not applied again on the next resume.
        intent.removeExtra("extra_hint_countdown_order_id");
        intent.removeExtra("extra_hint_countdown_seconds");
        // Non-positive ids, including the -1 default, are ignored after the extras are removed.
        if (orderId <= 0) {
            return;
        }
        activeCountdownOrderIds.add(orderId);
        // 只有在 intent 中看到挂机提示时，才补一份本地倒计时缓存，防止列表页下一拍刷新前看不到剩余时间。
        upsertCountdownCache(orderId, null, remainingSeconds > 0 ? remainingSeconds : PreferenceConfiguration.getConfiguredCountdownSeconds(this));
        // Before views are bound only the caches change; the panel picks them up when first drawn.
        if (viewsInitialized) {
            updateSelectedEquipmentInfo();
        }
    }

    /**
     * Card item wrapping one device's details. updateComputer replaces details in place, so a card
     * keeps its identity, position and selection across updates.
     */
    public static class ComputerObject {
        public ComputerDetails details;

        public ComputerObject(ComputerDetails details) {
            // Null details are rejected, so code reading details of a constructed item can rely on
            // it being set.
            if (details == null) {
                throw new IllegalArgumentException("details must not be null");
            }
            this.details = details;
        }

        @Override
        public String toString() {
            // The device name stands for the item wherever its text form is used.
            return details.name;
        }
    }
}
