// Stand-in for the TOP API client SDK (outside library): failure of a TOP call (I/O or unreadable reply).
package com.taobao.api;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }

    public ApiException(Throwable cause) {
        super(cause);
    }
}
