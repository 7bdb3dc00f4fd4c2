/*
 * Keeps the Wechat.Cfg passed to its constructor in a private field.
 */
package com.torvoza.wechat;

/**
 * 客服接口
 */
public class CustomServiceApi {
	private Wechat.Cfg cfg;
	public CustomServiceApi(Wechat.Cfg cfg){
		this.cfg = cfg;
	}
}
