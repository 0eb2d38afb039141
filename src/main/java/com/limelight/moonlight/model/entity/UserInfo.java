/*
 * Carries a user's profile plus a token, leaving out User's creation, update, deletion and version
 * fields; Lombok supplies accessors and the no-argument constructor.
 */
package com.limelight.moonlight.model.entity;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class UserInfo {

    private Long userId;
    private Integer role;
    private String username;
    private String idCard;
    private String realName;
    private String password;
    private String remark;
    private String phone;
    private String avatar;
    private BigDecimal balance;
    private String email;
    private Integer status;
    private Date lastLoginTime;
    private String token;

    /**
     * Sets only id, username and token; every other field stays null until a generated setter
     * fills it.
     */
    public UserInfo(Long userId, String username, String token) {
        this.userId = userId;
        this.username = username;
        this.token = token;
    }

}
