/*
 * Calls backend endpoints for devices and device orders: restarting Sunshine, querying status,
 * listing, allocating, closing, recharging and refreshing orders, and submitting a PIN. Most
 * methods follow one pattern: build a request with OkHttpUtils, send it asynchronously, parse the
 * JSON reply with fastjson, then call the caller's callback. In that pattern, code 200 gives
 * onSuccess with the reply's data, while any other code, an unparsable body or a transport error
 * gives onFailure with a message. getDeviceStatus and upDateDeviceOrderInfo instead call sync()
 * and return a value, turning every failure into an UNKNOWN state or null rather than throwing.
 */
package com.limelight.moonlight.service.Device;

import com.alibaba.fastjson.JSON;
import com.limelight.LimeLog;
import com.limelight.moonlight.constant.DeviceConstant;
import com.limelight.moonlight.model.entity.DeviceOrderInfo;
import com.limelight.moonlight.model.request.GetAvailableDeviceRequest;
import com.limelight.moonlight.model.response.AllocateDeviceResponse;
import com.limelight.moonlight.model.response.BooleanBaseResponse;
import com.limelight.moonlight.model.response.CloseOrderResponse;
import com.limelight.moonlight.model.response.CreateOrderResponse;
import com.limelight.moonlight.model.response.DeviceOrderDetailResponse;
import com.limelight.moonlight.model.response.IntegerBaseResponse;
import com.limelight.moonlight.utils.OkHttpUtils;
import com.limelight.nvstream.http.ComputerDetails;

import java.util.List;
import java.util.UUID;

import okhttp3.Call;

/**
 * Has no fields, so calls share no state and each one builds its own request.
 */
public class DeviceService {


    /**
     * 重启Sunshine服务
     * @param orderId      订单id
     * @param callback      回调
     */
    public void reStartSunshine(Long orderId, DeviceServiceInterface.ReStartSunshineCallback callback){
        OkHttpUtils builder = OkHttpUtils.builder();
        // orderId is converted with toString before anything is sent, so a null orderId throws
        // NullPointerException to the caller and the callback is never called.
        builder.url("/device/reStartSunshine")
                .addParam("orderId", orderId.toString())
                .post(false).async(new OkHttpUtils.ICallBack() {
                    @Override
                    public void onSuccessful(Call call, String json) {
                        BooleanBaseResponse res = JSON.parseObject(json, BooleanBaseResponse.class);
                        // Any code other than 200 is a failure, and a missing message falls back
                        // to the fixed server-error text.
                        if (res == null || res.getCode() != 200) {
                            String message = (res != null && res.getMessage() != null)
                                    ? res.getMessage()
                                    : "服务器响应异常";
                            callback.onFailure(message);
                            return;
                        }
                        // The Boolean data is passed on unchanged and may be null when a 200 reply
                        // has no data.
                        callback.onSuccess(res.getData());
                    }

                    @Override
                    public void onFailure(Call call, String error) {
                        callback.onFailure(error == null ? "网络异常" : error);
                    }
                });

    }


    /**
     * 强制重启Sunshine服务
     * @param orderId      订单id
     * @param callback      回调
     */
    public void forceReStartSunshine(Long orderId, DeviceServiceInterface.ReStartSunshineCallback callback){
        OkHttpUtils builder = OkHttpUtils.builder();
        // Same flow and callback type as reStartSunshine; only the endpoint path differs.
        builder.url("/device/forceReStartSunshine")
                .addParam("orderId", orderId.toString())
                .post(false).async(new OkHttpUtils.ICallBack() {
                    @Override
                    public void onSuccessful(Call call, String json) {
                        BooleanBaseResponse res = JSON.parseObject(json, BooleanBaseResponse.class);
                        if (res == null || res.getCode() != 200) {
                            String message = (res != null && res.getMessage() != null)
                                    ? res.getMessage()
                                    : "服务器响应异常";
                            callback.onFailure(message);
                            return;
                        }
                        callback.onSuccess(res.getData());
                    }

                    @Override
                    public void onFailure(Call call, String error) {
                        callback.onFailure(error == null ? "网络异常" : error);
                    }
                });

    }


