/*
 * Client calls for the user account endpoints: registration, login, user info lookup, real-name
 * status and verification, password change, profile update and account cancellation. Each method
 * builds one request with OkHttpUtils, parses the body with fastjson into a response class, and
 * translates the server code into a callback. Code 200 maps to onSuccess with the response data in
 * every method; other codes map to onFailure. login turns known codes into fixed messages and
 * writes the details to LimeLog. The class holds no fields, so no method depends on another having
 * run first on the client side.
 */
package com.limelight.moonlight.service;

import com.alibaba.fastjson.JSON;
import com.limelight.LimeLog;
import com.limelight.moonlight.model.entity.User;
import com.limelight.moonlight.model.entity.UserInfo;
import com.limelight.moonlight.model.request.LoginRequest;
import com.limelight.moonlight.model.request.RegisterRequest;
import com.limelight.moonlight.model.response.LoginResponse;
import com.limelight.moonlight.model.response.RegisterResponse;
import com.limelight.moonlight.model.response.StringBaseResponse;
import com.limelight.moonlight.utils.CommonUtils;
import com.limelight.moonlight.utils.ErrorCodeMapper;
import com.limelight.moonlight.utils.OkHttpUtils;

import okhttp3.Call;

public class UserService {
    /**
     * Every field of registerRequest is sent as given. The role is always the string "0", produced
     * by String.valueOf(0).
     */
    public void register(RegisterRequest registerRequest, RegisterCallback callback) {
        OkHttpUtils.builder()
                .url("/user/register")
                .addParam("username", registerRequest.getUsername())
                .addParam("password", registerRequest.getPassword())
                .addParam("email", registerRequest.getEmail())
                .addParam("phone", registerRequest.getPhone())
                .addParam("role", String.valueOf(0))
                .post(true)
                .async(new OkHttpUtils.ICallBack() {

                    @Override
                    public void onSuccessful(Call call, String data) {
                        RegisterResponse registerResponse = JSON.parseObject(data, RegisterResponse.class);
                        if (registerResponse != null) {
                            if (registerResponse.getCode() == 200) {
                                callback.onSuccess(registerResponse.getData());
                            } else if (registerResponse.getCode() == -3001) {
                                callback.onFailure("注册失败：" + registerResponse.getMessage());
                            } else {
                                callback.onFailure(registerResponse.getMessage());
                            }
                        }else {
                            callback.onFailure("注册失败：服务器响应异常");
                        }
                    }

                    @Override
                    public void onFailure(Call call, String errMsg) {
                        callback.onFailure(errMsg == null ? "网络异常" : errMsg);
                    }
                });
    }

    /**
     * loginRequest.getType() must be non-null, since toString is called on it while the request is
     * built.
     */
    public void login(LoginRequest loginRequest,LoginCallback loginCallback) {
        OkHttpUtils.builder()
                .url("/user/login")
                .addParam("type", loginRequest.getType().toString())
                .addParam("username", loginRequest.getUsername())
                .addParam("password", loginRequest.getPassword())
                .post(true)
                .async(new OkHttpUtils.ICallBack() {

                    @Override
                    public void onSuccessful(Call call, String data) {
                        LoginResponse loginResponse;
                        // Throwable is caught rather than only parse exceptions, so any error from
                        // fastjson becomes a failure formatted by
                        // ErrorCodeMapper.formatUserMessage. Nothing escapes the response handler.
                        try {
                            loginResponse = JSON.parseObject(data, LoginResponse.class);
                        } catch (Throwable e) {
                            LimeLog.debug("[WARNING] /user/login 响应解析异常: " + e.getMessage());
                            loginCallback.onFailure(ErrorCodeMapper.formatUserMessage("登录失败", e));
                            return;
                        }
                        if (loginResponse == null) {
                            LimeLog.debug("[WARNING] /user/login 响应为空");
                            loginCallback.onFailure("登录失败 [E3001]");
                            return;
                        }
                        // Codes -3002 and -4003 get fixed user-facing texts. Every other non-200
                        // code gets a generic login failure. The server message goes only to the
                        // log, never to the caller.
                        if (loginResponse.getCode() == 200) {
                            loginCallback.onSuccess(loginResponse.getData());
                        } else if (loginResponse.getCode() == -3002) {
                            LimeLog.debug("[ERROR] /user/login 用户不存在 code=-3002 msg=" + loginResponse.getMessage());
                            loginCallback.onFailure("用户不存在");
                        } else if (loginResponse.getCode() == -4003) {
                            LimeLog.debug("[ERROR] /user/login 密码错误 code=-4003 msg=" + loginResponse.getMessage());
                            loginCallback.onFailure("密码错误");
                        } else{
                            LimeLog.debug("[WARNING] /user/login 未知错误 code=" + loginResponse.getCode() + " msg=" + loginResponse.getMessage());
                            loginCallback.onFailure("登录失败 [E3099]");
                        }
                    }

                    @Override
                    public void onFailure(Call call, String errMsg) {
                        LimeLog.debug("[WARNING] /user/login 网络层失败: " + errMsg);
                        // Each login failure kind carries its own tag: E3001 for a null parse
                        // result, E3099 for an unknown code, and E1099 for a transport failure
                        // without a message.
                        loginCallback.onFailure(errMsg == null ? "登录失败 [E1099]" : errMsg);
                    }
                });
    }

