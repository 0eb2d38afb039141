/*
 * Keeps a list of PCs and, while polling is active, gives each one its own thread that polls it
 * every 1.5 s. A poll tries the PC's known addresses in parallel over HTTP. If no address answers,
 * it asks a backend device service for the status. For bought devices it also refreshes order info
 * first. Online PCs are written to a database that stays open only while a reference count is
 * above zero. mDNS discovery and the user's order list both feed the same name-keyed list through
 * addTuple. Clients bind, call waitForReady so the discovery binder is set, then startPolling, and
 * later stopPolling or unbind.
 */
package com.limelight.computers;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.limelight.LimeLog;
import com.limelight.R;
import com.limelight.binding.PlatformBinding;
import com.limelight.discovery.DiscoveryService;
import com.limelight.moonlight.base.UserManager;
import com.limelight.moonlight.constant.DeviceConstant;
import com.limelight.moonlight.model.entity.DeviceOrderDetail;
import com.limelight.moonlight.model.entity.DeviceOrderInfo;
import com.limelight.moonlight.service.Device.DeviceService;
import com.limelight.nvstream.NvConnection;
import com.limelight.nvstream.http.ComputerDetails;
import com.limelight.nvstream.http.NvApp;
import com.limelight.nvstream.http.NvHTTP;
import com.limelight.nvstream.mdns.MdnsComputer;
import com.limelight.nvstream.mdns.MdnsDiscoveryListener;
import com.limelight.utils.NetHelper;
import com.limelight.utils.ServerHelper;

import java.io.IOException;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.xmlpull.v1.XmlPullParserException;

public class ComputerManagerService extends Service {
    /**
     * Time each polling thread sleeps between two runPoll calls on the same PC.
     */
    private static final int POLLING_PERIOD_MS = 1500;
    /**
     * Number of consecutive failed polls that runPoll keeps silent for a PC whose state is not
     * UNKNOWN. The failure is reported to the listener only once this many have passed.
     */
    private static final int OFFLINE_POLL_TRIES = 3;
    /**
     * Smaller silent-failure budget used while a PC's state is UNKNOWN, so a PC that was just
     * reset or just discovered shows its real state sooner.
     */
    private static final int INITIAL_POLL_TRIES = 2;
    /**
     * startPolling resets a PC to UNKNOWN when its last successful poll is older than this,
     * measured on the elapsedRealtime clock.
     */
    private static final int OFFLINE_GRACE_PERIOD_MS = 30000;

    private final ComputerManagerBinder binder = new ComputerManagerBinder();

    private final DeviceService deviceService = new DeviceService();
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Database reference count. onCreate sets it to 1 as the service's own reference. Every later
     * user must get a reference with getLocalDatabaseReference and pair it with exactly one
     * release. When it reaches 0 the database is closed and no further reference can be taken.
     */
    private final AtomicInteger dbRefCount = new AtomicInteger(0);
    /**
     * One tuple per PC name, because addTuple merges by name. Every access synchronizes on this
     * list itself.
     */
    private final LinkedList<PollingTuple> pollingTuples = new LinkedList<>();

    private ComputerManagerListener listener = null;
    private IdentityManager idManager;
    private ComputerDatabaseManager dbManager;

    /**
     * Counts the pollComputer calls made inside runPoll that are still in flight.
     * waitForPollingStopped spins on this value.
     */
    private final AtomicInteger activePolls = new AtomicInteger(0);
    private boolean pollingActive = false;

    /**
     * Serializes binding the whole process to a network in populateExternalAddress, since that
     * binding affects every socket in the process.
     */
    private final Lock defaultNetworkLock = new ReentrantLock();

    private DiscoveryService.DiscoveryBinder discoveryBinder;

