/*
 * Plain holder for one message body: a row key and the body text, loaded by a message's getContent
 * through its contentId and checked by MessageContentRepository for empty text.
 */
package br.com.obnelia.emailstorage.entity;

import java.io.Serializable;

/**
 * Represents the content of an email.
 * 
 */
public class MessageContent implements Serializable {

	public Long id;
	public String content;

	public MessageContent() {
	}

	private MessageContent(Long id) {
		this.id = id;
	}

	public MessageContent(Long id, String content) {
		this.id = id;
		this.content = content;
	}

	private Long getId() {
		return id;
	}

	private void setId(Long id) {
		this.id = id;
	}

	private String getContent() {
		return content;
	}

	private void setContent(String content) {
		this.content = content;
	}

}