    /**
     * 同步查询设备状态
     *
     * @param deviceId     设备id
     * @return  设备状态，失败时返回 UNKNOWN
     */
    public Integer getDeviceStatus(Long deviceId) {
        try {
            // The whole call sits in the try, so a null deviceId, a network error or bad JSON all
            // end in the catch and return UNKNOWN.
            OkHttpUtils builder = OkHttpUtils.builder();
            String json = builder
                    .url("/device/getDeviceStatus")
                    .addParam("deviceId", deviceId.toString())
                    .post(false).sync();

            IntegerBaseResponse res = JSON.parseObject(json, IntegerBaseResponse.class);
            // A non-200 code returns the same UNKNOWN value as an exception, so callers cannot
            // tell a rejected query from a failed one.
            if (res == null || res.getCode() != 200){
                return ComputerDetails.State.UNKNOWN.getValue();
            }
            LimeLog.debug("[INFO] getDeviceStatus: " + res.getData());
            // A 200 reply without data returns null here, not UNKNOWN.
            return res.getData();
        }   catch (Exception e) {
            return ComputerDetails.State.UNKNOWN.getValue();
        }

    }

    /**
     * Receives the parsed order list on success, or a message on failure.
     */
    public interface GetDeviceOrderDetailCallback {
        void onSuccess(List<com.limelight.moonlight.model.entity.DeviceOrderDetail> deviceOrderDetail);
        void onFailure(String error);
    }

    /**
     * 获取用户的全部设备订单信息
     *
     * @param userId   用户ID
     * @param callback 回调
     */
    public void getDeviceOrderInfoList(Long userId, GetDeviceOrderDetailCallback callback) {
        OkHttpUtils builder = OkHttpUtils.builder();
        // Uses an endpoint under /user and sends only the userId; a null userId throws before the
        // request.
        builder.url("/user/getAllDeviceOrderInfoByUserId")
                .addParam("userId", userId.toString())
                .post(false)
                .async(new OkHttpUtils.ICallBack() {
                    @Override
                    public void onSuccessful(Call call, String json) {
                        DeviceOrderDetailResponse res = JSON.parseObject(json, DeviceOrderDetailResponse.class);
                        if (res == null || res.getCode() != 200) {
                            // Unlike the other methods, a parsed non-200 reply with no message
                            // passes null to onFailure; only an unparsed body gets the fixed text.
                            callback.onFailure(res != null ? res.getMessage() : "服务器响应异常");
                            return;
                        }
                        callback.onSuccess(res.getData());
                    }

                    @Override
                    public void onFailure(Call call, String error) {
                        callback.onFailure(error == null ? "网络异常" : error);
                    }
                });
    }


    /**
     * 分配设备
     *
     * @param request  分配请求参数
     * @param callback 回调
     */
    public void allocateDevice(GetAvailableDeviceRequest request,
                               DeviceServiceInterface.AllocateDeviceCallback callback) {
        // 每次请求生成唯一的 requestId
        String requestId = UUID.randomUUID().toString();
        // Every request field below is converted with toString, so a null userId, deviceGroupId,
        // billingType, operatorCode or devicePriceId throws NullPointerException before the
        // request is sent.
        OkHttpUtils builder = OkHttpUtils.builder();
        builder.url("/device/allocateDeviceWithOperator")
                .addParam("userId", request.getUserId().toString())
                .addParam("deviceGroupId", request.getDeviceGroupId().toString())
                .addParam("billingType", request.getBillingType().toString())
                .addParam("requestId", requestId)
                .addParam("operatorCode", request.getOperatorCode().toString())
                .addParam("devicePriceId", request.getDevicePriceId().toString())
                .post(true)
                .async(new OkHttpUtils.ICallBack() {
                    @Override
                    public void onSuccessful(Call call, String json) {
                        // The try also covers the caller's own onSuccess and onFailure calls, so
                        // an exception thrown in them leads to a further onFailure with the
                        // generic text.
                        try {
                            AllocateDeviceResponse res = JSON.parseObject(json, AllocateDeviceResponse.class);
                            if (res == null) {
                                callback.onFailure("服务器响应异常");
                                return;
                            }
                            // On code 200 a missing data object or a null success flag both become
                            // false; for example, data {success: null, orderId: 5} gives
                            // onSuccess(false, 5), and no data gives onSuccess(false, null).
                            if (res.getCode() == 200) {
                                AllocateDeviceResponse.AllocateDeviceResult data = res.getData();
                                Boolean success = data != null ? data.getSuccess() : Boolean.FALSE;
                                Long orderId = data != null ? data.getOrderId() : null;
                                callback.onSuccess(Boolean.TRUE.equals(success), orderId);
                                return;
                            }
                            // Passes the server message as it is, which may be null.
                            callback.onFailure(res.getMessage());
                        } catch (Exception e) {
                            callback.onFailure("系统出现异常，请稍后重试！！！");
                        }
                    }

                    @Override
                    public void onFailure(Call call, String error) {
                        callback.onFailure(error == null ? "网络异常" : error);
                    }
                });
    }


