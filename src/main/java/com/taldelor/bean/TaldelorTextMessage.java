/*
 * A message whose payload is one text string, set after construction and null until setText is
 * called.
 */
package com.taldelor.bean;

public class TaldelorTextMessage extends TaldelorMessage {
	private String text;

	public TaldelorTextMessage(String id, long messageId, TaldelorTargetable target, TaldelorUser sender) {
		super(id, messageId, target, sender);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
