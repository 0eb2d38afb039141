package com.limelight;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.limelight.moonlight.base.UserManager;
import com.limelight.computers.ComputerManagerService;
import com.limelight.discovery.DiscoveryService;
import com.limelight.moonlight.model.entity.UserInfo;
import com.limelight.preferences.GlPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import backend.BackendStub;
import host.HostStub;

/** A fresh backend stand-in, with streaming-host stand-ins on this machine; the app points at it. */
public class StandIns {
    public final BackendStub backend;
    public final List<HostStub> hosts = new ArrayList<>();

    public StandIns() throws IOException {
        this(catalogue -> { });
    }

    /** With the catalogue changed first, as a vendor would change what its backend serves. */
    public StandIns(Consumer<JSONObject> change) throws IOException {
        JSONObject catalogue = JSON.parseObject(new String(Files.readAllBytes(Paths.get(CATALOGUE)), StandardCharsets.UTF_8));
        change.accept(catalogue);
        Path file = Files.createTempFile("catalogue", ".json");
        Files.write(file, catalogue.toJSONString().getBytes(StandardCharsets.UTF_8));
        backend = new BackendStub(file.toString()).start(0);
        System.setProperty("backend.url", backend.url());
    }

    private static final String CATALOGUE = "stubs/servers/backend/catalogue.json";

    /** A host that the backend can allocate devices on. */
    public HostStub cloudHost(String name) throws Exception {
        HostStub host = new HostStub(name).start("127.0.0.1", 0);
        hosts.add(host);
        backend.addHost("127.0.0.1", host.port());
        return host;
    }

    public void stop() {
        if (service != null) {
            service.get().onUnbind(null);
            service.destroy();
        }
        for (HostStub h : hosts) {
            h.stop();
        }
        backend.stop();
        UserManager.logout();
    }

    public ServiceController<ComputerManagerService> service;

    /**
     * Creates the app's two services and lets the app bind them, as the system would: Robolectric
     * binds only the services it is given. The GL probe counts as done, as on a second start.
     */
    public ServiceController<ComputerManagerService> provideServices() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DiscoveryService.class),
                new ComponentName(app, DiscoveryService.class),
                Robolectric.buildService(DiscoveryService.class).create().get().onBind(null));
        service = Robolectric.buildService(ComputerManagerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ComputerManagerService.class),
                new ComponentName(app, ComputerManagerService.class), service.get().onBind(null));
        forgetFileProviderRoots();
        GlPreferences gl = GlPreferences.readPreferences(app);
        gl.glRenderer = "test renderer";
        gl.savedFingerprint = Build.FINGERPRINT;
        gl.writePreferences();
        return service;
    }

    /**
     * FileProvider keeps the roots it resolved in a static map; every test has its own data
     * folder, while a device keeps one, so the roots of an earlier test are dropped.
     */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until that text is the latest toast. */
    public static void waitForToast(String text) throws InterruptedException {
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Runs the main looper, its clock in step with real time, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    /** POSTs JSON straight to the backend, as the given user. */
    public JSONObject call(String path, String token, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            c.setRequestProperty("token", token);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Registers and logs in a user with the coins of that coupon, and keeps the login in the app. */
    public UserInfo logIn(String username, String coupon) throws IOException {
        String creds = "{\"username\":\"" + username + "\",\"password\":\"secret123\"}";
        call("/user/register", null, creds);
        UserInfo user = call("/user/login", null, creds).getObject("data", UserInfo.class);
        if (coupon != null) {
            call("/coupon/exchangeCoupon", user.getToken(), "{\"discountCode\":\"" + coupon + "\"}");
        }
        UserManager.saveUserInfo(user);
        return user;
    }

    /** Rents a device of the first group (bitrate 20, operator 0) at that price for that user. */
    public long rent(UserInfo user, int billingType, int devicePriceId) throws IOException {
        return call("/device/allocateDeviceWithOperator", user.getToken(), "{\"deviceGroupId\":\"1\",\"billingType\":\""
                + billingType + "\",\"operatorCode\":\"0\",\"devicePriceId\":\"" + devicePriceId + "\"}")
                .getJSONObject("data").getLongValue("orderId");
    }

    /** Rents a pay-per-use device. */
    public long rent(UserInfo user) throws IOException {
        return rent(user, 1, 101);
    }
}