    /**
     * This method reuses RegisterResponse and RegisterCallback, so a successful lookup delivers a
     * User object. A null parse result reports the same registration-worded failure text that
     * register uses.
     */
    public void getUserBalanceById(Long userId, RegisterCallback callback) {
        OkHttpUtils.builder()
                .url("/user/getUserInfoById")
                .addParam("userId", userId.toString())
                .post(false)
                .async(new OkHttpUtils.ICallBack() {

                    @Override
                    public void onSuccessful(Call call, String data) {
                        RegisterResponse registerResponse = JSON.parseObject(data, RegisterResponse.class);
                        if (registerResponse != null){
                            if (registerResponse.getCode() == 200){
                                callback.onSuccess(registerResponse.getData());
                            }else {
                                callback.onFailure(registerResponse.getMessage());
                            }
                        }else {
                            callback.onFailure("注册失败：服务器响应异常");
                        }
                    }

                    @Override
                    public void onFailure(Call call, String errMsg) {
                        callback.onFailure(errMsg == null ? "网络异常" : errMsg);
                    }
                });
    }


    /**
     * The status arrives as a string and is converted with Boolean.valueOf. That yields true only
     * for "true" in any letter case; "yes", "1" or null all give false.
     */
    public void isRealNameAuth(Long userId,Id2VerifyCallback id2VerifyCallback) {
        OkHttpUtils.builder()
                .url("/user/isRealNameAuth")
                .addParam("userId", userId.toString())
                .get()
                .async(new OkHttpUtils.ICallBack() {

                    @Override
                    public void onSuccessful(Call call, String data) {
                        StringBaseResponse baseResponse = JSON.parseObject(data, StringBaseResponse.class);
                        if (baseResponse != null && baseResponse.getCode() == 200) {
                            id2VerifyCallback.onSuccess(Boolean.valueOf(baseResponse.getData()));
                            return;
                        }
                        // On a non-200 code, the data field rather than the message is passed as
                        // the failure text.
                        id2VerifyCallback.onFailure(baseResponse.getData());
                    }

                    @Override
                    public void onFailure(Call call, String errMsg) {
                        id2VerifyCallback.onFailure(errMsg == null ? "网络异常"  : errMsg);
                    }
                });
    }

    /**
     * Success is reported as a Boolean parsed from the data string, in the same way as
     * isRealNameAuth. identityInfo is added without going through CommonUtils, unlike the identity
     * fields in id2Verify.
     */
    public void changePassword(String username, String newPassword, String identityInfo, Id2VerifyCallback id2VerifyCallback) {
        OkHttpUtils.builder()
                .url("/user/changePassword")
                .addParam("username", username)
                .addParam("newPassword", newPassword)
                .addParam("identityInfo", identityInfo)
                .post(true)
                .async(new OkHttpUtils.ICallBack() {

                    @Override
                    public void onSuccessful(Call call, String data) {
                        StringBaseResponse baseResponse = JSON.parseObject(data, StringBaseResponse.class);
                        if (baseResponse != null && baseResponse.getCode() == 200) {
                            id2VerifyCallback.onSuccess(Boolean.valueOf(baseResponse.getData()));
                            return;
                        }
                        id2VerifyCallback.onFailure(baseResponse.getData());
                    }

                    @Override
                    public void onFailure(Call call, String errMsg) {
                        id2VerifyCallback.onFailure(errMsg == null ? "网络异常"  : errMsg);
                    }
                });
    }

    public void id2Verify(String identifyNum, String realName, Long userId, Id2VerifyCallback id2VerifyCallback) {

        // Both the identity number and the real name are transformed by CommonUtils before the
        // request is built. Only the transformed values are added as parameters.
        String encryptIdentifyNum=CommonUtils.encryptIdentifyNum(identifyNum);
        String encryptUserName = CommonUtils.encryptUserName(realName);

        OkHttpUtils.builder()
                .url("/user/id2Verify")
                .addParam("identifyNum", encryptIdentifyNum)
                .addParam("realName", encryptUserName)
                .addParam("userId", userId.toString())
                .post(false)
                .async(new OkHttpUtils.ICallBack() {

                    @Override
                    public void onSuccessful(Call call, String data) {
                        StringBaseResponse baseResponse = JSON.parseObject(data, StringBaseResponse.class);
                        if (baseResponse != null) {
                            // A 200 code converts data with Boolean.valueOf. Any other code sends
                            // data as the failure text.
                            if (baseResponse.getCode() == 200) {
                                id2VerifyCallback.onSuccess(Boolean.valueOf(baseResponse.getData()));
                                return;
                            }
                            id2VerifyCallback.onFailure(baseResponse.getData());
                            return;
                        }
                        id2VerifyCallback.onFailure(baseResponse.getData());
                    }
                    @Override
                    public void onFailure(Call call, String errMsg) {
                        id2VerifyCallback.onFailure(errMsg == null ? "网络异常"  : errMsg);
                    }
                });
    }

