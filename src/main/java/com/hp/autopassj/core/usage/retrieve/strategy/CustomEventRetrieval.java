package com.hp.autopassj.core.usage.retrieve.strategy;

import com.hp.autopassj.core.events.CustomEvent;

import java.util.List;

/**
 * Implementations may throw; CustomEventRetrievalContext logs failures and returns null.
 */
public interface CustomEventRetrieval
{

	/**
	 * Return List of events
	 * @return
	 * @throws Exception 
	 */
	List<CustomEvent> retrieve() throws Exception;
}
