// Stand-in for the TOP API client SDK (outside library): an activity description (type only here).
package com.taobao.api.domain;

import com.taobao.api.TaobaoObject;

public class ActivityVO extends TaobaoObject {
}
