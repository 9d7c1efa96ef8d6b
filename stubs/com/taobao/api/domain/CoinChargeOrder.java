// Stand-in for the TOP API client SDK (outside library): a coin charge order (type only here).
package com.taobao.api.domain;

import com.taobao.api.TaobaoObject;

public class CoinChargeOrder extends TaobaoObject {
}
