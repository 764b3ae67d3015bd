/*
 * Runs a CustomEventRetrieval strategy and returns its list of custom events, turning any
 * exception it throws into a logged error and a null result, in the same way as
 * EventRetrievalContext does for AutopassEvent lists.
 */
package com.hp.autopassj.core.usage.retrieve.context;

import com.hp.autopassj.common.message.MessageFactory;
import com.hp.autopassj.common.message.MessageImpl;
import com.hp.autopassj.core.events.CustomEvent;
import com.hp.autopassj.core.usage.retrieve.strategy.CustomEventRetrieval;
import com.hp.autopassj.services.logger.Logger;

import java.sql.SQLException;
import java.util.List;

public class CustomEventRetrievalContext
{

	private static final Package PACKAGE = EventRetrievalContext.class.getPackage();
	private static final String CLASS = EventRetrievalContext.class.getName();
	private static final MessageImpl MESSAGES = MessageFactory.getMessageSource(PACKAGE);
	private static final Logger LOG = Logger.getLogger(CLASS);

	/**
	 * Package-private and set only by the constructor; a null strategy makes retrieve log an error
	 * and return null.
	 */
	CustomEventRetrieval eventRetrieval = null;

	public CustomEventRetrievalContext(CustomEventRetrieval argEventRetrieval)
	{
		eventRetrieval = argEventRetrieval;
		return;
	}

	public List<CustomEvent> retrieve()
	{
		try
		{
			return eventRetrieval.retrieve();
		}
		catch (SQLException e)
		{
			// SQL failures and all other exceptions produce the same formatted message.
			String message = MESSAGES.getFormattedMessage("exception.event.retrieval", e.getMessage());
			LOG.error("CustomEventRetrievalContext.retrieve(...)", message);
		}
		catch (Exception exp)
		{
			String message = MESSAGES.getFormattedMessage("exception.event.retrieval", exp.getMessage());
			LOG.error("CustomEventRetrievalContext.retrieve(...)", message);
		}
		// Null, not an empty list, signals failure, so callers must check for it.
		return null;
	}
}
