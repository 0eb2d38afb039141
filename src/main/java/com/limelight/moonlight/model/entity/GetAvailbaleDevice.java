/*
 * Serializable record of an available device: ids, billing type, public address and token.
 */
package com.limelight.moonlight.model.entity;

import java.io.Serializable;

import lombok.Data;

@Data
public class GetAvailbaleDevice implements Serializable{
   private Long deviceId;
   private Long devicePriceId;
   private Integer billingType;
   private String publicAddress;
   private String token;
}
