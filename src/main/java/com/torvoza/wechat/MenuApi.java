/*
 * Keeps the Wechat.Cfg passed to its constructor in a private field.
 */
package com.torvoza.wechat;

/**
 * 微信菜单接口
 */
public class MenuApi {
	private Wechat.Cfg cfg;
	public MenuApi(Wechat.Cfg cfg){
		this.cfg = cfg;
	}
}
