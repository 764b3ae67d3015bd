package com.hp.autopassj.core.usage.retrieve.strategy;

import com.hp.autopassj.core.events.AutopassEvent;

import java.util.List;

/**
 * Implementations may throw; EventRetrievalContext logs failures and returns null.
 */
public interface EventRetrieval
{

	/**
	 * Return List of events
	 * @return
	 * @throws Exception 
	 */
	List<AutopassEvent> retrieve() throws Exception;
}
