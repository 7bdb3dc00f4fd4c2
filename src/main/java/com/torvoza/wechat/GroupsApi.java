/*
 * Keeps the Wechat.Cfg passed to its constructor in a private field.
 */
package com.torvoza.wechat;

/**
 * 分组管理接口
 */
public class GroupsApi {
	private Wechat.Cfg cfg;
	public GroupsApi(Wechat.Cfg cfg){
		this.cfg = cfg;
	}
}
