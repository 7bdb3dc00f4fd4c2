/*
 * Calls Gizwits device endpoints to read the latest data, bind and unbind devices, list bindings
 * and send control commands. Every call sends the app id header on top of the base JSON headers.
 * Every call except latest also sends a user token, obtained from GizwitsUserTokenApi for the same
 * Cfg. Most bodies are built as maps and serialized with JsonKit, and each raw response is wrapped
 * by GizwitsResult.create.
 */
package com.torvoza.gizwits;

import com.kit.HashKit;
import com.kit.HttpKit;
import com.kit.JsonKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GizwitsDeviceApi {
	
	private Gizwits.Cfg cfg;
	public GizwitsDeviceApi(Gizwits.Cfg cfg) {
		this.cfg = cfg;
	}
	
	/**
	 * 获取设备最新数据<br/>
	 * @param did 设备标识
	 * @return GizwitsResult
	 */
	public GizwitsResult latest(String did){
		String url = "https://api.gizwits.com/app/devdata/"+did+"/latest";
		Map<String, String> headers = Gizwits.getBaseHeaders();
		// Only the app id header is added here, with no user token.
		headers.put("X-Gizwits-Application-Id", cfg.getAppId());
		return GizwitsResult.create(cfg, HttpKit.get(Gizwits.getUrl(url), null, headers));
	}
	
	/**
	 * 绑定 MAC 地址
	 * @param mac 设备 MAC 地址
	 * @return GizwitsResult
	 */
	public GizwitsResult bindMac(String mac){
		// Sends empty strings, not null, for remark and alias.
		return bindMac(mac, "", "");
	}
	
	/**
	 * 绑定 MAC 地址
	 * @param mac 设备 MAC 地址
	 * @param remark 备注
	 * @param dev_alias 设备别名
	 * @return GizwitsResult
	 */
	public GizwitsResult bindMac(String mac, String remark, String dev_alias){
		String url = "https://api.gizwits.com/app/bind_mac";
		// The timestamp is in whole seconds. The signature below is the lowercase MD5 hex of the
		// product secret followed by this same string, so the header and the signature must both
		// come from this one value.
		String ts = String.valueOf(System.currentTimeMillis() / 1000L);
		Map<String, String> headers = Gizwits.getBaseHeaders();
		headers.put("X-Gizwits-Application-Id", cfg.getAppId());
		headers.put("X-Gizwits-User-token", GizwitsUserTokenApi.getToken(cfg).getToken());
		headers.put("X-Gizwits-Timestamp", ts);
		headers.put("X-Gizwits-Signature", HashKit.md5(cfg.getProductSecret()+ts).toLowerCase());
		Map<String, String> queryParas = new HashMap<String, String>();
		queryParas.put("product_key", cfg.getProductKey());
		queryParas.put("mac", mac);
		queryParas.put("remark", remark);
		queryParas.put("dev_alias", dev_alias);
		return GizwitsResult.create(cfg, HttpKit.post(Gizwits.getUrl(url), JsonKit.toJson(queryParas), headers));
	}
	
	/**
	 * 获取绑定设备列表
	 * @return GizwitsResult
	 */
	public GizwitsResult getBindings(){
		// Uses skip 0 and a non-positive limit, so the request carries no limit parameter.
		return getBindings(-1, 0);
	}
	
	/**
	 * 获取绑定设备列表
	 * @param limit 获取绑定设备个数，不大于 0 时不传该参数
	 * @param skip 跳过前 n 条记录
	 * @return GizwitsResult
	 */
	public GizwitsResult getBindings(int limit, int skip){
		// With limit 20 and skip 40, the query becomes bindings?skip=40&limit=20; a limit of 0 or
		// less leaves limit out.
		String url = "https://api.gizwits.com/app/bindings?skip="+skip;
		if(limit>0){
			url += "&limit="+limit;
		}
		Map<String, String> headers = Gizwits.getBaseHeaders();
		headers.put("X-Gizwits-Application-Id", cfg.getAppId());
		headers.put("X-Gizwits-User-token", GizwitsUserTokenApi.getToken(cfg).getToken());
		return GizwitsResult.create(cfg, HttpKit.get(Gizwits.getUrl(url), null, headers));
	}
	
	/**
	 * 绑定指定的 did<br/>
	 * @param did 设备标识
	 * @param passcode 设备激活码
	 * @param remark 备注
	 * @param dev_alias 设备别名
	 * @return GizwitsResult
	 */
	public GizwitsResult bindDid(String did, String passcode, String remark, String dev_alias){
		// Wraps one device in a one-element list, so the single and batch forms send the same
		// {"devices":[...]} body.
		List<Map<String, String>> bindList = new ArrayList<Map<String, String>>();
		Map<String, String> bind = new HashMap<String, String>();
		bind.put("did", did);
		bind.put("passcode", passcode);
		bind.put("remark", remark);
		bind.put("dev_alias", dev_alias);
		bindList.add(bind);
		return bindDid(bindList);
	}
	
	/**
	 * 绑定指定的 did<br/>
	 * @param bindList {did=>SSSS,passcode=>mmm}
	 * @return GizwitsResult
	 */
	public GizwitsResult bindDid(List<Map<String, String>> bindList){
		String url = "https://api.gizwits.com/app/bindings";
		Map<String, String> headers = Gizwits.getBaseHeaders();
		headers.put("X-Gizwits-Application-Id", cfg.getAppId());
		headers.put("X-Gizwits-User-token", GizwitsUserTokenApi.getToken(cfg).getToken());
		Map<String, Object> queryParas = new HashMap<String, Object>();
		queryParas.put("devices", bindList);
		return GizwitsResult.create(cfg, HttpKit.post(Gizwits.getUrl(url), JsonKit.toJson(queryParas), headers));
	}
	
	/**
	 * 解绑指定的 did<br/>
	 * @param dids 设备标识
	 * @return GizwitsResult
	 */
	public GizwitsResult unbind(String... dids){
		String url = "https://api.gizwits.com/app/bindings";
		Map<String, String> headers = Gizwits.getBaseHeaders();
		headers.put("X-Gizwits-Application-Id", cfg.getAppId());
		headers.put("X-Gizwits-User-token", GizwitsUserTokenApi.getToken(cfg).getToken());
		// Each did becomes its own {"did": ...} entry; with no dids, an empty devices list is
		// still sent in the DELETE body.
		List<Map<String, String>> deviceList = new ArrayList<Map<String, String>>();
		Map<String, String> deviceMap = null;
		for(String did : dids){
			deviceMap = new HashMap<String, String>();
			deviceMap.put("did", did);
			deviceList.add(deviceMap);
		}
		Map<String, Object> queryParas = new HashMap<String, Object>();
		queryParas.put("devices", deviceList);
		return GizwitsResult.create(cfg, HttpKit.delete(Gizwits.getUrl(url), JsonKit.toJson(queryParas), headers));
	}
	
	/**
	 * 发送控制指令<br/>
	 * @param did 设备标识
	 * @param order 指令
	 * @return GizwitsResult
	 */
	public GizwitsResult control(String did,String order) {
		String url = "https://api.gizwits.com//app/control/"+did;
		Map<String, String> headers = Gizwits.getBaseHeaders();
		headers.put("X-Gizwits-Application-Id", cfg.getAppId());
		headers.put("X-Gizwits-User-token", GizwitsUserTokenApi.getToken(cfg).getToken());
		// order is posted verbatim rather than serialized from a map, so it must already be the
		// body text the endpoint expects, while the base headers still label it JSON.
		return GizwitsResult.create(cfg, HttpKit.post(Gizwits.getUrl(url),order, headers));
	}
}
