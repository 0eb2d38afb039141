/*
 * STAND-IN for Alipay's payment SDK, which no registry here serves. Billing is not rebuilt: this
 * plain replacement takes the signed order and always answers that it was not paid (the user
 * left the payment), as the real SDK does when no payment completes.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** The result code that Alipay gives when the user leaves the payment unpaid. */
    public static final String RESULT_UNPAID = "6001";

    public PayTask(Activity activity) {
    }

    /** Blocks like the real call, and returns its result map: never paid. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", RESULT_UNPAID);
        result.put("memo", "用户中途取消");
        result.put("result", "");
        return result;
    }
}
