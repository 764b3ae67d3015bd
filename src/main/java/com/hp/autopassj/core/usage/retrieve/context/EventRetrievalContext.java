/*
 * Runs whichever EventRetrieval strategy it was given and returns its event list, so a caller such
 * as HandleUsageEvents need not know which query class is used. Any exception from the strategy is
 * logged and turned into a null result.
 */
package com.hp.autopassj.core.usage.retrieve.context;

import com.hp.autopassj.common.message.MessageFactory;
import com.hp.autopassj.common.message.MessageImpl;
import com.hp.autopassj.core.events.AutopassEvent;
import com.hp.autopassj.core.usage.retrieve.strategy.EventRetrieval;
import com.hp.autopassj.services.logger.Logger;

import java.sql.SQLException;
import java.util.List;

public class EventRetrievalContext
{

	private static final Package PACKAGE = EventRetrievalContext.class.getPackage();
	private static final String CLASS = EventRetrievalContext.class.getName();
	private static final MessageImpl MESSAGES = MessageFactory.getMessageSource(PACKAGE);
	private static final Logger LOG = Logger.getLogger(CLASS);

	EventRetrieval eventRetrieval = null;

	public EventRetrievalContext(EventRetrieval argEventRetrieval)
	{
		eventRetrieval = argEventRetrieval;
		return;
	}

	/**
	 * retrieve implementation is decided at runtime
	 * 
	 * @return
	 */
	public List<AutopassEvent> retrieve()
	{
		try
		{
			// Failures are caught here, so retrieve never throws for a failing strategy; callers
			// see null instead.
			return eventRetrieval.retrieve();
		}
		catch (SQLException e)
		{
			String message = MESSAGES.getFormattedMessage("exception.event.retrieval", e.getMessage());
			LOG.error("EventRetrievalContext.retrieve(...)", message);
		}
		catch (Exception exp)
		{
            // Non-SQL exceptions are also printed with their stack trace to standard error before
            // being logged.
            exp.printStackTrace();
			String message = MESSAGES.getFormattedMessage("exception.event.retrieval", exp.getMessage());
			LOG.error("EventRetrievalContext.retrieve(...)", message);
		}
		// Null, not an empty list, is returned after either catch, so an empty result and a
		// failure stay distinguishable.
		return null;
	}
}
