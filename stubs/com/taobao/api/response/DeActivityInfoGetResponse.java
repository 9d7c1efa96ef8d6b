// Stand-in for the TOP API client SDK (outside library): reply of TOP method de.activity.info.get, {"activities":[..]}.
package com.taobao.api.response;

import com.taobao.api.TaobaoResponse;
import com.taobao.api.domain.ActivityVO;

import java.util.List;

public class DeActivityInfoGetResponse extends TaobaoResponse {

    private List<ActivityVO> activities;

    public List<ActivityVO> getActivities() {
        return activities;
    }
}
