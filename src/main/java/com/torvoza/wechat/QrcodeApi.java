/*
 * Keeps the Wechat.Cfg passed to its constructor in a private field.
 */
package com.torvoza.wechat;

/**
 * 二维码接口
 */
public class QrcodeApi {
	private Wechat.Cfg cfg;
	public QrcodeApi(Wechat.Cfg cfg){
		this.cfg = cfg;
	}
}
