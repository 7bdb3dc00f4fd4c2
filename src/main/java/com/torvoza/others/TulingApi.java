/*
 * Wraps an incoming text message in an XML envelope of the same form, posts it with a configured
 * key and returns the raw reply text.
 */
package com.torvoza.others;

import com.torvoza.wechat.msg.in.InTextMsg;
import com.kit.ConfigKit;
import com.kit.HttpKit;

public class TulingApi {

    /**
     * Built once when the class loads, so a later change to tuling_key is not picked up.
     */
    private static final String url = "http://www.tuling123.com/openapi/wechatapi?key="+ConfigKit.get("tuling_key");

    public static String send(InTextMsg inTextMsg){
        String data = "<xml><ToUserName><![CDATA["+inTextMsg.getToUserName()+"]]></ToUserName>"
            +"<FromUserName><![CDATA["+inTextMsg.getFromUserName()+"]]></FromUserName>"
            +"<CreateTime>"+inTextMsg.getCreateTime()+"</CreateTime>"
            +"<MsgType><![CDATA[text]]></MsgType>"
            +"<Content><![CDATA["+escapeCdata(inTextMsg.getContent())+"]]></Content>"
            +"<MsgId>"+inTextMsg.getMsgId()+"</MsgId></xml>";
        return HttpKit.post( url, data );
    }

    // 防止内容中的 "]]>" 提前结束 CDATA 段
    private static String escapeCdata(String text){
        // E.g. a]]>b becomes a]]]]><![CDATA[>b, which an XML parser reads back as a]]>b.
        return text == null ? null : text.replace("]]>", "]]]]><![CDATA[>");
    }

}
