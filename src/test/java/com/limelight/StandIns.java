package com.limelight;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.limelight.moonlight.base.UserManager;
import com.limelight.moonlight.model.entity.UserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import backend.BackendStub;
import host.HostStub;

/** A fresh backend stand-in, with streaming-host stand-ins on this machine; the app points at it. */
public class StandIns {
    public final BackendStub backend;
    public final List<HostStub> hosts = new ArrayList<>();

    public StandIns() throws IOException {
        backend = new BackendStub("stubs/servers/backend/catalogue.json").start(0);
        System.setProperty("backend.url", backend.url());
    }

    /** A host that the backend can allocate devices on. */
    public HostStub cloudHost(String name) throws Exception {
        HostStub host = new HostStub(name).start("127.0.0.1", 0);
        hosts.add(host);
        backend.addHost("127.0.0.1", host.port());
        return host;
    }

    public void stop() {
        for (HostStub h : hosts) {
            h.stop();
        }
        backend.stop();
        UserManager.logout();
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

    /** Rents a pay-per-use device of the first group for that user; returns the order id. */
    public long rent(UserInfo user) throws IOException {
        return call("/device/allocateDeviceWithOperator", user.getToken(),
                "{\"deviceGroupId\":\"1\",\"billingType\":\"1\",\"operatorCode\":\"0\",\"devicePriceId\":\"101\"}")
                .getJSONObject("data").getLongValue("orderId");
    }
}
