package com.bradalin.common;

import com.bradalin.service.ACDeviceFind;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户端共用的状态
 */
public class ACConstant {
    /** 在本地网络里发现的设备；列设备状态时据此标出本地在线 */
    public static List<ACDeviceFind> deviceFinds = new ArrayList<ACDeviceFind>();
}
