/*
 * Drives the device-selection screen. On creation it binds views and wires listeners, then starts
 * three independent requests: the selection config, the user's coin balance and the coin package
 * list. The config fills groupItems. Picking a group rebuilds the operator, bitrate, billing-type
 * and cost sections, and their chosen code and indices are kept in shared fields. The start button
 * reads those fields, builds a GetAvailableDeviceRequest, confirms it in a dialog and asks
 * DeviceService to allocate a device, then opens EquipmentListActivity. A separate path buys coin
 * packages through the WeChat or Alipay SDK. After a WeChat payment succeeds, a broadcast receiver
 * that is live between onResume and onPause refreshes the balance.
 */
package com.limelight.moonlight.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.limelight.LimeLog;
import com.limelight.R;
import com.limelight.moonlight.base.BaseActivity;
import com.limelight.moonlight.base.UserManager;
import com.limelight.moonlight.constant.DeviceConstant;
import com.limelight.moonlight.constant.DeviceConstant.BillingTypes;
import com.limelight.moonlight.model.adapter.GlodenCoinsItem;
import com.limelight.moonlight.model.entity.CountdownInfo;
import com.limelight.moonlight.model.entity.User;
import com.limelight.moonlight.model.entity.UserInfo;
import com.limelight.moonlight.model.entity.WxPay;
import com.limelight.moonlight.model.request.GetAvailableDeviceRequest;
import com.limelight.moonlight.model.response.EquipmentSelectionResponse.BillingPrice;
import com.limelight.moonlight.model.response.EquipmentSelectionResponse.BitrateInfo;
import com.limelight.moonlight.model.response.EquipmentSelectionResponse.EquipmentSelectionData;
import com.limelight.moonlight.model.response.EquipmentSelectionResponse.EquipmentSelectionGroup;
import com.limelight.moonlight.model.response.EquipmentSelectionResponse.OperatorInfo;
import com.limelight.moonlight.service.CountdownApiService;
import com.limelight.moonlight.service.Device.DeviceService;
import com.limelight.moonlight.service.Device.DeviceServiceInterface;
import com.limelight.moonlight.service.EquipmentSelectionService;
import com.limelight.moonlight.service.GoldCoinPriceService;
import com.limelight.moonlight.service.PaySerivice;
import com.limelight.moonlight.service.UserService;
import com.limelight.moonlight.ui.adapter.EquipmentGroupCardAdapter;
import com.limelight.moonlight.ui.adapter.GlodenCoinsItemAdapter;
import com.limelight.moonlight.ui.dialog.OrderInfoDialogFragment;
import com.limelight.moonlight.ui.dialog.RulesDialogFragment;
import com.limelight.preferences.PreferenceConfiguration;
import com.limelight.utils.SpinnerDialog;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设备选择页：
 * 负责拉取套餐配置、渲染分组、码率、计费等选项，
 * 并把选择后的请求发给后端完成设备分配；同时提供金币套餐购买。
 */
public class EquipmentSelectionActivity extends BaseActivity {

