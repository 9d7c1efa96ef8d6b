// Stand-in for the TOP API client SDK (outside library): listener of an asynchronous TOP call.
package com.taobao.api;

public interface TaobaoCallback<T extends TaobaoResponse> {

    void onSuccess(T response);

    void onError(T response, String message);
}
