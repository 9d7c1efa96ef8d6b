// Stand-in for the OS account manager's exception (outside library com.aliyun.ams.tyid).
package com.aliyun.ams.tyid;

public class TYIDException extends Exception {

    public TYIDException(String message) {
        super(message);
    }
}
