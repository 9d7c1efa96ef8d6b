/*
 * Serializable holder for one row of the applock table, filled from a cursor and written back by
 * SqlChildLockDao.
 */
package com.yunos.tv.childlock.entity;

import java.io.Serializable;

/**
 * 数据库上锁表对象
 * 
 */
public class LockItem implements Serializable {
	private static final long serialVersionUID = 1L;
	public String pawd;
	public String account;
	public String name;
	public String appname;
	public boolean islock;
}