    /**
     * Sends the whole UserInfo, password included, together with originalValue and fieldType. Only
     * fieldType is logged, not the field values.
     */
    public void updateUserInfoWithVerification(UserInfo data, String originalValue, String fieldType, UpdateUserInfoCallback callback) {
        LimeLog.debug("[INFO] updateUserInfoWithVerification: fieldType=" + fieldType);
        // The copy is needed because the onSuccessful parameter named data shadows this method's
        // data parameter. sentUser is the only way to hand the sent UserInfo back to onSuccess.
        UserInfo sentUser = data;
        OkHttpUtils.builder()
                .url("/user/updateUserInfoWithVerification")
                .addParam("userId", data.getUserId().toString())
                .addParam("username", data.getUsername())
                .addParam("password", data.getPassword())
                .addParam("phone", data.getPhone())
                .addParam("email", data.getEmail())
                .addParam("originalValue", originalValue)
                .addParam("fieldType", fieldType)
                .post(true)
                .async(new OkHttpUtils.ICallBack() {

                    @Override
                    public void onSuccessful(Call call, String data) {
                        StringBaseResponse baseResponse = JSON.parseObject(data, StringBaseResponse.class);
                        if (baseResponse != null) {
                            if (baseResponse.getCode() == 200) {
                                callback.onSuccess(baseResponse.getData(), sentUser);
                            } else {
                                // A non-200 failure uses the data field as its text. A null parse
                                // result uses a fixed update-failed text instead.
                                callback.onFailure(baseResponse.getData());
                            }
                        } else {
                            callback.onFailure("更新失败：服务器响应异常");
                        }
                    }

                    @Override
                    public void onFailure(Call call, String errMsg) {
                        callback.onFailure(errMsg == null ? "网络异常" : errMsg);
                    }
                });
    }

    /**
     * 注销账号
     * @param userId 用户ID
     * @param callback 回调
     */
    public void cancelAccount(Long userId, AccountCancellationCallback callback) {
        // A null userId is rejected before any request is built, with onFailure called directly on
        // the calling thread.
        if (userId == null) {
            callback.onFailure("用户信息缺失");
            return;
        }
        
        OkHttpUtils.builder()
                .url("/user/cancelAccount")
                .addParam("userId", userId.toString())
                .post(false)
                .async(new OkHttpUtils.ICallBack() {

                    @Override
                    public void onSuccessful(Call call, String data) {
                        StringBaseResponse baseResponse;
                        // Parsing is wrapped here, so a malformed body becomes a fixed failure
                        // message instead of an exception.
                        try {
                            baseResponse = JSON.parseObject(data, StringBaseResponse.class);
                        } catch (Exception e) {
                            callback.onFailure("注销失败：服务器响应异常");
                            return;
                        }
                        if (baseResponse != null) {
                            // The success text is chosen in order: data first, then message, then
                            // a fixed default, skipping any value that is null or blank. For
                            // example, data "  " with message "ok" yields "ok".
                            if (baseResponse.getCode() == 200) {
                                String resultMessage = baseResponse.getData();
                                if (resultMessage == null || resultMessage.trim().isEmpty()) {
                                    resultMessage = baseResponse.getMessage();
                                }
                                if (resultMessage == null || resultMessage.trim().isEmpty()) {
                                    resultMessage = "账号已注销";
                                }
                                callback.onSuccess(resultMessage);
                            } else {
                                // The failure text reverses that order: message first, then data,
                                // then a fixed default. For example, a null message with data
                                // "locked" yields "locked".
                                String errorMessage = baseResponse.getMessage();
                                if (errorMessage == null || errorMessage.trim().isEmpty()) {
                                    errorMessage = baseResponse.getData();
                                }
                                if (errorMessage == null || errorMessage.trim().isEmpty()) {
                                    errorMessage = "注销失败，请稍后重试";
                                }
                                callback.onFailure(errorMessage);
                            }
                        } else {
                            callback.onFailure("注销失败：服务器响应异常");
                        }
                    }

                    @Override
                    public void onFailure(Call call, String errMsg) {
                        callback.onFailure(errMsg == null ? "网络异常" : errMsg);
                    }
                });
    }

    public interface RegisterCallback {
        /**
         * Shared by register and getUserBalanceById, which both deliver a User on success.
         */
        void onSuccess(User user);
        void onFailure(String message);
    }

    public interface LoginCallback {
        void onSuccess(UserInfo loginData);
        void onFailure(String message);
    }

    public interface UpdateUserInfoCallback {
        void onSuccess(String message, UserInfo userInfo);
        void onFailure(String message);
    }
    
    /**
     * 是否实名认证回调
     */
    public interface Id2VerifyCallback {
        /**
         * Shared by isRealNameAuth, changePassword and id2Verify. In each case the Boolean is
         * whatever the data string parses to.
         */
        void onSuccess(Boolean verify);
        void onFailure(String message);
    }
    
    /**
     * 注销账号回调
     */
    public interface AccountCancellationCallback {
        void onSuccess(String message);
        void onFailure(String message);
    }
}
