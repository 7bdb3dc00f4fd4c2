/*
 * Keeps the Wechat.Cfg passed to its constructor in a private field.
 */
package com.torvoza.wechat;

/**
 * 多媒体文件接口
 */
public class MediaApi {
	private Wechat.Cfg cfg;
	public MediaApi(Wechat.Cfg cfg){
		this.cfg = cfg;
	}
}
