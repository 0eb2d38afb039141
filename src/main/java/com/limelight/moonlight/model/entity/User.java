/*
 * Holds one user account record (identity, credentials, contact details, balance, status and audit
 * timestamps), with Lombok @Data generating accessors, equals, hashCode and toString.
 */
package com.limelight.moonlight.model.entity;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * <p>
 * 用户表
 * </p>
 *
 */
@Data
public class User {

    private Long userId;
    private Integer role;
    private String username;
    private String idCard;
    private String realName;
    private String password;
    private String remark;
    private String phone;
    private String avatar;
    /**
     * BigDecimal keeps the balance exact, avoiding the binary rounding that double would add to
     * decimal amounts.
     */
    private BigDecimal balance;
    private String email;
    private Integer status;
    private Date lastLoginTime;
    private Date createdAt;
    private Date updatedAt;
    private Date deletedAt;
    private Long version;

}
