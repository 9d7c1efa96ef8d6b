// Stand-in for the TOP API client SDK (outside library): base type of the data objects in TOP replies.
package com.taobao.api;

import java.io.Serializable;

public abstract class TaobaoObject implements Serializable {
}
