/*
 * Carries one queue exchange: the FUN text and its parsed form, the session queue id, start time,
 * measured duration and response. QueueHandler fills these in as the request is written and its
 * answer read.
 */
package it.zenviro.sico.conn;

import it.zenviro.sico.fun.parser.FUN;

public class Request {

	private long id;
	private String funAsString;
	private String response;
	private String queueId;
	private long duration;
	private long startTime;
	private FUN funAsObject;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getFun() {
		return funAsString;
	}
	public void setFun(String fun) {
		this.funAsString = fun;
	}
	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	public String getResponse() {
		return response;
	}
	public void setResponse(String response) {
		this.response = response;
	}
	
	/**
	 * Values are concatenated without escaping, so quotes inside the FUN or the response appear as
	 * they are, and unset fields print as null or 0.
	 */
	@Override
	public String toString() {
		return "[\"id\":\"" + getId() + "\"," +
				"\"fun\":\"" + getFun() + "\"," +
				"\"duration\":\"" + getDuration() + "\"," +
				"\"queueId\":\"" + getQueueId() + "\"," +
				"\"response\":\"" + getResponse() + "\"]";
	}
	public String getQueueId() {
		return queueId;
	}
	public void setQueueId(String queueId) {
		this.queueId = queueId;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public FUN getFunAsObject() {
		return funAsObject;
	}
	public void setFunAsObject(FUN fun) {
		this.funAsObject = fun;
	}
	
}