    /**
     * 关闭订单
     *
     * @param orderId  订单id
     * @param callback 回调
     */
    public void closeOrder(Long orderId, DeviceServiceInterface.CloseOrderCallback callback) {
        // A null orderId is reported through the callback on the calling thread, and no request is
        // made.
        if (orderId == null) {
            callback.onFailure("订单信息异常");
            return;
        }
        OkHttpUtils builder = OkHttpUtils.builder();
        builder.url("/device/closeOrder")
                .addParam("orderId", orderId.toString())
                .post(false)
                .async(new OkHttpUtils.ICallBack() {
                    @Override
                    public void onSuccessful(Call call, String json) {
                        CloseOrderResponse res = JSON.parseObject(json, CloseOrderResponse.class);
                        if (res == null || res.getCode() != 200) {
                            String message = (res != null && res.getMessage() != null)
                                    ? res.getMessage()
                                    : "服务器响应异常";
                            callback.onFailure(message);
                            return;
                        }
                        callback.onSuccess(res.getData());
                    }

                    @Override
                    public void onFailure(Call call, String error) {
                        callback.onFailure(error == null ? "网络异常" : error);
                    }
                });
    }


    /**
     * Receives the server's Boolean result on success, or a message on failure.
     */
    public interface ReChargeOrderCallback {
        void onSuccess(Boolean data);
        void onFailure(String data);
    }

    /**
     * 订单充值
     *
     * @param num 充值数量
     * @param callback 回调
     */
    public void reChargeOrder(Integer num, Integer billingType, Long orderId,
                              Long devicePriceId , ReChargeOrderCallback callback) {
        // num, billingType and orderId are required: each is converted with toString, so a null
        // one throws before the request is sent.
        OkHttpUtils builder = OkHttpUtils.builder()
                .url("/device/reChargeOrder")
                .addParam("num", num.toString())
                .addParam("billingType", billingType.toString())
                .addParam("orderId", orderId.toString());
        // devicePriceId is the only optional parameter; when it is null the parameter is left out
        // of the request entirely rather than sent empty.
        if (devicePriceId != null) {
            builder.addParam("devicePriceId", devicePriceId.toString());
        }
        builder.post(false)
                .async(new OkHttpUtils.ICallBack() {
                    @Override
                    public void onSuccessful(Call call, String json) {
                        BooleanBaseResponse res = JSON.parseObject(json, BooleanBaseResponse.class);
                        if (res == null || res.getCode() != 200) {
                            String message = (res != null && res.getMessage() != null)
                                    ? res.getMessage()
                                    : "服务器响应异常";
                            callback.onFailure(message);
                            return;
                        }
                        callback.onSuccess(res.getData());
                    }

                    @Override
                    public void onFailure(Call call, String error) {
                        callback.onFailure(error == null ? "网络异常" : error);
                    }
                });
    }



