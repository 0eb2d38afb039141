/*
 * Data holder for a named device group, its bitrate and timestamps, with Lombok-generated
 * accessors.
 */
package com.limelight.moonlight.model.entity;

import java.util.Date;

import lombok.Data;

@Data
public class DeviceGroup {
    private Long deviceGroupId;
    private String name;
    private Double bitrate;
    private Date createdAt;
    private Date updatedAt;
    private Date deletedAt;
}
