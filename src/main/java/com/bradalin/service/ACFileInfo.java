/*
 * Describes a cloud file by bucket and name, which are fixed at construction. The ACL and the
 * local File are optional, mutable, and null until their setters are called.
 */
package com.bradalin.service;

import java.io.File;

/**
 * 云端的一个文件：所在目录(bucket)和名称，上传时附本地文件和权限
 */
public class ACFileInfo {
    private final String bucket;
    private final String name;
    /**
     * Stays null unless setACL is called; the getter returns the same ACACL instance, not a copy.
     */
    private ACACL acl;
    private File file;

    public ACFileInfo(String bucket, String name) {
        this.bucket = bucket;
        this.name = name;
    }

    public String getBucket() {
        return bucket;
    }

    public String getName() {
        return name;
    }

    public ACACL getACL() {
        return acl;
    }

    public void setACL(ACACL acl) {
        this.acl = acl;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