    /**
     * Publishes the discovery binder once the bind started in onCreate completes, then wakes any
     * thread blocked in waitForReady.
     */
    private final ServiceConnection discoveryServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // Synchronizes on the same monitor that waitForReady waits on. The discovery listener
            // is installed before the binder is published, so nobody sees a binder without a
            // listener.
            synchronized (discoveryServiceConnection) {
                DiscoveryService.DiscoveryBinder privateBinder = ((DiscoveryService.DiscoveryBinder) binder);
                privateBinder.setListener(createDiscoveryListener());

                ComputerManagerService.this.discoveryBinder = privateBinder;

                discoveryServiceConnection.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // After a disconnect, waitForReady blocks again until the next onServiceConnected.
            ComputerManagerService.this.discoveryBinder = null;
        }
    };

    /**
     * True only when an active network exists and reports available. It gates both the order
     * refresh in runPoll and the backend status query in pollComputer.
     */
    public boolean isConnectIsNomarl() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isAvailable();
    }

    public class ComputerManagerBinder extends Binder {
        /**
         * Sets pollingActive and the listener before walking the tuples, because new polling
         * threads exit at once if pollingActive is false. It reports every known PC to the
         * listener right away, then starts a thread for each tuple that has none. Example of the
         * timeout: last success at 10 000 ms and now 45 000 ms gives 35 000 > 30 000, so the state
         * becomes UNKNOWN.
         */
        public void startPolling(ComputerManagerListener listener) {
            LimeLog.debug("[INFO] startPolling");
            pollingActive = true;
            ComputerManagerService.this.listener = listener;

            // discoveryBinder is dereferenced here without a null check, so the discovery service
            // must already be connected; waitForReady ensures that.
            discoveryBinder.startDiscovery(1000);

            synchronized (pollingTuples) {
                for (PollingTuple tuple : pollingTuples) {
                    // Reset the state of computers whose last successful poll is too old
                    if (SystemClock.elapsedRealtime() - tuple.lastSuccessfulPollMs > OFFLINE_GRACE_PERIOD_MS) {
                        LimeLog.debug("[INFO] Timing out polled state for " + tuple.computer.name);
                        tuple.computer.state = ComputerDetails.State.UNKNOWN;
                    }

                    if (listener != null) {
                        listener.notifyComputerUpdated(tuple.computer);
                    }

                    // A tuple has no thread after onUnbind or when it was added while polling was
                    // inactive.
                    if (tuple.thread == null) {
                        tuple.thread = createPollingThread(tuple);
                        tuple.thread.start();
                    }
                }
            }
        }

        /**
         * Waits in 1-second slices and re-checks after each one, so a missed notifyAll only delays
         * the return. On interrupt it returns with the flag restored, and discoveryBinder may then
         * still be null.
         */
        public void waitForReady() {
            synchronized (discoveryServiceConnection) {
                try {
                    while (discoveryBinder == null) {
                        discoveryServiceConnection.wait(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }

        /**
         * Waits until no poll is running. On interrupt it returns at once with the interrupt flag
         * restored.
         */
        public void waitForPollingStopped() {
            while (activePolls.get() != 0) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        /**
         * Blocks the calling thread for the duration of the network polls.
         */
        public boolean addComputerBlocking(ComputerDetails details) throws InterruptedException {
            return ComputerManagerService.this.addComputerBlocking(details);
        }

        public void removeComputer(ComputerDetails details) {
            ComputerManagerService.this.removeComputer(details);
        }

        /**
         * Reuses onUnbind, which ignores its Intent, so passing null is fine. Threads are
         * interrupted and the listener is dropped.
         */
        public void stopPolling() {
            ComputerManagerService.this.onUnbind(null);
        }

        public String getUniqueId() {
            return idManager.getUniqueId();
        }

        /**
         * Matches on computer.name, not on a UUID field. Returns the tuple's own ComputerDetails
         * object, which polling threads keep changing, or null when no name matches.
         */
        public ComputerDetails getComputer(String uuid) {
            synchronized (pollingTuples) {
                for (PollingTuple tuple : pollingTuples) {
                    if (uuid.equals(tuple.computer.name)) {
                        return tuple.computer;
                    }
                }
            }

            return null;
        }

        /**
         * Every tuple whose name matches is reset. networkLock is the lock a polling thread holds
         * for a whole runPoll, so this waits for any running poll to finish and the reset is not
         * overwritten by it. The next poll then uses INITIAL_POLL_TRIES.
         */
        public void invalidateStateForComputer(String uuid) {
            synchronized (pollingTuples) {
                for (PollingTuple tuple : pollingTuples) {
                    if (uuid.equals(tuple.computer.name)) {
                        // Set the state to unknown so the next poll requeries this PC
                        synchronized (tuple.networkLock) {
                            tuple.computer.state = ComputerDetails.State.UNKNOWN;
                        }
                    }
                }
            }
        }

        /**
         * Runs the HTTP request on the caller's thread, using the PC's current address, its known
         * HTTPS port and its certificate. An IOException gives null; a parse failure is rethrown
         * unchecked.
         */
        public List<NvApp> getAppList(ComputerDetails computer) {
            NvHTTP httpConn;
            String appList = null;
            try {
                httpConn = new NvHTTP(ServerHelper.getCurrentAddressFromComputer(computer),
                        computer.httpsPort, idManager.getUniqueId(), computer.serverCert,
                        PlatformBinding.getCryptoProvider(ComputerManagerService.this));
                appList = httpConn.getAppListRaw();
                LimeLog.debug("[INFO] AppList " + computer.name + "\n : " + appList);
                return NvHTTP.getAppListByReader(new StringReader(appList));
            } catch (IOException e) {
                return null;
            } catch (XmlPullParserException e) {
                throw new RuntimeException(e);
            }
        }

        public void getDeviceOrderInfoList(PcViewUpdateListener pcViewUpdateListener) {
            ComputerManagerService.this.getDeviceOrderInfoList(pcViewUpdateListener);
        }
    }

    /**
     * On API 33 and later it returns quietly without the runtime notification permission. The
     * channel is created on every call; creating a channel again with the same id is allowed. The
     * id comes from the current time cut to an int, so successive notifications usually get
     * different ids and do not replace each other.
     */
    private void sendNotification(String title, String content) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                LimeLog.debug("[WARNING] 无 POST_NOTIFICATIONS 权限，通知未发送");
                return;
            }
        }

        createNotificationChannel();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "system_info_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());
    }

    /**
     * Sends nothing unless the order exists and asks for a notice. TIMING billing gets the balance
     * message. The hourly, daily, weekly, monthly and coupon types get the per-machine message.
     * Any other billing type gets no notification.
     */
    private void sendOrderWillEndNotification(ComputerDetails computer) {
        if (computer == null) {
            return;
        }

        DeviceOrderInfo orderInfo = computer.orderInfo;
        if (orderInfo == null || !orderInfo.getIsSendNotice()) {
            return;
        }

        Integer billingType = orderInfo.getBillingType();
        if (billingType.intValue() == DeviceConstant.BillingTypes.TIMING.getValue()) {
            sendNotification("订单即将结束", "当前金币余额可用时长已不足5分钟，请尽快续费充值。");
        } else if (
                billingType.intValue() == DeviceConstant.BillingTypes.BYHOUR.getValue() ||
                        billingType.intValue() == DeviceConstant.BillingTypes.BYDAY.getValue() ||
                        billingType.intValue() == DeviceConstant.BillingTypes.BYWEEK.getValue() ||
                        billingType.intValue() == DeviceConstant.BillingTypes.BYMONTH.getValue() ||
                        billingType.intValue() == DeviceConstant.BillingTypes.COUPON.getValue()
        ) {
            sendNotification("订单即将结束", "当前 " + computer.name + " 机器剩余时长已不足5分钟，请尽快续费充值。");
        }
    }

    /**
     * Only API 26 and later have channels. On older versions the builder's channel id is ignored.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                CharSequence name = "系统通知";
                String description = "用于展示系统信息";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel("system_info_channel", name, importance);
                channel.setDescription(description);
                channel.enableLights(true);
                channel.enableVibration(true);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Runs one poll cycle for a PC: refresh the order, stop if an existing PC's order has ended,
     * poll, then store the PC if online and notify the listener. It returns false when a failure
     * is kept silent, the order has ended, the database is closed, or an online PC is not eligible
     * for storage; otherwise true. Example with state OFFLINE (3 tries): calls with offlineCount
     * 0, 1 and 2 fail silently, and at 3 the failure is reported and true is returned, which
     * resets the thread's count to 0.
     */
    private boolean runPoll(ComputerDetails computer, boolean newPc, int offlineCount) throws InterruptedException {
        if (isConnectIsNomarl() && computer.isBuyDevice()) {
            // 对于仍然活跃的购买设备，刷新订单信息。
            Integer status = computer.orderInfo != null ? computer.orderInfo.getStatus() : -1;
            if (status != DeviceConstant.OrderStatus.FINISH.getValue() &&
                    status != DeviceConstant.OrderStatus.CANCEL.getValue()) {
                try {
                    // 记录本次轮询开始时的订单号，用于识别旧订单的结果。
                    Long pollingOrderId = computer.orderInfo != null ? computer.orderInfo.getOrderId() : null;
                    DeviceOrderInfo orderInfo = deviceService.upDateDeviceOrderInfo(computer.orderInfo);
                    if (orderInfo != null) {
                        // 更新前再校验一次：同名设备可能已被重新添加为新订单。
                        Long currentOrderId = computer.orderInfo != null ? computer.orderInfo.getOrderId() : null;
                        // Only when both ids are known and differ is the fetched result dropped.
                        // Returning false counts as a failed poll for the thread.
                        if (pollingOrderId != null && currentOrderId != null && !pollingOrderId.equals(currentOrderId)) {
                            LimeLog.debug("[WARNING] 丢弃旧订单轮询结果: pollingOrderId=" + pollingOrderId
                                    + ", currentOrderId=" + currentOrderId);
                            return false;
                        }
                        computer.orderInfo = orderInfo;
                        sendOrderWillEndNotification(computer);
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        // Applies only to polling-thread calls. When the order is not ONGOING, the PC is no longer
        // contacted: the listener gets the current details and false is returned every period, so
        // the thread's offline count keeps rising.
        if (!newPc) {
            // 如果订单已结束，停止向pc发送请求
            if (computer.orderInfo != null && computer.orderInfo.getStatus().intValue() != DeviceConstant.OrderStatus.ONGOING.getValue()) {
                LimeLog.debug("[INFO] 订单已经结束");
                if (listener != null) {
                    listener.notifyComputerUpdated(computer);
                }
                return false;
            }
        }

        // The database must still be open to continue
        if (!getLocalDatabaseReference()) {
            return false;
        }

        // PCs in unknown state get fewer tries before a failed poll is reported
        int tries;
        if (computer.state == ComputerDetails.State.UNKNOWN) {
            tries = INITIAL_POLL_TRIES;
        } else {
            tries = OFFLINE_POLL_TRIES;
        }

        // activePolls wraps only the network poll. The finally block decrements it on every path,
        // including the early return and the rethrow.
        activePolls.incrementAndGet();
        try {
            // A failure stays silent only for polling-thread calls (newPc false) that are still
            // under the tries budget. Calls with newPc true always go on to report.
            if (!pollComputer(computer) && !newPc && offlineCount < tries) {
                releaseLocalDatabaseReference();
                return false;
            }
        } catch (InterruptedException e) {
            // The reference taken above is released before the interrupt propagates, so the count
            // stays balanced when onUnbind interrupts a running poll.
            releaseLocalDatabaseReference();
            throw e;
        } finally {
            activePolls.decrementAndGet();
        }

        // Only ONLINE PCs are written to the database. Other states fall through to the listener
        // notification.
        if (computer.state == ComputerDetails.State.ONLINE) {
            ComputerDetails existingComputer = dbManager.getComputerByName(computer.name);

            // 只有在传递了 newPc==true（即服务端自动扫描到有新PC）、或平台api返回租借设备时，
            // 或 数据库已经存在的计算机时才添加或者更新PC。
            if (!newPc && existingComputer == null && !computer.isBuyDevice()) {
                releaseLocalDatabaseReference();
                return false;
            }

            // The PC is online, so add or update it in the database.
            if (existingComputer != null) {
                // Update existing details with computer info
                // 使用最新计算机信息更新现有细节
                existingComputer.update(computer);
                // The stored record is merged with the freshly polled details and written back
                // under the same name.
                dbManager.updateComputer(existingComputer);
            } else {
                // 服务器在本地网络且还没有远程地址时，通过 STUN 获取外部地址。
                try {
                    if (computer.remoteAddress == null) {
                        if (computer.activeAddress != null) {
                            if (InetAddress.getByName(computer.activeAddress.address).isSiteLocalAddress()) {
                                populateExternalAddress(computer);
                            }
                        } else if (computer.manualAddress != null &&
                                InetAddress.getByName(computer.manualAddress.address).isSiteLocalAddress()) {
                            populateExternalAddress(computer);
                        }
                    }
                } catch (Exception e) {
                }

                dbManager.updateComputer(computer);
            }
        }

        // Notify the listener that the computer was updated
        if (listener != null) {
            listener.notifyComputerUpdated(computer);
        }

        // We're done with the database now
        releaseLocalDatabaseReference();

        return true;
    }

    /**
     * Builds the per-PC polling loop. offlineCount lives in the thread, so a replacement thread
     * starts again from 0. The loop ends on interrupt, when pollingActive is cleared, or when the
     * tuple no longer points at this thread, so a stale thread exits once a newer one has been
     * installed.
     */
    private Thread createPollingThread(final PollingTuple tuple) {
        Thread t = new Thread() {
            int offlineCount = 0;

            @Override
            public void run() {
                // 轮询未停止且线程未被中断时保持轮询
                while (!isInterrupted() && pollingActive) {
                    // Make sure this is still the active polling thread
                    // 确保这仍然是主动轮询线程
                    if (tuple.thread != this) {
                        break;
                    }

                    try {
                        // networkLock is held for the whole runPoll, network calls included.
                        // invalidateStateForComputer therefore blocks until the poll ends.
                        synchronized (tuple.networkLock) {
                            if (!runPoll(tuple.computer, false, offlineCount)) {
                                LimeLog.debug("[WARNING] " + tuple.computer.name + " is offline (try " + offlineCount + ")");
                                offlineCount++;
                            } else {
                                offlineCount = 0;
                                // lastOnLine uses wall-clock time and is updated only for ONLINE
                                // results. lastSuccessfulPollMs uses elapsedRealtime and is set on
                                // any true return, which includes a failure reported after the
                                // tries ran out.
                                if (tuple.computer.state == ComputerDetails.State.ONLINE) {
                                    tuple.computer.lastOnLine = System.currentTimeMillis();
                                }
                                tuple.lastSuccessfulPollMs = SystemClock.elapsedRealtime();
                            }
                        }

                        // The sleep is outside networkLock so that invalidation can get in between
                        // two polls.
                        Thread.sleep(POLLING_PERIOD_MS);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        };

        t.setName("Polling thread for " + tuple.computer.name);

        return t;
    }

    /**
     * Stops discovery if it is bound, clears pollingActive, interrupts every polling thread and
     * detaches it from its tuple, then drops the listener. A thread interrupted mid-poll leaves
     * runPoll through the InterruptedException path. Returning false means Android will not call
     * onRebind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (discoveryBinder != null)
            discoveryBinder.stopDiscovery();

        pollingActive = false;
        synchronized (pollingTuples) {
            for (PollingTuple tuple : pollingTuples) {
                if (tuple.thread != null) {
                    tuple.thread.interrupt();
                    tuple.thread = null;
                }
            }
        }
        listener = null;
        return false;
    }

    /**
     * When the active network is a VPN, it binds the whole process to the first network that is
     * neither VPN nor cellular and accepts the binding. It runs STUN there and then unbinds, all
     * while holding defaultNetworkLock. If no network can be bound, STUN is skipped. Without a
     * VPN, STUN runs on the default network and no lock is taken. On success the PC's
     * remoteAddress is set to the found address with a guessed external port.
     */
    private void populateExternalAddress(ComputerDetails computer) {
        // 处于 VPN 时，需要绑定到非 VPN 网络来执行 STUN
        boolean useDefaultNetworkForStun = NetHelper.isActiveNetworkVpn(this);
        boolean boundDefaultNetwork = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        if (useDefaultNetworkForStun) {
            defaultNetworkLock.lock();

            // 查找一个既不是 VPN 也不是蜂窝网络的网络
            for (Network net : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                if (caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && !caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    // 将此网络绑定到进程以执行 STUN
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // API 23 and later use bindProcessToNetwork. Older versions use the static
                        // setProcessDefaultNetwork. Both report whether the binding took effect.
                        boundDefaultNetwork = cm.bindProcessToNetwork(net);
                    } else {
                        boundDefaultNetwork = ConnectivityManager.setProcessDefaultNetwork(net);
                    }
                    if (boundDefaultNetwork) {
                        break;
                    }
                }
            }
        }
        if (!useDefaultNetworkForStun || boundDefaultNetwork) {
            // 尝试从STUN服务器查找外部地址
            String address = NvConnection.findExternalAddressForMdns("stun.moonlight-stream.org", 3478);
            if (address != null) {
                computer.remoteAddress = new ComputerDetails.AddressTuple(address, computer.guessExternalPort());
            }
        }
        // Unbinding with null returns the process to the system default network. This only happens
        // when the binding succeeded.
        if (boundDefaultNetwork) {
            // 完成后解除进程的网络绑定
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cm.bindProcessToNetwork(null);
            } else {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
        }
        if (useDefaultNetworkForStun) {
            defaultNetworkLock.unlock();
        }
    }

    /**
     * A PC found over mDNS gets a placeholder order with AUTODISCOVERED billing and ONGOING
     * status. The ONGOING status keeps runPoll's ended-order check from stopping it. Its name is
     * still null, so tryPollIp accepts whichever PC answers, and the name comes from that reply.
     */
    private MdnsDiscoveryListener createDiscoveryListener() {
        return new MdnsDiscoveryListener() {
            @Override
            public void notifyComputerAdded(MdnsComputer computer) {
                // 为自动发现的电脑创建详情
                ComputerDetails details = new ComputerDetails();
                details.orderInfo = new DeviceOrderInfo();
                details.orderInfo.setStartedAt(new Date());
                details.orderInfo.setBillingType(DeviceConstant.BillingTypes.AUTODISCOVERED.getValue());
                details.orderInfo.setStatus(DeviceConstant.OrderStatus.ONGOING.getValue());

                if (computer.getLocalAddress() != null) {
                    details.localAddress = new ComputerDetails.AddressTuple(
                            computer.getLocalAddress().getHostAddress(), computer.getPort());

                    // The STUN lookup is made only for IPv4 local addresses.
                    if (computer.getLocalAddress() instanceof Inet4Address) {
                        populateExternalAddress(details);
                    }
                }
                if (computer.getIpv6Address() != null) {
                    details.ipv6Address = new ComputerDetails.AddressTuple(
                            computer.getIpv6Address().getHostAddress(), computer.getPort());
                }

                // addComputerBlocking runs on the discovery callback thread and blocks it for the
                // whole poll.
                try {
                    if (!addComputerBlocking(details)) {
                        LimeLog.debug("[WARNING] Auto-discovered PC failed to respond: " + details);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void notifyDiscoveryFailure(Exception e) {
                LimeLog.debug("[SEVERE] mDNS discovery failed");
                e.printStackTrace();
            }
        };
    }

    /**
     * Merges by name. An existing tuple has its details updated and gets a thread if polling is
     * active and it has none. A new tuple gets its thread assigned before it is started, so the
     * thread's first identity check passes. The thread starts only after the tuple is in the list.
     */
    private void addTuple(ComputerDetails details) {
        synchronized (pollingTuples) {
            for (PollingTuple tuple : pollingTuples) {
                if (tuple.computer.name.equals(details.name)) {
                    // Update the saved computer with potentially new details
                    tuple.computer.update(details);

                    // Start a polling thread for this machine if polling is active
                    if (pollingActive && tuple.thread == null) {
                        tuple.thread = createPollingThread(tuple);
                        tuple.thread.start();
                    }

                    return;
                }
            }

            // New PC
            PollingTuple newTuple = new PollingTuple(details, null);
            if (pollingActive) {
                newTuple.thread = createPollingThread(newTuple);
            }
            pollingTuples.add(newTuple);
            if (newTuple.thread != null) {
                newTuple.thread.start();
            }
        }
    }

    /**
     * Polls the PC directly on the calling thread. A successful poll fills in the name, so an
     * existing tuple with that name can give its certificate, and runPoll with newPc true then
     * stores and reports the PC. When no address answers, pollComputer may still set ONLINE from
     * the backend status, and the PC is then added as well.
     */
    public boolean addComputerBlocking(ComputerDetails fakeDetails) throws InterruptedException {
        // Block while we're trying to get this PC's state
        // 已经上线的
        if (pollComputer(fakeDetails)) {
            synchronized (pollingTuples) {
                for (PollingTuple tuple : pollingTuples) {
                    if (tuple.computer.name.equals(fakeDetails.name)) {
                        // Reuse the certificate already known for this PC
                        fakeDetails.serverCert = tuple.computer.serverCert;
                        break;
                    }
                }
            }

            // 这台 PC 可达，立即轮询以更新它的状态
            runPoll(fakeDetails, true, 0);
        }

        // Don't add this PC if we wanted it to be online and it didn't
        // 如果我们希望这台电脑上线而它没有，就不要添加这台电脑
        if (fakeDetails.state == ComputerDetails.State.ONLINE) {
            // Add an entry for this computer
            addTuple(fakeDetails);
            return true;
        }
        return false;
    }

    /**
     * Removes only a tuple whose name matches and whose order matches too. A mismatch leaves both
     * the tuple and the database untouched. The database record is deleted when a tuple was
     * removed, or when the removed PC has no order id even if no tuple matched. Example: no
     * matching tuple and order id 7 means nothing is deleted.
     */
    public void removeComputer(ComputerDetails 即将移除的设备) {
        if (!getLocalDatabaseReference()) {
            return;
        }

        boolean removedFromPollingList = false;
        synchronized (pollingTuples) {
            for (PollingTuple tuple : pollingTuples) {
                if (tuple.computer.name.equals(即将移除的设备.name)) {
                    // 同名设备可能服务于不同订单。
                    // 仅当要移除的订单即为当前轮询订单时再移除，避免误删。
                    if (!isSameOrderForRemoval(tuple.computer, 即将移除的设备)) {
                        Long currentOrderId = getOrderId(tuple.computer);
                        Long removingOrderId = getOrderId(即将移除的设备);

                        LimeLog.debug("[INFO] 跳过移除轮询项：同名设备已绑定其他订单 name=" + 即将移除的设备.name
                                + ", currentOrderId=" + currentOrderId + ", removingOrderId=" + removingOrderId);

                        // 不影响仍在使用的同名设备
                        releaseLocalDatabaseReference();
                        return;
                    }

                    // Stop any polling thread for this computer
                    if (tuple.thread != null) {
                        tuple.thread.interrupt();
                        tuple.thread = null;
                    }

                    // Remove it from the polling list
                    pollingTuples.remove(tuple);
                    removedFromPollingList = true;
                    break;
                }
            }
        }

        // Delete saved state for this PC when its polling tuple was removed
        // or the removed PC has no order.
        if (removedFromPollingList || getOrderId(即将移除的设备) == null) {
            dbManager.deleteComputer(即将移除的设备);
        }

        releaseLocalDatabaseReference();
    }

    /**
     * A removal without an order id matches any current order. A removal with an id matches only
     * an equal id, so a current PC without an order does not match.
     */
    private boolean isSameOrderForRemoval(ComputerDetails current, ComputerDetails 即将移除的设备) {
        Long removingOrderId = getOrderId(即将移除的设备);
        if (removingOrderId == null) {
            return true;
        }
        Long currentOrderId = getOrderId(current);
        return removingOrderId.equals(currentOrderId);
    }

    private Long getOrderId(ComputerDetails computer) {
        return (computer != null && computer.orderInfo != null) ? computer.orderInfo.getOrderId() : null;
    }

    /**
     * Takes a reference only while the count is above zero, so a closed database is never reopened
     * by a late caller. The compare-and-set retries if another thread changed the count between
     * the read and the update. Example: it reads 2, another thread releases to 1, the CAS from 2
     * to 3 fails, and the loop retries from 1 to 2.
     */
    private boolean getLocalDatabaseReference() {
        int count;
        do {
            count = dbRefCount.get();
            if (count == 0) {
                return false;
            }
        } while (!dbRefCount.compareAndSet(count, count + 1));
        return true;
    }

    private void releaseLocalDatabaseReference() {
        // The thread whose release brings the count to 0 closes the database.
        if (dbRefCount.decrementAndGet() == 0) {
            dbManager.close();
        }
    }

    /**
     * Polls one address and returns fresh details, or null on any failure. An IOException is
     * dropped silently, while parse errors are printed.
     */
    private ComputerDetails tryPollIp(ComputerDetails details, ComputerDetails.AddressTuple address) {
        if (details != null && "0141-4060".equals(details.name)) {
            // 无操作
        }
        try {
            NvHTTP http;

            // 电脑状态(ONLINE)且端口和上一次轮询时的有效地址相同才会使用已知的https端口号，
            // 否则httpsPort=0
            http = new NvHTTP(address,
                    (details.state == ComputerDetails.State.ONLINE &&
                            details.activeAddress != null &&
                            address.port == details.activeAddress.port) ? details.httpsPort : 0,
                    idManager.getUniqueId(),
                    details.serverCert,
                    PlatformBinding.getCryptoProvider(ComputerManagerService.this));

            // Passes whether this address is the online PC's current active address.
            ComputerDetails newDetails = http.getComputerDetails(
                    details.state == ComputerDetails.State.ONLINE &&
                            address.equals(details.activeAddress));

            // A reply lacking either uuid or name is treated as a failed poll.
            if (newDetails.uuid == null || newDetails.name == null) {
                LimeLog.debug("[SEVERE] Polling returned no computerUUid!");
                return null;
            }

            // Check if this is the PC we expected
            // 按名称检查这是否是我们期望的 PC
            if (details.name != null && !details.name.equals(newDetails.name)) {
                LimeLog.debug("[INFO] Polling returned the wrong PC!");
                return null;
            }

            // Return the augmented details
            // 返回增强的细节
            return newDetails;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
        }

        return null;
    }

    /**
     * A null or duplicate address is marked complete with no result right away, so the waiter in
     * parallelPollPc never blocks on it. Deduplication relies on AddressTuple's equals and
     * hashCode. Example: if localAddress and manualAddress are equal, only the first gets a
     * thread. The result is published under the tuple's monitor before the notify.
     */
    private void startParallelPollThread(final ParallelPollTuple tuple, HashSet<ComputerDetails.AddressTuple> addressSet) {
        // 地址为空或重复时直接标记完成
        if (tuple.address == null || !addressSet.add(tuple.address)) {
            tuple.complete = true;
            tuple.returnedDetails = null;
            return;
        }

        tuple.pollingThread = new Thread() {
            @Override
            public void run() {
                ComputerDetails polledDetails = tryPollIp(tuple.existingDetails, tuple.address);

                synchronized (tuple) {
                    tuple.complete = true;
                    tuple.returnedDetails = polledDetails;
                    tuple.notify();
                }
            }
        };
        tuple.pollingThread.setName("Parallel Poll - " + tuple.address + " - " + tuple.existingDetails.name);
        tuple.pollingThread.start();
    }

    /**
     * All four addresses are polled at once, but results are taken in a fixed order: localAddress,
     * manualAddress, remoteAddress, ipv6Address. A later address that answers quickly is still
     * used only after every earlier one has failed. The winner's activeAddress is set to the
     * address that answered. The finally block interrupts any remaining threads, including when a
     * wait is interrupted.
     */
    private ComputerDetails parallelPollPc(final ComputerDetails details) throws InterruptedException {
        ParallelPollTuple v4Tuple = new ParallelPollTuple(details.localAddress, details);
        ParallelPollTuple manualV4Tuple = new ParallelPollTuple(details.manualAddress, details);
        ParallelPollTuple v6Tuple = new ParallelPollTuple(details.remoteAddress, details);
        ParallelPollTuple manualV6Tuple = new ParallelPollTuple(details.ipv6Address, details);
        // 用于对各个地址去重
        HashSet<ComputerDetails.AddressTuple> set = new HashSet<>();

        // 同时尝试所有地址
        startParallelPollThread(v4Tuple, set);
        startParallelPollThread(manualV4Tuple, set);
        startParallelPollThread(v6Tuple, set);
        startParallelPollThread(manualV6Tuple, set);

        try {
            // 尝试本地地址
            synchronized (v4Tuple) {
                while (!v4Tuple.complete) {
                    v4Tuple.wait();
                }
                if (v4Tuple.returnedDetails != null) {
                    v4Tuple.returnedDetails.activeAddress = v4Tuple.address;
                    return v4Tuple.returnedDetails;
                }
            }

            // 尝试手动添加的地址
            synchronized (manualV4Tuple) {
                while (!manualV4Tuple.complete) {
                    manualV4Tuple.wait();
                }
                if (manualV4Tuple.returnedDetails != null) {
                    manualV4Tuple.returnedDetails.activeAddress = manualV4Tuple.address;
                    return manualV4Tuple.returnedDetails;
                }
            }

            // 尝试远程地址
            synchronized (v6Tuple) {
                while (!v6Tuple.complete) {
                    v6Tuple.wait();
                }
                if (v6Tuple.returnedDetails != null) {
                    v6Tuple.returnedDetails.activeAddress = v6Tuple.address;
                    return v6Tuple.returnedDetails;
                }
            }

            // 尝试IPv6地址
            synchronized (manualV6Tuple) {
                while (!manualV6Tuple.complete) {
                    manualV6Tuple.wait();
                }
                if (manualV6Tuple.returnedDetails != null) {
                    manualV6Tuple.returnedDetails.activeAddress = manualV6Tuple.address;
                    return manualV6Tuple.returnedDetails;
                }
            }

            // No tuples returned a successful result
            return null;
        } finally {
            // Kill any lingering threads
            v4Tuple.interrupt();
            manualV4Tuple.interrupt();
            v6Tuple.interrupt();
            manualV6Tuple.interrupt();
        }
    }

    /**
     * A direct answer is merged into the caller's details and returns true. Otherwise, with no
     * usable network the state becomes NONETWORK. With a network, the backend status is mapped by
     * value onto ONLINE, OFFLINE, SUNSHINE_OFFLINE or NONETWORK, and any other value maps to
     * UNKNOWN. The failure path always returns false, even when the backend reports ONLINE.
     */
    private boolean pollComputer(ComputerDetails details) throws InterruptedException {
        // 并行轮询所有地址
        ComputerDetails newDetails = parallelPollPc(details);
        if (newDetails != null) {
            // 轮询成功，更新设备信息
            details.update(newDetails);
            return true;
        }

        // 轮询失败，向服务端查询设备状态
        LimeLog.debug("[INFO] 获取设备状态");
        if (!isConnectIsNomarl()) {
            LimeLog.debug("[INFO] 无网络");
            details.state = ComputerDetails.State.NONETWORK;
            return false;
        }
        // A PC without order info is queried with a null device id.
        Integer status = deviceService.getDeviceStatus(details.orderInfo != null ? details.orderInfo.getDeviceId() : null);
        if (status.equals(ComputerDetails.State.ONLINE.getValue())) {
            details.state = ComputerDetails.State.ONLINE;
        } else if (status.equals(ComputerDetails.State.OFFLINE.getValue())) {
            details.state = ComputerDetails.State.OFFLINE;
        } else if (status.equals(ComputerDetails.State.SUNSHINE_OFFLINE.getValue())) {
            details.state = ComputerDetails.State.SUNSHINE_OFFLINE;
        } else if (status.equals(ComputerDetails.State.NONETWORK.getValue())) {
            details.state = ComputerDetails.State.NONETWORK;
        } else {
            details.state = ComputerDetails.State.UNKNOWN;
        }
        return false;
    }

    /**
     * bindService completes asynchronously, so discoveryBinder stays null until
     * onServiceConnected. The count is set to 1 as the service's own reference and a second
     * reference covers loading. Saved PCs become tuples without threads, because pollingActive is
     * still false. The order-list request adds more tuples later, from its callback.
     */
    @Override
    public void onCreate() {
        LimeLog.debug("[INFO] ComputerManager -> onCreate");
        // Bind to the discovery service
        bindService(new Intent(this, DiscoveryService.class),
                discoveryServiceConnection, Service.BIND_AUTO_CREATE);

        idManager = new IdentityManager(this);
        dbManager = new ComputerDatabaseManager(this);
        dbRefCount.set(1);
        if (getLocalDatabaseReference()) {
            // 加载已有电脑并加入轮询列表
            for (ComputerDetails computer : dbManager.getAllComputers()) {
                LimeLog.debug("[INFO] 加载数据库中的已有数据" + computer);
                addTuple(computer);
            }
            getDeviceOrderInfoList();

            releaseLocalDatabaseReference();

            // 默认网络可用或丢失时更新电脑状态
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        LimeLog.debug("[INFO] Resetting PC state for new available network");
                        synchronized (pollingTuples) {
                            for (PollingTuple tuple : pollingTuples) {
                                tuple.computer.state = ComputerDetails.State.UNKNOWN;
                                if (listener != null) {
                                    // Notify the listener of the change
                                    listener.notifyComputerUpdated(tuple.computer);
                                }
                            }
                        }
                    }

                    @Override
                    public void onLost(Network network) {
                        LimeLog.debug("[INFO] Offlining PCs due to network loss");
                        synchronized (pollingTuples) {
                            for (PollingTuple tuple : pollingTuples) {
                                tuple.computer.state = ComputerDetails.State.OFFLINE;
                                if (listener != null) {
                                    listener.notifyComputerUpdated(tuple.computer);
                                }
                            }
                        }
                    }
                };
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                cm.registerDefaultNetworkCallback(networkCallback);
            }
        }
    }

    /**
     * Does nothing unless a user is logged in. Each order becomes a ComputerDetails whose manual
     * address comes from the order's IP and port. It goes through addTuple, so an existing name is
     * merged rather than duplicated.
     */
    public void getDeviceOrderInfoList() {
        LimeLog.debug("[INFO] getDeviceOrderInfoList (no listener)");
        if (!UserManager.isLoggedIn()) {
            LimeLog.debug("[WARNING] getDeviceOrderInfoList 跳过：用户未登录");
            return;
        }
        deviceService.getDeviceOrderInfoList(UserManager.getUserInfo().getUserId(), new DeviceService.GetDeviceOrderDetailCallback() {
            @Override
            public void onSuccess(List<DeviceOrderDetail> computerList) {
                LimeLog.debug("[INFO] getDeviceOrderInfoList 返回设备数: " + (computerList == null ? 0 : computerList.size()));
                if (computerList != null) {
                    for (DeviceOrderDetail deviceOrderDetail : computerList) {
                        ComputerDetails computerDetails = new ComputerDetails();
                        computerDetails.name = deviceOrderDetail.getName();
                        computerDetails.manualAddress = new ComputerDetails.AddressTuple(deviceOrderDetail.getIP(), Integer.valueOf(deviceOrderDetail.getPort()));
                        computerDetails.orderInfo = deviceOrderDetail.getDeviceOrderInfo();
                        computerDetails.lastOnLine = System.currentTimeMillis();
                        try {
                            addTuple(computerDetails);
                        } catch (Exception e) {
                            LimeLog.debug("[WARNING] 设备恢复失败: name=" + computerDetails.name + ", err=" + e.getMessage());
                        }
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                LimeLog.debug("[SEVERE] getDeviceOrderInfoList 失败: " + error);
            }
        });
    }

    /**
     * Same as the version above, but each restored PC is also reported to the listener, read once
     * into a local. pcViewUpdateListener is always called exactly once: when not logged in, after
     * success, and on failure. The object reported is the newly built one; for a name already in
     * the list, addTuple merged it into a different stored object.
     */
    public void getDeviceOrderInfoList(PcViewUpdateListener pcViewUpdateListener) {
        LimeLog.debug("[INFO] getDeviceOrderInfoList (with listener)");
        if (!UserManager.isLoggedIn()) {
            LimeLog.debug("[WARNING] getDeviceOrderInfoList 跳过：用户未登录");
            pcViewUpdateListener.notifyPcViewUpdate();
            return;
        }
        deviceService.getDeviceOrderInfoList(UserManager.getUserInfo().getUserId(), new DeviceService.GetDeviceOrderDetailCallback() {
            @Override
            public void onSuccess(List<DeviceOrderDetail> computerList) {
                LimeLog.debug("[INFO] getDeviceOrderInfoList 返回设备数: " + (computerList == null ? 0 : computerList.size()));
                ComputerManagerListener listener = ComputerManagerService.this.listener;
                if (computerList != null) {
                    for (DeviceOrderDetail deviceOrderDetail : computerList) {
                        LimeLog.debug("[INFO] 恢复 deviceOrderDetail : " + deviceOrderDetail);
                        ComputerDetails computerDetails = new ComputerDetails();
                        computerDetails.name = deviceOrderDetail.getName();
                        computerDetails.manualAddress = new ComputerDetails.AddressTuple(deviceOrderDetail.getIP(), Integer.valueOf(deviceOrderDetail.getPort()));
                        computerDetails.orderInfo = deviceOrderDetail.getDeviceOrderInfo();
                        computerDetails.lastOnLine = System.currentTimeMillis();
                        try {
                            addTuple(computerDetails);
                        } catch (Exception e) {
                            LimeLog.debug("[WARNING] 设备恢复失败: name=" + computerDetails.name + ", err=" + e.getMessage());
                        }
                        // 刷新pc界面
                        if (listener != null) {
                            listener.notifyComputerUpdated(computerDetails);
                        }
                    }
                }
                pcViewUpdateListener.notifyPcViewUpdate();
            }

            @Override
            public void onFailure(String error) {
                LimeLog.debug("[SEVERE] getDeviceOrderInfoList 失败: " + error);
                pcViewUpdateListener.notifyPcViewUpdate();
            }
        });
    }

    /**
     * The network callback is unregistered only on the API levels where onCreate registered it.
     * Releasing the service's own reference closes the database as soon as any polls in flight
     * release theirs.
     */
    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(networkCallback);
        }

        // 取消绑定发现服务
        unbindService(discoveryServiceConnection);

        releaseLocalDatabaseReference();
    }

    /**
     * Every bind returns the same binder instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * State for one address in a parallel poll. complete and returnedDetails are written by the
     * poll thread and read by the waiter, both under this object's monitor. pollingThread stays
     * null for a skipped address, so interrupt then does nothing.
     */
    private static class ParallelPollTuple {
        public ComputerDetails.AddressTuple address;
        public ComputerDetails existingDetails;
        public ComputerDetails returnedDetails;
        public Thread pollingThread;
        public boolean complete;

        public ParallelPollTuple(ComputerDetails.AddressTuple address, ComputerDetails existingDetails) {
            this.address = address;
            this.existingDetails = existingDetails;
        }

        public void interrupt() {
            if (pollingThread != null) {
                pollingThread.interrupt();
            }
        }
    }
}
