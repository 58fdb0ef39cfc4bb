/*
 * Holds one post's author, text and image URL in public fields set by the constructor;
 * Serializable, so posts can be written with Java serialization.
 */
package com.talreria.core.model;

import java.io.Serializable;

/**
 * One post of a Twitter feed category.
 */
public class Tweet implements Serializable {
	private static final long serialVersionUID = 1L;

	public String username;
	public String message;
	public String image_url;

	public Tweet(String username, String message, String image_url) {
		this.username = username;
		this.message = message;
		this.image_url = image_url;
	}
}