    /**
     * 更新订单
     *
     * @param deviceOrderInfo 当前订单信息
     * @return 新的订单信息
     */
    public DeviceOrderInfo upDateDeviceOrderInfo(DeviceOrderInfo deviceOrderInfo) {
        // Returns null without making a request when there is no order or no order id.
        if (deviceOrderInfo == null || deviceOrderInfo.getOrderId() == null) {
            return null;
        }
        
        // These fields are read before the request so that the FINISH branch can rebuild the order
        // from them.
        Long orderId = deviceOrderInfo.getOrderId();
        Long deviceId = deviceOrderInfo.getDeviceId();
        Long userId = deviceOrderInfo.getUserId();
        Long devicePriceId = deviceOrderInfo.getDevicePriceId();
        Integer billingType = deviceOrderInfo.getBillingType();

        try {
            // Only orderId is sent; the other fields are used just for the local fallback.
            String json = OkHttpUtils.builder()
                    .url("/device/upDateDeviceOrderInfo")
                    .addParam("orderId", orderId.toString())
                    .post(false)
                    .sync();
            
            CreateOrderResponse res = JSON.parseObject(json, CreateOrderResponse.class);
            if (res == null) {
                return null;
            }
            // Returns the server's order object, which is null if the 200 reply has no data.
            if (res.getCode() == 200) {
                return res.getData();
            }
            
            // 订单已结束：本地构造 FINISH 状态的订单信息
            if (res.getCode() == -100002) {
                LimeLog.debug("[WARNING] [upDateDeviceOrderInfo] 后端拒绝：订单已结束 orderId=" + orderId + " 本地将 status 置为 FINISH");
                // The result is a new object: only orderId, deviceId, userId, devicePriceId and
                // billingType are copied, with status set to FINISH; for example, an input with
                // orderId 7 and billingType 1 gives orderId 7, billingType 1, status FINISH, and
                // every other field unset.
                DeviceOrderInfo toFinish = new DeviceOrderInfo();
                toFinish.setOrderId(orderId);
                toFinish.setDeviceId(deviceId);
                toFinish.setUserId(userId);
                toFinish.setDevicePriceId(devicePriceId);
                toFinish.setStatus(DeviceConstant.OrderStatus.FINISH.getValue());
                toFinish.setBillingType(billingType);
                return toFinish;
            }
            
            // Any other code returns null, the same as an unparsable body or an exception, so null
            // only means no updated order was obtained.
            return null;
        } catch (Exception e) {
            return null;
        }
    }




    /**
     * 提交PIN到后端
     * @param orderId  订单号
     * @param pinStr   pin字符串
     * @param sendPinCallback  回调
     */
    public void sendPin(Long orderId, String pinStr, final DeviceServiceInterface.SendPinCallback sendPinCallback){
        OkHttpUtils builder = OkHttpUtils.builder();
        // orderId is converted with toString, so a null orderId throws before the request; pinStr
        // is added as given.
        builder.url("/device/sendPin")
                .addParam("orderId", orderId.toString())
                .addParam("pinStr", pinStr)
                .post(true)
                .async(new OkHttpUtils.ICallBack() {
                    @Override
                    public void onSuccessful(Call call, String json) {
                        // As in allocateDevice, the try also catches exceptions thrown from the
                        // callback's own methods and answers them with the generic failure text.
                        try {
                            BooleanBaseResponse res = JSON.parseObject(json, BooleanBaseResponse.class);
                            if (res == null){
                                sendPinCallback.onFailure("服务器响应异常");
                                return;
                            }
                            // Only code 200 reaches onSuccess, with the Boolean data unchanged and
                            // possibly null.
                            if (res.getCode() == 200){
                                sendPinCallback.onSuccess(res.getData());
                                return;
                            }
                            // Any other code passes the server message through, which may be null.
                            sendPinCallback.onFailure(res.getMessage());

                        } catch (Exception e) {
                            sendPinCallback.onFailure("系统出现异常，请稍后重试！！！");
                        }
                    }

                    @Override
                    public void onFailure(Call call, String error) {
                        sendPinCallback.onFailure(error == null ? "网络异常" : error);
                    }
                });

    }

}
