/*
 * Callback contract for parent-control results: 1xx codes report password verification and 2xx
 * codes report password setup, each with a success and a fail value.
 */
package com.yunos.tv.payment.common;

/**
 * 家长控制回调
 */
public interface IParentControlCallback {
    public static final int PARENT_CONTROL_VERIFY_SUCCESS = 100;         // 家长控制授权验证成功
    public static final int PARENT_CONTROL_VERIFY_FAIL = 101;           // 家长控制授权验证失败
    public static final int PARENT_CONTROL_SET_SUCCESS = 200;           // 家长控制密码设置成功
    public static final int PARENT_CONTROL_SET_FAIL = 201;               // 家长控制密码设置失败

    void onParentControlProcessEnd(final int resultCode);

}
