// Stand-in for the OS account manager's future type (outside library com.aliyun.ams.tyid).
package com.aliyun.ams.tyid;

import java.io.IOException;

public interface TYIDManagerFuture<T> {
    T getResult() throws TYIDException, IOException;
}
