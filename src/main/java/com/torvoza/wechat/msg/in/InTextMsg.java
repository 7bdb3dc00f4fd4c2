/*
 * Holds a received text message: both user names, the creation time, the content and the message
 * id. All are set once by the constructor and read through getters.
 */
package com.torvoza.wechat.msg.in;

/**
 * 接收的文本消息
 */
public class InTextMsg {

	private String toUserName;
	private String fromUserName;
	private Integer createTime;
	private String content;
	private String msgId;

	public InTextMsg(String toUserName, String fromUserName, Integer createTime, String content, String msgId) {
		this.toUserName = toUserName;
		this.fromUserName = fromUserName;
		this.createTime = createTime;
		this.content = content;
		this.msgId = msgId;
	}

	public String getToUserName() {
		return toUserName;
	}

	public String getFromUserName() {
		return fromUserName;
	}

	public Integer getCreateTime() {
		return createTime;
	}

	public String getContent() {
		return content;
	}

	public String getMsgId() {
		return msgId;
	}
}
