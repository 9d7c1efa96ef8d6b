// Stand-in for the TOP API client SDK (outside library): a delivery address, filled by gson from JSON keys equal to the field names.
package com.taobao.api.domain;

import com.taobao.api.TaobaoObject;

public class DeliveryAddressVO extends TaobaoObject {

    private String name;
    private String phoneNumber;
    private String concreteAddress;
    private String province;
    private String city;
    private String area;
    private String addressSign;

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getConcreteAddress() {
        return concreteAddress;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getArea() {
        return area;
    }

    public String getAddressSign() {
        return addressSign;
    }
}
