/*
 * Lombok @Data carrier for one device row: its group link, network address, status, spec payload
 * and timestamps.
 */
package com.limelight.moonlight.model.entity;

import java.util.Date;

import lombok.Data;

@Data
public class Device {

    private Long deviceId;
    private Long deviceGroupId;

    private String name;
    private String localIp;
    private String port;

    /**
     * Typed as Object, so callers must cast it to whatever JSON form is stored here.
     */
    private Object specJson;
    private Integer status;
    private String mac;
    private String description;
    private Date preAllocatedTime;

    private Long version;

    private Date createdAt;
    private Date updatedAt;
    private Date deletedAt;

}
