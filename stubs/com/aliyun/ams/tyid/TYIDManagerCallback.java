// Stand-in for the OS account manager's callback type (outside library com.aliyun.ams.tyid).
package com.aliyun.ams.tyid;

public interface TYIDManagerCallback<T> {
    void run(TYIDManagerFuture<T> future);
}
