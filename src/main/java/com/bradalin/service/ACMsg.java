/*
 * ACObject with an operation name and a sub-domain attached; the parameters are the inherited
 * key-values. getACMsg fixes the sub-domain at creation, and name stays null until setName is
 * called.
 */
package com.bradalin.service;

/**
 * 发往云端服务的消息：名称选择操作，键值为参数；回复也是一个 ACMsg
 */
public class ACMsg extends ACObject {
    private String name;
    private String subDomain = "";

    /**
     * 建一条属于子域 subDomain 的消息
     */
    public static ACMsg getACMsg(String subDomain) {
        ACMsg msg = new ACMsg();
        msg.subDomain = subDomain;
        return msg;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }
}
