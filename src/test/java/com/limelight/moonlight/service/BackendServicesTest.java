/*
 * Runs the app's account, coupon and other backend services over HTTP, first against a BackendStub
 * server and then against a bare local server. The stub is started once for the class, and its URL
 * goes into the "backend.url" system property before any test creates a service. Each service
 * reports through a callback, so the tests turn every callback into a CompletableFuture and block
 * on it with a time limit. The first test is one ordered story: register, a failed login, a good
 * login, two redemptions and a balance read. Each later step depends on the state the earlier ones
 * left on the backend.
 */
package com.limelight.moonlight.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.limelight.moonlight.base.UserManager;
import com.limelight.moonlight.model.entity.User;
import com.limelight.moonlight.model.entity.UserInfo;
import com.limelight.moonlight.model.request.LoginRequest;
import com.limelight.moonlight.model.request.GetAvailableDeviceRequest;
import com.limelight.moonlight.model.request.RegisterRequest;
import com.limelight.moonlight.service.Device.DeviceService;
import com.limelight.moonlight.service.Device.DeviceServiceInterface;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import backend.BackendStub;

/** The app's own account and coin services against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendServicesTest {
    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The BackendStub answers from the catalogue file; the same instance serves both tests and
        // is only stopped after the class.
        backend = new BackendStub("stubs/servers/backend/catalogue.json").start(0);
        // Set before any service is built in a test; the empty-reply test swaps this property and
        // puts it back in its finally block.
        System.setProperty("backend.url", backend.url());
    }

    @AfterClass
    public static void stopBackend() {
        // Runs after every test, including after the empty-reply test has already restored the
        // property to this URL.
        backend.stop();
    }

    /**
     * The 10-second bound makes a callback that never fires fail the test with TimeoutException
     * instead of hanging it; a future failed with AssertionError surfaces here wrapped in
     * ExecutionException.
     */
    private static <T> T await(CompletableFuture<T> f) throws Exception {
        return f.get(10, TimeUnit.SECONDS);
    }

    /**
     * Serves both register and getUserBalanceById, which share RegisterCallback; onFailure fails
     * the future, so await throws and the test stops with the backend's message.
     */
    private static UserService.RegisterCallback into(CompletableFuture<User> f) {
        return new UserService.RegisterCallback() {
            @Override
            public void onSuccess(User user) {
                f.complete(user);
            }

            @Override
            public void onFailure(String message) {
                f.completeExceptionally(new AssertionError(message));
            }
        };
    }

    @Test
    public void registerLogInRedeemAndReadTheBalance() throws Exception {
        UserService users = new UserService();
        RegisterRequest reg = new RegisterRequest();
        reg.setUsername("alice");
        reg.setPassword("secret123");
        reg.setEmail("");
        reg.setPhone("");
        CompletableFuture<User> registered = new CompletableFuture<>();
        users.register(reg, into(registered));
        assertEquals("alice", await(registered).getUsername());

        CompletableFuture<String> wrong = new CompletableFuture<>();
        // Only the failure future is awaited here; if this wrong-password login succeeded, the
        // future would stay incomplete and await would time out after 10 seconds.
        users.login(login("alice", "wrong1234"), loginInto(new CompletableFuture<>(), wrong));
        // Compares the backend's exact message text for the wrong password.
        assertEquals("密码错误", await(wrong));

        CompletableFuture<UserInfo> loggedIn = new CompletableFuture<>();
        users.login(login("alice", "secret123"), loginInto(loggedIn, new CompletableFuture<>()));
        UserInfo user = await(loggedIn);
        assertNotNull(user.getToken());
        // Saved through UserManager before the coupon and balance requests, which are given only
        // the user id, not the token.
        UserManager.saveUserInfo(user);

        CompletableFuture<String> redeemed = new CompletableFuture<>();
        new CouponService().exchangeCoupon(user.getUserId(), "WELCOME100", couponInto(redeemed));
        // The first redemption only has to succeed; its result text is not checked.
        await(redeemed);
        CompletableFuture<String> again = new CompletableFuture<>();
        // The same code again: couponInto fails the future on onFailure, so the equality below is
        // reached only when this second attempt comes back through onSuccess carrying that text.
        new CouponService().exchangeCoupon(user.getUserId(), "WELCOME100", couponInto(again));
        assertEquals("兑换码已被使用", await(again));

        CompletableFuture<User> balance = new CompletableFuture<>();
        users.getUserBalanceById(user.getUserId(), into(balance));
        // After one accepted and one refused redemption of WELCOME100, the balance must be exactly
        // 100, so the second attempt added nothing.
        assertEquals(100, await(balance).getBalance().intValue());
    }

    /** A reply with an empty body still ends in each caller's onFailure. */
    @Test
    public void emptyRepliesReachTheCallersAsFailures() throws Exception {
        // Port 0 lets the system pick a free port on loopback; a backlog of 0 uses the system
        // default.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            // A length of -1 sends the 200 status with no body at all, so every service below
            // receives an empty reply.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        // Every service built after this line talks to the empty server instead of the stub.
        System.setProperty("backend.url", "http://127.0.0.1:" + empty.getAddress().getPort());
        try {
            // Filled by failureInto, one future per service call below, so the loop can wait on
            // all of them.
            List<CompletableFuture<String>> failures = new ArrayList<>();
            GetAvailableDeviceRequest request = new GetAvailableDeviceRequest();
            request.setUserId(1L);
            request.setDeviceGroupId(1L);
            request.setBillingType(1);
            request.setOperatorCode(0);
            request.setDevicePriceId(101L);
            new DeviceService().allocateDevice(request, failureInto(DeviceServiceInterface.AllocateDeviceCallback.class, failures));
            new DeviceService().sendPin(1L, "1234", failureInto(DeviceServiceInterface.SendPinCallback.class, failures));
            KeyboardService keyboards = new KeyboardService();
            keyboards.getKeyboardList("", 0, failureInto(KeyboardService.KeyboardItemCallback.class, failures));
            keyboards.getKeyboardById(1L, failureInto(KeyboardService.KeyboardStringCallback.class, failures));
            keyboards.uploadKeyboard("{}", "mine", 1L, failureInto(KeyboardService.KeyboardUploadCallback.class, failures));
            new GoldCoinPriceService().getGoldCoinPriceList(failureInto(GoldCoinPriceService.GoldCoinPriceCallback.class, failures));
            new PaySerivice().wxPay(1L, 1L, 1, failureInto(PaySerivice.WxPayCallBack.class, failures));
            // Each call must reach onFailure with a non-null message; an onSuccess fails its
            // future, and a callback that never fires times out after 10 seconds.
            for (CompletableFuture<String> failure : failures) {
                assertNotNull(await(failure));
            }
        } finally {
            // Restored and the server stopped with no delay even when an assertion fails, so the
            // stub URL is back in place for any later test.
            System.setProperty("backend.url", backend.url());
            empty.stop(0);
        }
    }

    /** A callback of that type whose onFailure message completes a future added to the list. */
    private static <T> T failureInto(Class<T> type, List<CompletableFuture<String>> failures) {
        // Created and registered before the proxy, so the future is in the list even if the
        // service never calls back.
        CompletableFuture<String> f = new CompletableFuture<>();
        failures.add(f);
        // A dynamic proxy lets one helper stand for any callback interface; methods are told apart
        // only by name. Any other method, including equals and hashCode, returns null, which
        // throws NullPointerException for primitive return types, so the proxies must only receive
        // onSuccess and onFailure calls.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("onFailure")) {
                // Assumes the first parameter of every onFailure is the String message.
                f.complete((String) args[0]);
            } else if (method.getName().equals("onSuccess")) {
                f.completeExceptionally(new AssertionError(type.getSimpleName() + " succeeded"));
            }
            return null;
        }));
    }

    private static LoginRequest login(String username, String password) {
        LoginRequest req = new LoginRequest();
        req.setUsername(username);
        req.setPassword(password);
        // Every login in this test uses type 1.
        req.setType(1);
        return req;
    }

    /**
     * Each login call gets two futures, but the test awaits only the one for the outcome it
     * expects; the other stays pending.
     */
    private static UserService.LoginCallback loginInto(CompletableFuture<UserInfo> ok, CompletableFuture<String> failed) {
        return new UserService.LoginCallback() {
            @Override
            public void onSuccess(UserInfo loginData) {
                ok.complete(loginData);
            }

            @Override
            public void onFailure(String message) {
                failed.complete(message);
            }
        };
    }

    /**
     * onFailure fails the future, so a refused redemption surfaces as an exception carrying the
     * backend's message.
     */
    private static CouponService.ExchangeCouponCallback couponInto(CompletableFuture<String> f) {
        return new CouponService.ExchangeCouponCallback() {
            @Override
            public void onSuccess(String result) {
                f.complete(result);
            }

            @Override
            public void onFailure(String errorMsg) {
                f.completeExceptionally(new AssertionError(errorMsg));
            }
        };
    }
}
