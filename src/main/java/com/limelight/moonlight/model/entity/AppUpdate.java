/*
 * Lombok @Data record of one app update entry: its content text, two download URLs and three
 * timestamps.
 */
package com.limelight.moonlight.model.entity;

import java.util.Date;

import lombok.Data;

@Data
public class AppUpdate {
    private Long appUpdateId;

    //升级内容
    private String updateContent;

    //MetadataUrl
    private String metadataUrl;

    //APK URL
    private String apkUrl;

    private Date createdAt;
    private Date updatedAt;
    private Date deletedAt;
}
