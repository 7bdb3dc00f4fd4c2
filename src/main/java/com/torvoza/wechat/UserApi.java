/*
 * Keeps the Wechat.Cfg passed to its constructor in a private field.
 */
package com.torvoza.wechat;

/**
 * 用户管理接口
 */
public class UserApi {
	private Wechat.Cfg cfg;
	public UserApi(Wechat.Cfg cfg){
		this.cfg = cfg;
	}
}
