/*
 * Keeps the Wechat.Cfg passed to its constructor in a private field.
 */
package com.torvoza.wechat;

/**
 * 数据分析接口
 */
public class DatacubeApi {
	private Wechat.Cfg cfg;
	public DatacubeApi(Wechat.Cfg cfg){
		this.cfg = cfg;
	}
}
