/*
 * Resolves host names or address strings to InetAddress objects through InetAddress.getByName,
 * logging and dropping any entry that cannot be resolved.
 */
package com.hp.autopassj.core.usage.utility;

import com.hp.autopassj.common.message.MessageFactory;
import com.hp.autopassj.common.message.MessageImpl;
import com.hp.autopassj.services.logger.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class
 * 
 */
public class Util {
	
	private static final Package PACKAGE = Util.class.getPackage();
	private static final String CLASS = Util.class.getName();
	private static final MessageImpl MESSAGES = MessageFactory.getMessageSource(PACKAGE);
	private static final Logger LOG = Logger.getLogger(CLASS);
	
	/**
	 * The input list must not be null. Results keep input order, but unresolvable entries are
	 * skipped, so for three inputs with one unknown host the returned list holds two addresses.
	 */
	public static List<InetAddress> getInetAddress(List<String> argInetAddressList){
		
		List<InetAddress> inetAddressList = new ArrayList<InetAddress>();
		for( String inetAddress : argInetAddressList){
			try {
				inetAddressList.add(InetAddress.getByName(inetAddress));
			} catch (UnknownHostException e) {
				String message = MESSAGES.getMessage("exception.while.converting.to.inetAddress");
				LOG.info("Util.getInetAddress(...).finally block", message);
			}
		}
		return inetAddressList;
	}

}
