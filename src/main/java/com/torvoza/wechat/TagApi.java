/*
 * Keeps the Wechat.Cfg passed to its constructor in a private field.
 */
package com.torvoza.wechat;

/**
 * 用户标签开发接口
 */
public class TagApi {
	private Wechat.Cfg cfg;
	public TagApi(Wechat.Cfg cfg){
		this.cfg = cfg;
	}
}
