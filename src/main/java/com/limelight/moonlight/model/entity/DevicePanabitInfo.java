package com.limelight.moonlight.model.entity;

import lombok.Data;

@Data
public class DevicePanabitInfo {
    // 公网 IP
    private String publicIp;
    // mac
    private String mac;
    // 局域网 IP
    private String localIp;
    // 公网端口
    private String publicPort;
    private String desc;
}