    /** 设备接口服务：用于分配设备。 */
    private final DeviceService deviceService = new DeviceService();
    /** 装备选择配置服务：负责分组、运营商、码率、计费项的后端拉取。 */
    private final EquipmentSelectionService selectionService = new EquipmentSelectionService();
    /** 顶部分组卡片数据源。 */
    private final List<EquipmentSelectionGroup> groupItems = new ArrayList<>();
    /** 当前码率文本控件缓存，用于切换选中态。 */
    private final List<TextView> bitrateTextViews = new ArrayList<>();
    /** 运营商文本都集中缓存到这里，方便根据可见性做选中态切换。 */
    private final Map<Integer, TextView> operatorViews = new HashMap<>();
    /** 计费方式与 UI 的映射表，按 BillingType 常量索引。 */
    private final Map<Integer, TextView> billingTypeViews = new HashMap<>();
    /** 顶部分组列表适配器。 */
    private EquipmentGroupCardAdapter groupAdapter;
    /** 顶部分组横向滚动区域。 */
    HorizontalScrollView hsvGroupList;
    /** 顶部分组内容容器。 */
    private LinearLayout llGroupContent;
    /** 中部码率横向滚动区域。 */
    private HorizontalScrollView hsvBitrateList;
    /** 中部码率内容容器。 */
    private LinearLayout llBitrateContent;
    /** 电信运营商选项。 */
    private TextView tvOperatorDx;
    /** 移动运营商选项。 */
    private TextView tvOperatorYd;
    /** 联通运营商选项。 */
    private TextView tvOperatorLd;
    /** 没有可选运营商时的提示。 */
    private TextView tvNothing;
    /** 按量计费按钮。 */
    private TextView tvRealTimeBilling;
    /** 按天计费按钮。 */
    private TextView tvBilledByDay;
    /** 按周计费按钮。 */
    private TextView tvBilledByWeek;
    /** 按月计费按钮。 */
    private TextView tvBilledByMonth;
    /** 当前费用展示区域。 */
    private TextView tvCost;
    /**
     * Unit label shown beside tvCost. updateCostUnit switches it between the per-hour text and the
     * plain coin text, based on selectedBillingType.
     */
    private TextView tvCostUnit;
    /** 返回按钮。 */
    private TextView btnReturn;
    /** 底部启动按钮。 */
    private Button btnStart;
    /** 用户协议入口。 */
    private TextView tvUserAgreement;
    /** 隐私政策入口。 */
    private TextView tvPrivacyAgreement;
    /** 金币套餐确认支付按钮。 */
    Button btnConfirmPayment;
    /** 我的金币余额。 */
    TextView tvMyGoldCoins;
    /** 金币套餐列表。 */
    GridView glodenCoinsGridView;
    /** 金币套餐列表适配器。 */
    GlodenCoinsItemAdapter glodenCoinsItemAdapter;
    /** 当前选中的金币套餐。 */
    GlodenCoinsItem currentSelectedGlodenCoinsItem;
    /** 微信支付 SDK 入口。 */
    IWXAPI wxApi;
    /** 支付结果广播是否已注册。 */
    private boolean receiverRegistered = false;
    /** 微信支付成功后刷新金币余额。 */
    private final BroadcastReceiver payResultReceiver = new BroadcastReceiver() {
        // Runs on the main thread, so it may update views directly.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action is acted on, and it is the only action in the filter the receiver
            // is registered with in onResume.
            if ("WECHAT_PAY_SUCCESS".equals(intent.getAction())) {
                // The balance is fetched again from the server rather than adjusted locally, so
                // the shown value is whatever the backend reports after the payment.
                refreshUserBalance();
                Toast.makeText(EquipmentSelectionActivity.this,
                        "支付成功，金币已到账", Toast.LENGTH_SHORT).show();
            }
        }
    };
    /** 设备卡片宽度像素值，用于和滚动位移联动。 */
    private int groupCardWidthPx;
    /** 设备卡片间距像素值。 */
    private int groupCardMarginPx;
    /** 动态组件初始化期间会短暂抑制吸附，避免滚动事件误触发。 */
    private boolean suppressGroupSnap = false;
    /** 当前选中的分组下标。 */
    private int selectedGroupIndex = 0;
    /** 当前选中的码率下标。 */
    private int selectedBitrateIndex = 0;
    /** 当前选中的运营商编码。 */
    private Integer selectedOperatorCode = null;
    /** 当前选中的计费方式，默认按量计费。 */
    Integer selectedBillingType = 1;
    /** 配置加载失败后的重试次数。 */
    int selectionRetryCount = 0;
    /** 金币套餐加载失败后的重试次数。 */
    int priceRetryCount = 0;

    /**
     * Caps retries, not total attempts. shouldRetry accepts attempts 1 and 2, so a request that
     * keeps failing is sent at most three times before its error is shown.
     */
    private static final int RETRY_MAX = 2;
    /**
     * Gap between a failure and the next attempt. postRetry posts it on an anchor view, so the
     * retry starts from the main thread.
     */
    private static final long RETRY_DELAY_MS = 800L;

    /**
     * 页面初始化入口：控件绑定、监听注册和首屏配置请求都在这里完成。
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order matters. setupListener iterates operatorViews and billingTypeViews, which
        // initViews fills, and the loadData callbacks write into views that initViews binds.
        initViews();
        setupListener();
        loadData();
    }

    /**
     * 获取控件。
     */
    @Override
    public void initViews() {
        // Must come before every findViewById below, otherwise they all return null.
        setContentView(R.layout.activity_equipment_selection);

        // The SDK object is created once here. performWeChatPay checks it for null and for an
        // installed client before using it.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        btnReturn = findViewById(R.id.btn_return);
        glodenCoinsGridView = findViewById(R.id.glodenCoinsGridView);
        hsvGroupList = findViewById(R.id.hsv_card_price_list);
        llGroupContent = findViewById(R.id.ll_card_price_content);
        hsvBitrateList = findViewById(R.id.hsv_card_bitrate_list);
        llBitrateContent = findViewById(R.id.ll_card_bitrate_content);
        tvOperatorDx = findViewById(R.id.tv_operator_dx);
        tvOperatorYd = findViewById(R.id.tv_operator_yd);
        tvOperatorLd = findViewById(R.id.tv_operator_ld);
        tvNothing = findViewById(R.id.tv_nothing);
        tvRealTimeBilling = findViewById(R.id.tv_real_time_billing);
        tvBilledByDay = findViewById(R.id.tv_billed_by_day);
        tvBilledByWeek = findViewById(R.id.tv_billed_by_week);
        tvBilledByMonth = findViewById(R.id.tv_billed_by_month);
        tvCost = findViewById(R.id.tv_cost);
        tvCostUnit = findViewById(R.id.tv_cost_unit);
        btnStart = findViewById(R.id.btn_start);
        tvUserAgreement = findViewById(R.id.tv_user_agreement);
        tvPrivacyAgreement = findViewById(R.id.tv_privacy_agreement);
        btnConfirmPayment = findViewById(R.id.btn_confirm_payment);
        tvMyGoldCoins = findViewById(R.id.tv_my_gold_coins);

        // 卡片尺寸既影响渲染，也影响滚动到某张卡片时的目标位置计算。
        groupCardWidthPx = dpToPx(67);
        // Card width plus this margin is the stride used by the snap and scroll math. Both must
        // match the LayoutParams in buildGroupCardViews, or the list snaps between cards.
        groupCardMarginPx = dpToPx(12);

        // The adapter creates the cards into llGroupContent and reports taps through
        // onGroupCardClicked, which applies the same selection steps as a snap.
        groupAdapter = new EquipmentGroupCardAdapter(llGroupContent,
                this::onGroupCardClicked);

        // Runs right after setContentView, so it rewrites every TextView of the static layout.
        // Bitrate buttons created later set their own dip size in createBitrateTextView.
        normalizeTextSizeNoFontScale(findViewById(R.id.ll_equipment_selector));

        // Attached once. The listener reads groupItems and suppressGroupSnap each time it fires,
        // so it also works with groups that arrive later.
        setupGroupScrollListener();
        // Both maps must be filled before setupListener runs, because its loops attach click
        // listeners only to the entries present at that time.
        initOperatorMap();
        initBillingTypeMap();
    }

    /**
     * 注册点击事件。
     */
    @Override
    public void setupListener() {
        // Each view is null-checked, so a layout without that view skips its listener instead of
        // crashing.
        if (btnReturn != null) {
            btnReturn.setOnClickListener(v -> finish());
        }

        // Each operator view gets a listener that captures its own code. Clicks on hidden
        // operators are dropped in onOperatorSelected.
        for (Map.Entry<Integer, TextView> entry : operatorViews.entrySet()) {
            final int operatorCode = entry.getKey();
            entry.getValue().setOnClickListener(v -> onOperatorSelected(operatorCode));
        }

        // Each billing button captures its own type. Clicks on disabled types are dropped in
        // onBillingTypeSelected.
        for (Map.Entry<Integer, TextView> entry : billingTypeViews.entrySet()) {
            final int billingType = entry.getKey();
            entry.getValue().setOnClickListener(v -> onBillingTypeSelected(billingType));
        }

        if (btnStart != null) {
            btnStart.setOnClickListener(v -> onStartButtonClicked());
        }

        if (tvUserAgreement != null) {
            // Opens the rules dialog with a title and the name of the HTML page to show.
            tvUserAgreement.setOnClickListener(v -> RulesDialogFragment.show(
                    getFragmentManager(),
                    "用户协议",
                    "Useragreement.html"));
        }

        if (tvPrivacyAgreement != null) {
            tvPrivacyAgreement.setOnClickListener(v -> RulesDialogFragment.show(
                    getFragmentManager(),
                    "隐私政策",
                    "PrivacyAgreement.html"));
        }

        if (btnConfirmPayment != null) {
            btnConfirmPayment.setOnClickListener(v -> openOrderInfoDialog());
            // 金币套餐加载成功前不可支付
            btnConfirmPayment.setEnabled(false);
        }
    }

    /**
     * 触发一次页面级数据加载。
     */
    @Override
    public void loadData() {
        // The counters are reset so that every reload gets the full retry budget again. The three
        // calls below do not wait for each other.
        selectionRetryCount = 0;
        priceRetryCount = 0;
        fetchSelectionConfigWithRetry();
        refreshUserBalance();
        fetchGoldCoinPriceListWithRetry();
    }

    /**
     * 拉取金币套餐列表，失败时有限重试。
     */
    final void fetchGoldCoinPriceListWithRetry() {
        // A new service instance is created on every attempt, including retries.
        new GoldCoinPriceService().getGoldCoinPriceList(new GoldCoinPriceService.GoldCoinPriceCallback() {
            @Override
            public void onSuccess(List glodenCoinsItemList) {
                // Reset on success, so a later failure starts counting from zero again.
                priceRetryCount = 0;
                runOnUiThread(() -> {
                    // With a null or empty list the previous adapter, selection and pay button
                    // state are left as they were. On the first load the button therefore stays
                    // disabled.
                    if (glodenCoinsItemList == null || glodenCoinsItemList.isEmpty()) {
                        Toast.makeText(EquipmentSelectionActivity.this,
                                "暂无金币套餐，请稍后重试",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    glodenCoinsItemAdapter = new GlodenCoinsItemAdapter(EquipmentSelectionActivity.this, glodenCoinsItemList);
                    // Each successful load replaces the adapter, and the click listener below
                    // captures this same list, so clicks and the adapter always refer to one list.
                    glodenCoinsGridView.setAdapter(glodenCoinsItemAdapter);
                    // 默认选中第一个套餐
                    currentSelectedGlodenCoinsItem = (GlodenCoinsItem) glodenCoinsItemList.get(0);
                    // Keeps the adapter highlight in step with currentSelectedGlodenCoinsItem set
                    // just above.
                    glodenCoinsItemAdapter.setSelectedPosition(0);
                    glodenCoinsGridView.setOnItemClickListener((parent, itemView, position, id) -> {
                        currentSelectedGlodenCoinsItem = (GlodenCoinsItem) glodenCoinsItemList.get(position);
                        glodenCoinsItemAdapter.setSelectedPosition(position);
                    });
                    if (btnConfirmPayment != null) {
                        // Enabled only here, once there is a package that openOrderInfoDialog can
                        // use.
                        btnConfirmPayment.setEnabled(true);
                    }
                });
            }

            @Override
            public void onFailure(String message) {
                // Pre-increment, so the first failure checks attempt 1. The retry runs this method
                // again, which sends a fresh request.
                if (shouldRetry(++priceRetryCount)) {
                    postRetry(glodenCoinsGridView, EquipmentSelectionActivity.this::fetchGoldCoinPriceListWithRetry);
                    return;
                }
                runOnUiThread(() -> {
                    // Reached only when retries are used up or the activity is closing. The pay
                    // button is disabled so no stale package can be bought.
                    Toast.makeText(EquipmentSelectionActivity.this, message, Toast.LENGTH_LONG).show();
                    if (btnConfirmPayment != null) {
                        btnConfirmPayment.setEnabled(false);
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag pairs this registration with the unregistration in onPause. The receiver is
        // live only while the activity is resumed, and a repeated onResume never registers it
        // twice.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter("WECHAT_PAY_SUCCESS");
            // From API 33, a receiver registered at runtime needs an export flag.
            // RECEIVER_NOT_EXPORTED restricts delivery to broadcasts sent from this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(payResultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(payResultReceiver, filter);
            }
            receiverRegistered = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the flag guards the call.
        if (receiverRegistered) {
            unregisterReceiver(payResultReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * 弹出订单信息对话框，用户确认后发起支付。
     */
    private void openOrderInfoDialog() {
        // Stays null until the package list has loaded once.
        if (currentSelectedGlodenCoinsItem == null) {
            Toast.makeText(this, "请先选择金币套餐", Toast.LENGTH_SHORT).show();
            return;
        }
        // The quantity starts at 1. The callback passes back the chosen pay type and quantity, and
        // startPayment reads the package from the field, not from the selectedItem argument.
        OrderInfoDialogFragment.show(getFragmentManager(), currentSelectedGlodenCoinsItem, 1,
                (payType, selectedItem, quantity) -> startPayment(payType, quantity));
    }

    /**
     * 根据支付方式分发到微信或支付宝支付，payType 为 1 时走微信。
     */
    private void startPayment(int payType, int quantity) {
        // The package is checked again because this runs later, from the dialog callback.
        if (currentSelectedGlodenCoinsItem == null) {
            Toast.makeText(this, R.string.user_center_redeem_code_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        UserInfo userInfo = UserManager.getUserInfo();
        // A logged-in user id is required, because the server order is created for that user.
        if (userInfo == null || userInfo.getUserId() == null) {
            Toast.makeText(this, R.string.user_center_login_required, Toast.LENGTH_SHORT).show();
            return;
        }
        Long userId = userInfo.getUserId();
        Long goldCoinPriceId = currentSelectedGlodenCoinsItem.getGoldCoinPriceId();
        // Pay type 1 means WeChat. Every other value goes to Alipay.
        if (payType == 1) {
            performWeChatPay(userId, goldCoinPriceId, quantity);
        } else {
            performAliPay(userId, goldCoinPriceId, quantity);
        }
    }

    /**
     * 向后端下单后拉起微信支付。
     */
    private void performWeChatPay(Long userId, Long goldCoinPriceId, int quantity) {
        if (wxApi == null) {
            Toast.makeText(this, R.string.user_center_order_load_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // The request is sent only when the client app is installed, so no server order is created
        // if the client is missing.
        if (!wxApi.isWXAppInstalled()) {
            Toast.makeText(this, "请先安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }
        // The server creates the order and returns the signed parameters, which are copied field
        // by field into PayReq.
        new PaySerivice().wxPay(userId, goldCoinPriceId, quantity, new PaySerivice.WxPayCallBack() {
            @Override
            public void onSuccess(WxPay wxPay) {
                // sendReq hands the order to the WeChat client. This screen learns of success only
                // through the WECHAT_PAY_SUCCESS broadcast handled by payResultReceiver.
                runOnUiThread(() -> {
                    PayReq req = new PayReq();
                    req.appId = wxPay.getAppId();
                    req.partnerId = wxPay.getPartnerId();
                    req.prepayId = wxPay.getPrepayId();
                    req.packageValue = wxPay.getPackageValue();
                    req.nonceStr = wxPay.getNonceStr();
                    req.timeStamp = wxPay.getTimeStamp();
                    req.sign = wxPay.getSign();
                    wxApi.sendReq(req);
                });
            }

            @Override
            public void onFailure(String message) {
                // A null message falls back to the generic load-failed string.
                runOnUiThread(() -> Toast.makeText(EquipmentSelectionActivity.this,
                        message == null ? getString(R.string.user_center_order_load_failed) : message,
                        Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * 向后端下单后在子线程拉起支付宝支付。
     */
    private void performAliPay(Long userId, Long goldCoinPriceId, int quantity) {
        new PaySerivice().aliPay(userId, goldCoinPriceId, quantity, new PaySerivice.AliPayCallBack() {
            @Override
            public void onSuccess(String orderInfo) {
                // payV2 blocks while the Alipay flow runs, so it is started on a new thread. Its
                // return value is not read here.
                new Thread(() -> new PayTask(EquipmentSelectionActivity.this).payV2(orderInfo, true)).start();
            }

            @Override
            public void onFailure(String message) {
                runOnUiThread(() -> Toast.makeText(EquipmentSelectionActivity.this,
                        message == null ? getString(R.string.user_center_order_load_failed) : message,
                        Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * 拉取分组、运营商、码率和计费配置。
     */
    private void fetchSelectionConfig() {
        // UI changes are posted with runOnUiThread because applySelectionData rebuilds views.
        selectionService.getEquipmentSelectionConfig(new EquipmentSelectionService.EquipmentSelectionCallback() {
            @Override
            public void onSuccess(EquipmentSelectionData data) {
                selectionRetryCount = 0;
                runOnUiThread(() -> applySelectionData(data));
            }

            @Override
            public void onFailure(String message) {
                // Same retry rules as the coin list, anchored on the group scroll view.
                if (shouldRetry(++selectionRetryCount)) {
                    postRetry(hsvGroupList, EquipmentSelectionActivity.this::fetchSelectionConfigWithRetry);
                    return;
                }
                runOnUiThread(() -> {
                    // A null message falls back to the generic load-failed string.
                    String fallback = getString(R.string.user_center_order_load_failed);
                    Toast.makeText(EquipmentSelectionActivity.this,
                            message == null ? fallback : message,
                            Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * The retry target. Retries reach it through a method reference, so each one sends a new
     * config request.
     */
    final void fetchSelectionConfigWithRetry() {
        fetchSelectionConfig();
    }

    /**
     * Refuses once attempt goes past RETRY_MAX, or when the activity is finishing or destroyed, so
     * nothing is sent again for a closed screen. Example: attempt 3 returns false.
     */
    final boolean shouldRetry(int attempt) {
        return attempt <= RETRY_MAX && !isFinishing() && !isDestroyed();
    }

    final void postRetry(View anchor, Runnable task) {
        // Falls back to llGroupContent when the anchor is null. With no view at all, the task runs
        // at once on the calling thread, with no delay.
        View target = anchor != null ? anchor : llGroupContent;
        if (target != null) {
            target.postDelayed(task, RETRY_DELAY_MS);
        } else {
            task.run();
        }
    }

    /**
     * 把接口返回结果转成页面状态，并把列表默认指向第一项。
     */
    final void applySelectionData(EquipmentSelectionData data) {
        // The same list is cleared and refilled rather than replaced, because the scroll listener
        // and the selection helpers all read this field.
        groupItems.clear();
        // Null data or null groups leave the list empty.
        if (data != null && data.getGroups() != null) {
            groupItems.addAll(data.getGroups());
        }

        // The adapter must have the items before buildGroupCardViews asks it for one view per
        // position.
        groupAdapter.setItems(groupItems);
        buildGroupCardViews();

        // Non-empty data always starts at group 0. With no groups only the cost text is reset to
        // 0.00, and the operator, bitrate and billing sections keep what they showed before.
        if (!groupItems.isEmpty()) {
            selectGroup(0);
        } else {
            tvCost.setText("0.00");
        }
    }

    /**
     * 用 Adapter 返回的视图初始化横向分组卡片。
     */
    private void buildGroupCardViews() {
        // Also removes the right-side spacer, which addGroupRightPadding adds back after the
        // cards.
        llGroupContent.removeAllViews();

        for (int i = 0; i < groupItems.size(); i++) {
            View cardView = groupAdapter.getView(i, null, llGroupContent);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(groupCardWidthPx, ViewGroup.LayoutParams.MATCH_PARENT);
            // Only cards after the first get a left margin, so card i starts at i * (width +
            // margin), the formula the snap and scroll code assume. Example at density 2: card 2
            // starts at 2 * (134 + 24) = 316 px.
            if (i > 0) {
                params.leftMargin = groupCardMarginPx;
            }
            cardView.setLayoutParams(params);
            llGroupContent.addView(cardView);
        }

        addGroupRightPadding();
        groupAdapter.updateCardSelection();
        // Uses selectedGroupIndex as it stands at this point. applySelectionData calls selectGroup
        // only after this method returns.
        scrollGroupToPosition(selectedGroupIndex);
    }

    /**
     * 给内容末尾补一段宽度为“容器宽度减单卡片宽度”的 padding，确保最后一张也能滚动到起始位置。
     */
    private void addGroupRightPadding() {
        if (hsvGroupList == null) {
            return;
        }

        // Posted so that it runs after layout, when the scroll view has a width. If the width is
        // still 0, no spacer is added.
        hsvGroupList.post(() -> {
            int containerWidth = hsvGroupList.getWidth();
            if (containerWidth <= 0) {
                return;
            }

            // The tag lets a repeat call find and remove the old spacer, so spacers never pile up.
            View oldPadding = llGroupContent.findViewWithTag("group_right_padding");
            if (oldPadding != null) {
                llGroupContent.removeView(oldPadding);
            }

            // Example: a 720 px viewport with 134 px cards and a 24 px margin gives a 586 px
            // spacer. For n cards the maximum scroll becomes (n-1)*158, which is exactly the last
            // card's left edge.
            int paddingWidth = Math.max(0, containerWidth - groupCardWidthPx);
            if (paddingWidth <= 0) {
                return;
            }

            View paddingView = new View(this);
            paddingView.setBackgroundColor(Color.TRANSPARENT);
            paddingView.setTag("group_right_padding");

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(paddingWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            llGroupContent.addView(paddingView, params);
        });
    }

    /**
     * 设备分组使用卡片吸附效果：
     * 滚动停止后，列表自动吸附到最近的分组卡片并选中该分组。
     */
    private void setupGroupScrollListener() {
        if (hsvGroupList == null) {
            return;
        }

        hsvGroupList.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            // Holds the scroll position from the previous poll. It persists across gestures, so
            // the first check after a new scroll compares against the place the last gesture
            // ended.
            private int lastScrollX = 0;
            private int observedScrollX = 0;
            // 只有滚动停止一段时间后才吸附，避免在拖动过程中和调度器发生冲突
            private final Runnable scrollerTask = new Runnable() {
                @Override
                public void run() {
                    if (hsvGroupList == null) {
                        return;
                    }
                    // Polls every 50 ms until two reads in a row match, treats that as the scroll
                    // having stopped, and then snaps.
                    int newPosition = hsvGroupList.getScrollX();
                    if (lastScrollX == newPosition) {
                        // 已停止滚动，将列表吸附到距离当前位置最近的卡片
                        snapGroupToNearestCard();
                    } else {
                        lastScrollX = newPosition;
                        hsvGroupList.postDelayed(this, 50);
                    }
                }
            };

            @Override
            public void onScrollChanged() {
                // The observer belongs to the whole view tree, so this fires for other scrolling
                // views too; an event that leaves the group list where it was is not its own.
                // Nothing snaps while suppressed or while there are no groups. Each event cancels
                // the pending check, so the first check runs 100 ms after the last scroll event.
                int scrollX = hsvGroupList.getScrollX();
                if (scrollX == observedScrollX) {
                    return;
                }
                observedScrollX = scrollX;
                if (suppressGroupSnap || groupItems.isEmpty()) {
                    return;
                }
                hsvGroupList.removeCallbacks(scrollerTask);
                hsvGroupList.postDelayed(scrollerTask, 100);
            }
        });
    }

    /**
     * 滚动停止后，将列表自动吸附到最近的卡片。
     */
    private void snapGroupToNearestCard() {
        // Guards the rare case where the groups were cleared after the check was scheduled.
        if (groupItems.isEmpty()) {
            return;
        }

        int scrollX = hsvGroupList.getScrollX();
        int newSelectedPosition = calculateGroupSelectedPosition(scrollX);

        // scrollGroupToPosition sets suppressGroupSnap first, so the scroll events this smooth
        // scroll causes within 200 ms do not schedule another snap.
        scrollGroupToPosition(newSelectedPosition);
        groupAdapter.setSelectedPosition(newSelectedPosition);
        // Runs even when the nearest card is already selected, so every snap rebuilds the operator
        // and bitrate sections.
        selectGroup(newSelectedPosition);
    }

    /**
     * 根据当前滚动位置，计算最应该选中的设备分组卡片。
     */
    private int calculateGroupSelectedPosition(int scrollX) {
        if (groupItems.isEmpty()) {
            return 0;
        }

        // The stride between the left edges of neighbouring cards, as laid out in
        // buildGroupCardViews.
        int itemWidth = groupCardWidthPx + groupCardMarginPx;
        int newSelectedPosition = 0;
        int minDistance = Integer.MAX_VALUE;

        for (int i = 0; i < groupItems.size(); i++) {
            // The distance is measured from each card's left edge to scrollX. A tie keeps the
            // lower index, because only a strictly smaller distance wins. Example with a 158 px
            // stride and scrollX 250: card 1 is 92 px away and card 2 is 66 px away, so the result
            // is 2.
            int cardLeft = i * itemWidth;
            int cardCenterDistance = Math.abs(cardLeft - scrollX);
            if (cardCenterDistance < minDistance) {
                minDistance = cardCenterDistance;
                newSelectedPosition = i;
            }
        }
        return newSelectedPosition;
    }

    /**
     * 把设备分组列表平滑定位到指定卡片。
     */
    private void scrollGroupToPosition(int position) {
        if (hsvGroupList == null) {
            return;
        }
        // Suppression starts before the scroll, so the events it produces do not trigger a snap
        // back.
        suppressGroupSnapTemporarily();
        int totalCardWidth = groupCardWidthPx + groupCardMarginPx;
        int targetScroll = position * totalCardWidth;

        int maxScroll = calculateGroupMaxScrollX();
        if (targetScroll > maxScroll) {
            // Example: position 3 with a 158 px stride targets 474 px. If the content is 900 px
            // wide in a 720 px viewport, the maximum of 180 px is used instead.
            targetScroll = maxScroll;
        }

        // Math.max keeps the target at 0 or above.
        hsvGroupList.smoothScrollTo(Math.max(0, targetScroll), 0);
    }

    /**
     * 分组列表可滚动的最大横向位移。
     */
    private int calculateGroupMaxScrollX() {
        // Uses the current measured widths. Before layout both are 0, so early calls scroll to 0.
        return Math.max(0, llGroupContent.getWidth() - hsvGroupList.getWidth());
    }

    /**
     * 当以编程的方式调用滚动时，临时抑制滚动监听的回调
     * 以避免重复触发吸附逻辑
     */
    private void suppressGroupSnapTemporarily() {
        suppressGroupSnap = true;
        // The flag clears 200 ms later whether or not the smooth scroll has finished. When calls
        // overlap, the first reset posted clears it for all of them.
        hsvGroupList.postDelayed(() -> suppressGroupSnap = false, 200);
    }

    /**
     * 分组卡片点击后，切换当前分组并重置运营商和码率选项。
     */
    private void onGroupCardClicked(int position, EquipmentSelectionGroup group) {
        // Positions outside the list are ignored and the selection is left unchanged.
        if (position < 0 || position >= groupItems.size()) {
            return;
        }

        // Applies the same steps as a snap (highlight, scroll, section rebuild), so the adapter
        // and the selection fields agree.
        groupAdapter.setSelectedPosition(position);
        scrollGroupToPosition(position);
        selectGroup(position);
    }

    /**
     * 把当前分组下的运营商、码率和费用区域一起同步到选中态。
     */
    private void selectGroup(int index) {
        // An index out of range leaves every selection field untouched.
        if (index < 0 || index >= groupItems.size()) {
            return;
        }

        // Set before the sections are rebuilt, because the billing and cost updates reach
        // getSelectedBitrateInfo, which reads this index.
        selectedGroupIndex = index;
        EquipmentSelectionGroup group = groupItems.get(index);

        updateOperatorSection(group);
        updateBitrateSection(group);
    }

    /**
     * 建立运营商编码和静态 TextView 的对应关系，便于直接按 code 显示/隐藏。
     */
    private void initOperatorMap() {
        // Codes 0 to 2 are matched against OperatorInfo.getCode(). Any other code finds no view
        // and is skipped in updateOperatorSection.
        operatorViews.put(0, tvOperatorDx);
        operatorViews.put(1, tvOperatorYd);
        operatorViews.put(2, tvOperatorLd);
    }

    /**
     * 根据当前分组动态显示运营商按钮，并默认选中第一个可用运营商。
     */
    private void updateOperatorSection(EquipmentSelectionGroup group) {

        // Cleared so that an operator picked in the previous group never carries over into the
        // request.
        selectedOperatorCode = null;

        // A null count counts as available. Only an explicit count of 0 or less marks the group as
        // sold out.
        boolean groupSoldOut = group.getAvailableCount() != null && group.getAvailableCount() <= 0;
        // 先隐藏全部运营商，再按后端返回结果逐个显示。
        for (TextView operatorView : operatorViews.values()) {
            operatorView.setVisibility(View.GONE);
            setSelectableBackground(operatorView, false);
        }

        if(tvNothing != null){
            tvNothing.setVisibility(View.GONE);
        }

        List<OperatorInfo> operators = group.getOperators();
        // A sold-out group shows the hint and no operators, even when it lists some.
        // selectedOperatorCode stays null, so the request omits the operator.
        if (groupSoldOut || operators == null || operators.isEmpty()) {
            showNoOperatorOption();
            return;
        }

        boolean hasOperator = false;
        for (OperatorInfo operator : operators) {
            // A code with no matching view, including a null code, gives null here and is skipped.
            TextView operatorView = operatorViews.get(operator.getCode());
            if (operatorView != null) {
                operatorView.setVisibility(View.VISIBLE);
                operatorView.setText(operator.getLabel());
                // The first listed operator that has a view becomes the default choice.
                if (selectedOperatorCode == null) {
                    selectedOperatorCode = operator.getCode();
                }
                hasOperator = true;
            }
        }

        // Every listed code was unknown, so no button became visible.
        if (!hasOperator) {
            showNoOperatorOption();
            return;
        }

        if (selectedOperatorCode != null) {
            applyOperatorSelection(selectedOperatorCode);
        }
    }

    /**
     * 分组售罄或没有可显示的运营商时，显示无运营商提示。
     */
    private void showNoOperatorOption() {
        if(tvNothing != null){
            tvNothing.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 用户点击运营商后记录选择，并更新选中态。
     */
    private void onOperatorSelected(int operatorCode) {
        // Hidden buttons are ignored, so only operators the current group offers can be chosen.
        TextView operatorView = operatorViews.get(operatorCode);
        if (operatorView == null || operatorView.getVisibility() != View.VISIBLE) {
            return;
        }

        selectedOperatorCode = operatorCode;
        applyOperatorSelection(operatorCode);
    }

    /**
     * 根据 code 更新运营商按钮的选中态背景，不可见的按钮一律取消选中。
     */
    private void applyOperatorSelection(int operatorCode) {
        for (Map.Entry<Integer, TextView> entry : operatorViews.entrySet()) {
            TextView operatorView = entry.getValue();
            // The Integer key is unboxed for the == comparison, so equal codes match by value.
            boolean selected = operatorView.getVisibility() == View.VISIBLE && entry.getKey() == operatorCode;
            setSelectableBackground(operatorView, selected);
        }
    }

    /**
     * 根据当前分组动态生成码率入口，并联动更新可用计费方式和费用。
     */
    private void updateBitrateSection(EquipmentSelectionGroup group) {
        // Old buttons and cached views are both cleared, so positions in bitrateTextViews match
        // positions in group.getBitrates().
        llBitrateContent.removeAllViews();
        bitrateTextViews.clear();

        List<BitrateInfo> bitrates = group.getBitrates();
        if (bitrates == null || bitrates.isEmpty()) {
            // -1 means no bitrate, so getSelectedBitrateInfo returns null and the start button
            // reports an incomplete selection.
            selectedBitrateIndex = -1;
            tvCost.setText("0.00");
            disableAllBillingTypes();
            return;
        }

        int itemMarginPx = dpToPx(7);
        for (int i = 0; i < bitrates.size(); i++) {
            BitrateInfo bitrate = bitrates.get(i);
            TextView bitrateView = createBitrateTextView();
            bitrateView.setText(formatBitrateLabel(bitrate.getBitrate()));

            // These params replace the ones set in createBitrateTextView and add the left margin
            // to every button after the first.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(47), dpToPx(20));
            if (i > 0) {
                params.leftMargin = itemMarginPx;
            }
            bitrateView.setLayoutParams(params);

            // Each button captures its own position. A click recomputes billing and cost from the
            // group that is selected at click time.
            final int positionIndex = i;
            bitrateView.setOnClickListener(v -> {
                selectedBitrateIndex = positionIndex;
                updateBitrateSelection();
                updateBillingOptions(getSelectedBitrateInfo());
                updateCostDisplay();
            });

            llBitrateContent.addView(bitrateView);
            bitrateTextViews.add(bitrateView);
        }

        // The index carries over between groups, so the same position stays selected if the new
        // group has enough bitrates. Example: index 2 is kept when the new group has 3 bitrates
        // and reset to 0 when it has 2.
        if (selectedBitrateIndex >= bitrates.size() || selectedBitrateIndex < 0) {
            selectedBitrateIndex = 0;
        }

        updateBitrateSelection();
        updateBillingOptions(bitrates.get(selectedBitrateIndex));
        updateCostDisplay();
    }

    /**
     * 更新码率按钮选中态。
     */
    private void updateBitrateSelection() {
        for (int i = 0; i < bitrateTextViews.size(); i++) {
            TextView bitrateView = bitrateTextViews.get(i);
            // Exactly one button is highlighted, the one whose position equals
            // selectedBitrateIndex.
            setSelectableBackground(bitrateView, i == selectedBitrateIndex);
        }
    }

    /**
     * 获取当前码率对应的完整 BitrateInfo，后续计费和校验都依赖它。
     */
    private BitrateInfo getSelectedBitrateInfo() {
        // Both indices are checked, so a stale index after a reload gives null rather than an
        // exception.
        if (selectedGroupIndex < 0 || selectedGroupIndex >= groupItems.size()) {
            return null;
        }
        List<BitrateInfo> bitrates = groupItems.get(selectedGroupIndex).getBitrates();
        if (bitrates == null || selectedBitrateIndex < 0 || selectedBitrateIndex >= bitrates.size()) {
            return null;
        }
        return bitrates.get(selectedBitrateIndex);
    }

    /**
     * 建立计费方式与 UI 按钮的映射表，便于根据 BillingType 动态启用或置灰。
     */
    private void initBillingTypeMap() {
        // Keys 1 to 4 are the billing type values compared with BillingPrice.getBillingType(). The
        // field selectedBillingType starts at 1.
        billingTypeViews.put(1, tvRealTimeBilling);
        billingTypeViews.put(2, tvBilledByDay);
        billingTypeViews.put(3, tvBilledByWeek);
        billingTypeViews.put(4, tvBilledByMonth);
    }

    /**
     * 根据当前码率可用的 prices 动态决定哪些计费方式可点。
     */
    private void updateBillingOptions(BitrateInfo bitrateInfo) {
        if (bitrateInfo == null) {
            disableAllBillingTypes();
            return;
        }

        // The current billing choice survives a bitrate change when the new bitrate still has a
        // price for it. Otherwise the first priced type in the map's iteration order takes over.
        boolean hasExistingSelection = false;
        for (Map.Entry<Integer, TextView> entry : billingTypeViews.entrySet()) {
            int type = entry.getKey();
            TextView view = entry.getValue();
            BillingPrice price = findPriceByType(bitrateInfo, type);
            // A type with no price is greyed to alpha 0.4 and disabled, so clicks on it are
            // ignored.
            if (price == null) {
                view.setEnabled(false);
                view.setAlpha(0.4f);
                setSelectableBackground(view, false);
            } else {
                view.setEnabled(true);
                view.setAlpha(1f);
                if (selectedBillingType == null) {
                    selectedBillingType = type;
                }
                if (type == selectedBillingType) {
                    hasExistingSelection = true;
                    setSelectableBackground(view, true);
                } else {
                    setSelectableBackground(view, false);
                }
            }
        }

        // The previous type has no price for this bitrate, so it is replaced by the first type
        // that has one. With no priced type at all, selectedBillingType keeps its old value.
        if (!hasExistingSelection) {
            for (Map.Entry<Integer, TextView> entry : billingTypeViews.entrySet()) {
                if (findPriceByType(bitrateInfo, entry.getKey()) != null) {
                    selectedBillingType = entry.getKey();
                    setSelectableBackground(entry.getValue(), true);
                    break;
                }
            }
        }
        // Only the unit is refreshed here. Both callers call updateCostDisplay right after this
        // method.
        updateCostUnit();
    }

    /**
     * 当前码率没有任何可售价格时，整排计费按钮都置灰。
     */
    private void disableAllBillingTypes() {
        // selectedBillingType is left as it is, so the same type is tried first when the next
        // bitrate has prices.
        for (TextView view : billingTypeViews.values()) {
            view.setEnabled(false);
            view.setAlpha(0.4f);
            setSelectableBackground(view, false);
        }
    }

    /**
     * 从码率下的 prices 列表中查找指定计费类型的价格项。
     */
    private BillingPrice findPriceByType(BitrateInfo bitrateInfo, Integer billingTypeValue) {
        if (bitrateInfo == null || bitrateInfo.getPrices() == null) {
            return null;
        }
        // The first matching entry wins if types repeat. equals compares Integer values, so boxed
        // numbers outside the small-value cache still match.
        for (BillingPrice price : bitrateInfo.getPrices()) {
            if (price.getBillingType() != null && price.getBillingType().equals(billingTypeValue)) {
                return price;
            }
        }
        return null;
    }

    /**
     * 用户点击计费方式后更新当前计费类型，并刷新费用。
     */
    private void onBillingTypeSelected(int billingType) {
        // Disabled or unknown types are ignored, which keeps the choice limited to types the
        // current bitrate prices.
        TextView target = billingTypeViews.get(billingType);
        if (target == null || !target.isEnabled()) {
            return;
        }
        selectedBillingType = billingType;
        for (Map.Entry<Integer, TextView> entry : billingTypeViews.entrySet()) {
            // equals compares the boxed key by value with the int argument.
            setSelectableBackground(entry.getValue(), entry.getKey().equals(billingType));
        }
        updateCostDisplay();
        updateCostUnit();
    }

    /**
     * 用当前选中的码率和计费方式同步费用区域文案。
     */
    private void updateCostDisplay() {
        BillingPrice price = getSelectedBillingPrice();
        // The price is shown with String.valueOf and no fixed decimals. When there is no price,
        // the text is 0.00.
        if (price != null && price.getPriceCoins() != null) {
            tvCost.setText(String.valueOf(price.getPriceCoins()));
        } else {
            tvCost.setText("0.00");
        }
    }

    /**
     * 按量计费显示“金币/小时”，其余计费方式显示“金币”。
     */
    private void updateCostUnit() {
        if (tvCostUnit == null) {
            return;
        }
        // The Integer is unboxed for the comparison. Only the timed type gets the per-hour unit.
        if (selectedBillingType != null && selectedBillingType == DeviceConstant.BillingTypes.TIMING.getValue()) {
            tvCostUnit.setText("金币/小时");
        } else {
            tvCostUnit.setText("金币");
        }
    }

    /**
     * 进入下一步前，把当前组合校验一遍。
     */
    private void onStartButtonClicked() {
        // The login check runs first, so no selection state is read for a logged-out user.
        if (!UserManager.isLoggedIn()) {
            Toast.makeText(this, R.string.user_center_login_required, Toast.LENGTH_SHORT).show();
            return;
        }

        // 分组、码率和价格都必须已选中
        EquipmentSelectionGroup group = getSelectedGroup();
        BitrateInfo bitrateInfo = getSelectedBitrateInfo();
        BillingPrice price = getSelectedBillingPrice();

        // Any missing piece shows the same toast. The log line records which value was null.
        if (group == null || bitrateInfo == null || price == null) {
            LimeLog.debug("[WARNING] 请选择完整的配置: " +
                    "group=" + group + ", bitrateInfo=" + bitrateInfo +
                    ", price=" + price);
            Toast.makeText(this, R.string.equipment_start_selection_invalid, Toast.LENGTH_SHORT).show();
            return;
        }

        // Availability is checked against the counts loaded with the config, not against a new
        // request.
        if (isGroupSoldOut(group) || isOperatorSoldOut(group)) {
            Toast.makeText(this, R.string.equipment_start_no_capacity, Toast.LENGTH_SHORT).show();
            return;
        }
        Long groupId = group.getGroupId();
        UserInfo userInfo = UserManager.getUserInfo();
        // A group id and a user id are both required fields of the allocation request.
        if (groupId == null || userInfo == null || userInfo.getUserId() == null) {
            // 缺少分组 ID 或用户信息时无法发起分配。
            LimeLog.debug("[WARNING] 请选择完整的配置: " +
                    "groupId=" + groupId +
                    ", userInfo=" + userInfo);
            Toast.makeText(this, R.string.equipment_start_selection_invalid, Toast.LENGTH_SHORT).show();
            return;
        }

        GetAvailableDeviceRequest request = new GetAvailableDeviceRequest();
        request.setUserId(userInfo.getUserId());
        request.setDeviceGroupId(groupId);
        request.setBillingType(price.getBillingType());
        request.setDevicePriceId(price.getDevicePriceId());
        // The operator code is optional and stays unset when the group offered no operator.
        if (selectedOperatorCode != null) {
            request.setOperatorCode(selectedOperatorCode);
        }

        LimeLog.debug("[INFO] " + "GetAvailableDeviceRequest: " + request);
        // Nothing is sent until the user confirms the dialog.
        showStartConfirmationDialog(request, group, bitrateInfo, price);
    }

    /**
     * 当前分组是否售罄。
     */
    private boolean isGroupSoldOut(EquipmentSelectionGroup group) {
        // Same rule as in updateOperatorSection: only an explicit count of 0 or less means sold
        // out.
        return group.getAvailableCount() != null && group.getAvailableCount() <= 0;
    }

    /**
     * 当前运营商是否售罄。
     */
    private boolean isOperatorSoldOut(EquipmentSelectionGroup group) {
        // With no operator selected, only the group-level check applies.
        if (selectedOperatorCode == null || group.getOperators() == null) {
            return false;
        }

        // The first operator whose code matches decides. Its null count counts as available.
        for (OperatorInfo operator : group.getOperators()) {
            if (operator != null && operator.getCode() != null && operator.getCode().equals(selectedOperatorCode)) {
                return operator.getAvailableCount() != null && operator.getAvailableCount() <= 0;
            }
        }

        return false;
    }

    /**
     * 返回当前用户选中的完整设备分组。
     */
    private EquipmentSelectionGroup getSelectedGroup() {
        if (selectedGroupIndex >= 0 && selectedGroupIndex < groupItems.size()) {
            return groupItems.get(selectedGroupIndex);
        }
        return null;
    }

    /**
     * 从当前选中的码率和计费类型中找到最终生效的价格项。
     */
    private BillingPrice getSelectedBillingPrice() {
        BitrateInfo bitrateInfo = getSelectedBitrateInfo();
        if (bitrateInfo == null || selectedBillingType == null) {
            return null;
        }
        return findPriceByType(bitrateInfo, selectedBillingType);
    }

    private void showStartConfirmationDialog(final GetAvailableDeviceRequest request,
                                             EquipmentSelectionGroup group,
                                             BitrateInfo bitrateInfo,
                                             BillingPrice price) {
        // The summary is built from the same objects that are put into the request, so the user
        // confirms exactly what will be sent.
        String summary = buildStartSummary(group, bitrateInfo, price);
        AlertDialog dialog = new AlertDialog.Builder(EquipmentSelectionActivity.this)
                .setTitle(R.string.equipment_start_confirm_title)
                .setMessage(summary)
                .setPositiveButton(R.string.input_dialog_confirm, (dialogInterface, which) -> {
                    dialogInterface.dismiss();
                    allocateSelectedDevice(request);
                })
                .setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> {
                    dialogInterface.dismiss();
                })
                .create();

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawableResource(R.drawable.dialog_backgroud);
        }

        // getButton returns the dialog buttons only after show(), so the colours are set after
        // this call.
        dialog.show();

        // 按钮文字统一使用主题色
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        positiveButton.setTextColor(getResources().getColor(R.color.default_color));
        negativeButton.setTextColor(getResources().getColor(R.color.default_color));
    }

    private void allocateSelectedDevice(GetAvailableDeviceRequest request) {
        // The spinner is dismissed on the UI thread in both callbacks, before any toast or
        // navigation.
        final SpinnerDialog dialog = SpinnerDialog.displayDialog(EquipmentSelectionActivity.this,
                getString(R.string.equipment_allocating_title),
                getString(R.string.equipment_allocating_message),
                false);

        deviceService.allocateDevice(request, new DeviceServiceInterface.AllocateDeviceCallback() {
            @Override
            public void onSuccess(Boolean success, Long orderId) {
                runOnUiThread(() -> {
                    dialog.dismiss();
                    if (success) {
                        Toast.makeText(EquipmentSelectionActivity.this,
                                R.string.equipment_start_success,
                                Toast.LENGTH_SHORT).show();

                        // 非按时计费或orderId为空则不提示自动结算关机
                        boolean showAutoHint = false;
                        long hintSeconds = 0;
                        // The auto-settle countdown is started only for timed billing with a known
                        // order id. Its result is only logged, and navigation does not wait for
                        // it.
                        if (orderId != null && selectedBillingType != null &&
                                selectedBillingType == BillingTypes.TIMING.getValue()) {
                            showAutoHint = true;
                            // The minutes go to the server, and the seconds are passed to the next
                            // screen as a hint value.
                            int minutes = PreferenceConfiguration.getConfiguredCountdownMinutes(EquipmentSelectionActivity.this);
                            hintSeconds = PreferenceConfiguration.getConfiguredCountdownSeconds(EquipmentSelectionActivity.this);

                            // 进入设备列表前激活自动结算倒计时
                            CountdownApiService countdownApiService = new CountdownApiService();
                            countdownApiService.activateCountdown(orderId, minutes, new CountdownApiService.CountdownCallback() {
                                @Override
                                public void onSuccess(CountdownInfo countdownInfo) {
                                    LimeLog.debug("[INFO] 自动结算关机 - 购买后激活成功 orderId=" + orderId);
                                }

                                @Override
                                public void onFailure(String message) {
                                    LimeLog.debug("[WARNING] 自动结算关机 - 购买后激活失败: " + message);
                                }
                            });
                        }

                        // 跳转到设备列表（启用快速刷新）
                        Intent intent = new Intent(EquipmentSelectionActivity.this, EquipmentListActivity.class);
                        // The hint extras are added only when the countdown was requested.
                        intent.putExtra("extra_fast_refresh", true);
                        if (showAutoHint) {
                            intent.putExtra("extra_hint_countdown_order_id", orderId);
                            intent.putExtra("extra_hint_countdown_seconds", hintSeconds);
                        }
                        startActivity(intent);
                        // Finishing means back navigation from the device list does not return to
                        // this screen.
                        EquipmentSelectionActivity.this.finish();
                    } else {
                        Toast.makeText(EquipmentSelectionActivity.this,
                                R.string.equipment_start_failed_default,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFailure(String message) {
                runOnUiThread(() -> {
                    dialog.dismiss();
                    // An empty or null message falls back to the default failure text.
                    String tip = TextUtils.isEmpty(message) ? getString(R.string.equipment_start_failed_default) : message;
                    Toast.makeText(EquipmentSelectionActivity.this, tip, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * 拼装启动确认对话框的摘要：分组名、运营商、码率、计费方式、费用。
     */
    private String buildStartSummary(EquipmentSelectionGroup group,
                                     BitrateInfo bitrateInfo,
                                     BillingPrice price) {
        StringBuilder builder = new StringBuilder();
        // Each line is added only when its value exists, and every line after the group line
        // starts with a newline.
        if (group != null && !TextUtils.isEmpty(group.getName())) {
            builder.append(getString(R.string.equipment_start_summary_group, group.getName()));
        }

        String operatorLabel = getCurrentOperatorLabel(group);
        if (!TextUtils.isEmpty(operatorLabel)) {
            builder.append('\n')
                    .append(getString(R.string.equipment_start_summary_operator, operatorLabel));
        }

        if (bitrateInfo != null && bitrateInfo.getBitrate() != null) {
            builder.append('\n')
                    .append(getString(R.string.equipment_start_summary_bitrate, String.valueOf(bitrateInfo.getBitrate())));
        }

        // selectedBillingType is used directly as an index into BillingTypeText. Out-of-range
        // values skip the billing line.
        if (selectedBillingType != null && selectedBillingType >= 0 && selectedBillingType < DeviceConstant.BillingTypeText.length) {
            builder.append('\n')
                    .append(getString(R.string.equipment_start_summary_billing, DeviceConstant.BillingTypeText[selectedBillingType]));
        }

        if (price != null && price.getPriceCoins() != null) {
            builder.append('\n')
                    .append(getString(R.string.equipment_start_summary_cost, String.valueOf(price.getPriceCoins())));
        }

        return builder.toString();
    }

    /**
     * 获取当前选中运营商的展示名称，仅用于文本拼装。
     */
    private String getCurrentOperatorLabel(EquipmentSelectionGroup group) {
        // Returns null when there is no group, no operator list or no chosen operator, and the
        // caller then omits the operator line.
        if (group == null || group.getOperators() == null || selectedOperatorCode == null) {
            return null;
        }
        for (OperatorInfo operator : group.getOperators()) {
            if (operator != null && operator.getCode() != null && operator.getCode().equals(selectedOperatorCode)) {
                return operator.getLabel();
            }
        }
        return null;
    }

    /**
     * 统一管理选中与未选中时的背景资源，避免多处重复写样式切换代码。
     */
    private void setSelectableBackground(TextView view, boolean selected) {
        if (view == null) {
            return;
        }
        // Every selectable control in this screen shares these two backgrounds, blue when selected
        // and plain otherwise.
        view.setBackgroundResource(selected
                ? R.drawable.btn_bg_ripple_radius_6_blue
                : R.drawable.btn_bg_ripple_radius_6);
    }

    /**
     * 把后端返回的码率数字转换成用户更直观的展示文本。
     */
    private String formatBitrateLabel(Integer bitrate) {
        if (bitrate == null) {
            // Shown when the backend sends no bitrate value.
            return "--";
        }
        return bitrate + "Mbps";
    }

    /**
     * 动态创建码率按钮，便于不同分组返回数量不同的码率项。
     */
    private TextView createBitrateTextView() {
        TextView tv = new TextView(this);
        // The caller replaces these params to add margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(47), dpToPx(20));
        tv.setLayoutParams(params);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(getResources().getColor(R.color.default_text_color));
        // The size is set in dip rather than sp, so the system font scale does not apply, as with
        // normalizeTextSizeNoFontScale.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
        tv.setIncludeFontPadding(false);
        tv.setBackgroundResource(R.drawable.btn_bg_ripple_radius_6);
        return tv;
    }

    /**
     * dp 转像素的通用工具方法。
     */
    private int dpToPx(int dp) {
        // Rounds to the nearest pixel. Example: 67 dp at density 2.625 is 175.875, plus 0.5 is
        // 176.375, which truncates to 176 px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 递归抹平字体缩放，确保文字尺寸不随系统字体放大设置变化。
     */
    private void normalizeTextSizeNoFontScale(View view) {
        if (view == null) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // getTextSize returns pixels that already include the font scale. Dividing by
            // scaledDensity gives the size in sp, which is set back as dip so the scale drops out.
            // Example: 28 px at a scaledDensity of 2.8 becomes 10 dip, which is 20 px at density
            // 2.
            float px = tv.getTextSize();
            float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
            if (scaledDensity > 0) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, px / scaledDensity);
            }
            tv.setIncludeFontPadding(false);
            // Buttons extend TextView, so they stop here too. A TextView has no children to visit.
            return;
        }
        // Containers are walked recursively, so nested layouts are covered.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                normalizeTextSizeNoFontScale(group.getChildAt(i));
            }
        }
    }

    /**
     * 刷新当前用户的金币余额，未登录时显示 0.00。
     */
    private void refreshUserBalance() {
        UserInfo userInfo = UserManager.getUserInfo();
        // Needs a logged-in user id and the balance view. Otherwise the balance shows 0.00.
        if (userInfo != null && userInfo.getUserId() != null && tvMyGoldCoins != null) {
            new UserService().getUserBalanceById(userInfo.getUserId(), new UserService.RegisterCallback() {
                @Override
                public void onSuccess(User user) {
                    // The balance is shown with String.valueOf, so its format follows the returned
                    // value's type.
                    runOnUiThread(() -> tvMyGoldCoins.setText(String.valueOf(user.getBalance())));
                }

                @Override
                public void onFailure(String message) {
                    // A failure is only logged, and the balance already on screen stays unchanged.
                    LimeLog.debug("[WARNING] EquipmentSelection refreshUserBalance 失败: " + message);
                }
            });
            return;
        }
        if (tvMyGoldCoins != null) {
            tvMyGoldCoins.setText("0.00");
        }
    }
}
