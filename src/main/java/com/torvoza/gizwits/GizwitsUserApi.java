/*
 * Calls the Gizwits app user REST endpoints: registration, profile updates and login. Each public
 * method fills a map of string fields, which is sent as a JSON request body. Registration and
 * login use POST with only the application id header. Updates use PUT and also send the user token
 * from token(), which may log in first. Every answer is wrapped as a GizwitsResult built with this
 * config.
 */
package com.torvoza.gizwits;

import com.kit.HttpKit;
import com.kit.JsonKit;

import java.util.HashMap;
import java.util.Map;

public class GizwitsUserApi {

    private Gizwits.Cfg cfg;

    public GizwitsUserApi(Gizwits.Cfg cfg) {
        this.cfg = cfg;
    }

    /**
     * Goes through the shared per-user cache in GizwitsUserTokenApi, so a new login happens only
     * when the cached token is not available.
     */
    public GizwitsUserToken token() {
        return GizwitsUserTokenApi.getToken(cfg);
    }

    /**
     * 注册一个匿名用户
     */
    public GizwitsResult users(String phone_id) {
        Map<String, String> queryParas = new HashMap<>();
        queryParas.put("phone_id", phone_id);
        return users(queryParas);
    }

    /**
     * 注册用户 username
     */
    public GizwitsResult usersByUsername() {
        Map<String, String> queryParas = new HashMap<>();
        queryParas.put("username", cfg.getUserId());
        queryParas.put("password", cfg.getUserPwd());
        return users(queryParas);
    }

    /**
     * 注册用户 email
     */
    public GizwitsResult usersByEmail() {
        Map<String, String> queryParas = new HashMap<>();
        queryParas.put("email", cfg.getUserId());
        queryParas.put("password", cfg.getUserPwd());
        return users(queryParas);
    }

    /**
     * 注册用户 phone
     */
    public GizwitsResult usersByPhone() {
        Map<String, String> queryParas = new HashMap<>();
        queryParas.put("phone", cfg.getUserId());
        queryParas.put("password", cfg.getUserPwd());
        return users(queryParas);
    }

    /**
     * 注册用户 通过第三方账户认证
     */
    public GizwitsResult usersByAuth(String src, String uid, String token) {
        Map<String, String> queryParas = new HashMap<>();
        // authData is sent as a string holding JSON, not as a nested object. For example, src qq,
        // uid 1 and token t give the value {"src":"qq","uid":"1","token":"t"}.
        queryParas.put("authData", "{\"src\":\"" + src + "\",\"uid\":\"" + uid + "\",\"token\":\"" + token + "\"}");
        return users(queryParas);
    }

    /**
     * Shared by all registration calls. It sends no user token, since the user does not exist yet.
     */
    private GizwitsResult users(Map<String, String> queryParas) {
        Map<String, String> headers = Gizwits.getBaseHeaders();
        headers.put("X-Gizwits-Application-Id", cfg.getAppId());
        String url = "https://api.gizwits.com/app/users";
        return GizwitsResult.create(cfg, HttpKit.post(Gizwits.getUrl(url), JsonKit.toJson(queryParas), headers));
    }

    /**
     * 修改用户信息 设置用户名和密码
     */
    public GizwitsResult setUsernameAndPassword() {
        Map<String, String> queryParas = new HashMap<>();
        queryParas.put("username", cfg.getUserId());
        queryParas.put("password", cfg.getUserPwd());
        return update(queryParas);
    }

    /**
     * 修改用户信息 设置手机号和密码
     */
    public GizwitsResult setPhoneAndPassword(String phone, String password, String code) {
        Map<String, String> queryParas = new HashMap<>();
        queryParas.put("phone", phone);
        queryParas.put("password", password);
        queryParas.put("code", code);
        return update(queryParas);
    }

    /**
     * 修改用户信息 修改邮箱
     */
    public GizwitsResult updateEmail(String email) {
        Map<String, String> queryParas = new HashMap<>();
        queryParas.put("email", email);
        return update(queryParas);
    }

    /**
     * 修改用户信息 修改电话号码
     */
    public GizwitsResult updatePhone(String phone, String code) {
        Map<String, String> queryParas = new HashMap<>();
        queryParas.put("phone", phone);
        queryParas.put("code", code);
        return update(queryParas);
    }

    /**
     * 修改用户信息 修改用户密码
     */
    public GizwitsResult updatePassword(String old_pwd, String new_pwd) {
        Map<String, String> queryParas = new HashMap<>();
        queryParas.put("old_pwd", old_pwd);
        queryParas.put("new_pwd", new_pwd);
        return update(queryParas);
    }

    private GizwitsResult update(Map<String, String> queryParas) {
        String url = "https://api.gizwits.com/app/users";
        Map<String, String> headers = Gizwits.getBaseHeaders();
        headers.put("X-Gizwits-Application-Id", cfg.getAppId());
        // The token is fetched on every update, so an expired one is renewed by a login before the
        // PUT.
        headers.put("X-Gizwits-User-token", token().getToken());
        return GizwitsResult.create(cfg, HttpKit.put(Gizwits.getUrl(url), JsonKit.toJson(queryParas), headers));
    }

    /**
     * 登录
     */
    public GizwitsResult login() {
        // Sends the same request as GizwitsUserTokenApi.login, but returns the whole answer as a
        // result and does not touch the token cache.
        String url = "https://api.gizwits.com/app/login";
        Map<String, String> headers = Gizwits.getBaseHeaders();
        headers.put("X-Gizwits-Application-Id", cfg.getAppId());
        Map<String, String> queryParas = new HashMap<>();
        queryParas.put("username", cfg.getUserId());
        queryParas.put("password", cfg.getUserPwd());
        return GizwitsResult.create(cfg, HttpKit.post(Gizwits.getUrl(url), JsonKit.toJson(queryParas), headers));
    }

}
