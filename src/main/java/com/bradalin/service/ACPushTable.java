/*
 * Mutable subscription description. className starts null, opType starts at 0 and primaryKey
 * starts as an empty ACObject. getPrimaryKey returns the live object, so putting keys into it
 * changes this table.
 */
package com.bradalin.service;

/**
 * 订阅的数据表：表名、主键（行的这些字段都相同才推送）和订阅的操作类型
 */
public class ACPushTable {
    private String className;
    private ACObject primaryKey = new ACObject();
    private int opType;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public ACObject getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(ACObject primaryKey) {
        this.primaryKey = primaryKey;
    }

    public int getOpType() {
        return opType;
    }

    public void setOpType(int opType) {
        this.opType = opType;
    }
}
