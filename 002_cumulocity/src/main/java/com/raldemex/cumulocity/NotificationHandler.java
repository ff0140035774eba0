package com.raldemex.cumulocity;

/**
 * One realtime notification: what happened (CREATE, UPDATE or DELETE) and its data, a map of the
 * object's fields, or the id of a deleted object.
 */
public class NotificationHandler {
	private String realtimeAction;
	private Object data;

	public String getRealtimeAction() {
		return realtimeAction;
	}

	public void setRealtimeAction(String realtimeAction) {
		this.realtimeAction = realtimeAction;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
