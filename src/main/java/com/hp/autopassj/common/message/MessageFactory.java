package com.hp.autopassj.common.message;

import java.util.ResourceBundle;

/**
 * Hands out the message source of a package: the messages.properties bundle beside its classes.
 */
public class MessageFactory {

	/**
	 * A package without a bundle throws MissingResourceException.
	 */
	public static MessageImpl getMessageSource(Package argPackage) {
		return new MessageImpl(ResourceBundle.getBundle(argPackage.getName() + ".messages"));
	}
}
