package com.hp.autopassj.common.message;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The messages of one package, read from its messages.properties bundle.
 */
public class MessageImpl {

	private final ResourceBundle bundle;

	MessageImpl(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	public String getMessage(String key) {
		return bundle.getString(key);
	}

	/**
	 * The message text is a MessageFormat pattern, so {0} takes the first argument.
	 */
	public String getFormattedMessage(String key, Object... args) {
		return MessageFormat.format(getMessage(key), args);
	}
}
