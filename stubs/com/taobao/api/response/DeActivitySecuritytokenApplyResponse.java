// Stand-in for the TOP API client SDK (outside library): reply of TOP method de.activity.securitytoken.apply, {"result":true|false}.
package com.taobao.api.response;

import com.taobao.api.TaobaoResponse;

public class DeActivitySecuritytokenApplyResponse extends TaobaoResponse {

    private Boolean result;

    public Boolean getResult() {
        return result;
    }
}
