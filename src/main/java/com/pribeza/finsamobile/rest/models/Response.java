package com.pribeza.finsamobile.rest.models;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;

import org.simpleframework.xml.Root;

/**
 * The Class Response.
 */
@Root(strict = false)
@Default(value = DefaultType.FIELD, required = false)
public class Response {

	/** The Message. */
	private String Message;

	/** The Status. */
	private int Status;

	/**
	 * Explicit no-arg constructor lets the XML mapper instantiate the class. With strict = false,
	 * unknown elements are skipped instead of failing.
	 */
	public Response() {
	}

	/**
	 * Gets the Message
	 * 
	 * @return Message the Message
	 */
	public String getMessage() {
		return Message;
	}

	/**
	 * Sets the Message.
	 * 
	 * @param Message
	 *            the new Message
	 */
	public void setMessage(String Message) {
		this.Message = Message;
	}

	/**
	 * Gets the Status
	 * 
	 * @return Status the Status
	 */
	public int getStatus() {
		return Status;
	}

	/**
	 * Sets the Status.
	 * 
	 * @param Status
	 *            the new Status
	 */
	public void setStatus(int Status) {
		this.Status = Status;
	}

}
