/*
 * Keeps the Wechat.Cfg passed to its constructor in a private field.
 */
package com.torvoza.wechat;

/**
 * 消息群发接口
 */
public class MessageApi {
	private Wechat.Cfg cfg;
	public MessageApi(Wechat.Cfg cfg){
		this.cfg = cfg;
	}
}
