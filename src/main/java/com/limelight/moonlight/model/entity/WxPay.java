/*
 * Holds seven payment strings, from app and partner ids to nonce, timestamp and signature, with
 * Lombok-generated accessors.
 */
package com.limelight.moonlight.model.entity;

import lombok.Data;

@Data
public class WxPay {

    private String appId;

    private String partnerId;

    private String prepayId;

    private String packageValue;

    private String nonceStr;

    private String timeStamp;

    private String sign;

}
