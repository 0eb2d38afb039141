package com.limelight.moonlight.constant;

public class DeviceConstant {

    /**
     * Billing type of an order; the value is the backend's code and indexes BillingTypeText.
     */
    public enum BillingTypes {
        Manual(0), TIMING(1), BYDAY(2), BYWEEK(3), BYMONTH(4), BYHOUR(5), COUPON(6), AUTODISCOVERED(7);

        private final int value;

        BillingTypes(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Status of a device order; the value indexes recharge_status.
     */
    public enum OrderStatus {
        ONGOING(0), FINISH(1), CANCEL(2), NO_GOLD(3), EXPIRE(4);

        private final int value;

        OrderStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static final String[] BillingTypeText = {"手动添加", "按量计费", "包天", "包周", "包月", "按小时", "优惠券", "局域网发现"};

    /** Device order status text, by OrderStatus value. */
    public static final String[] recharge_status = {"进行中", "已结束", "已取消", "金币不足", "已过期"};

    /** Recharge record status text. */
    public static final String[] order_status = {"待支付", "已支付", "支付失败"};
}
