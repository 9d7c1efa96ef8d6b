package com.yunos.tv.payment.contentprovider;

import java.io.Serializable;

/**
 * One pay type: the activity (package and class) that pays with it.
 */
public class PayTypeItem implements Serializable {
    private static final long serialVersionUID = 1L;
    public String typeid;
    public String name;
    public String packagename;
    public String classname;
}
