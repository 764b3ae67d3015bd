/*
 * Picks a retrieval strategy for one event type and runs it to read stored usage events from the
 * local database. getUsageEvents maps the event type to a concrete retrieval class. Every strategy
 * gets the database manager and schema fixed at construction, plus the feature set, date range and
 * event type given per call. License, consumption, release, cycle-info and usage retrievals also
 * get the crypto type and keys. The chosen strategy is wrapped in an EventRetrievalContext, whose
 * retrieve call runs it and turns any exception into a logged error and a null result.
 */
package com.hp.autopassj.core.usage.localdb;

import com.hp.autopassj.core.Feature;
import com.hp.autopassj.core.events.AutopassEvent;
import com.hp.autopassj.core.events.EventType;
import com.hp.autopassj.core.usage.retrieve.context.EventRetrievalContext;
import com.hp.autopassj.core.usage.retrieve.strategy.implementation.AbstractEventRetrieval;
import com.hp.autopassj.core.usage.retrieve.strategy.implementation.RetrieveConsumptionEvent;
import com.hp.autopassj.core.usage.retrieve.strategy.implementation.RetrieveCustomEventDataOnFeature;
import com.hp.autopassj.core.usage.retrieve.strategy.implementation.RetrieveFeatureActivationEvent;
import com.hp.autopassj.core.usage.retrieve.strategy.implementation.RetrieveFeatureCapacityChange;
import com.hp.autopassj.core.usage.retrieve.strategy.implementation.RetrieveFeatureExpiryEvent;
import com.hp.autopassj.core.usage.retrieve.strategy.implementation.RetrieveFloatingEvent;
import com.hp.autopassj.core.usage.retrieve.strategy.implementation.RetrieveInsufficientCapacityEvent;
import com.hp.autopassj.core.usage.retrieve.strategy.implementation.RetrieveLicenseEvent;
import com.hp.autopassj.core.usage.retrieve.strategy.implementation.RetrieveOverageEvent;
import com.hp.autopassj.core.usage.retrieve.strategy.implementation.RetrieveRelease;
import com.hp.autopassj.core.usage.retrieve.strategy.implementation.RetrieveUsageEvent;
import com.hp.autopassj.core.usage.retrieve.strategy.implementation.RetrieveVudCycleInfo;

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class HandleUsageEvents
{
	
	/**
	 * Schema name handed to every strategy; in AbstractConsumableEventRetrieval it prefixes the
	 * table names in the SQL text.
	 */
	private String               dbschema = null;
	private LocalDBManager ldbm = null;
	/**
	 * Crypto type and both keys are only forwarded to the strategies that decrypt stored license
	 * strings; the constructor always overwrites these initial values.
	 */
	private int enableCryptoType = 2;
	private String m_symmetricKey = null;
	/**
	 * The same stream instance is passed to each strategy built by this object, so all calls share
	 * it.
	 */
	private InputStream m_publicKey = null;

	/**
	 * Constructor
	 * 
	 * @param ldbm
	 * @param dbschema
	 * @param enableCryptoType
	 * @param argSymmetricKey
	 * @param argPublicKey
	 */
	public HandleUsageEvents(LocalDBManager ldbm, String dbschema, int enableCryptoType, String argSymmetricKey, InputStream argPublicKey)
	{
		// No argument is checked, so a null manager, schema or key reaches the strategies
		// unchanged.
		this.dbschema = dbschema;
		this.ldbm = ldbm;
		this.enableCryptoType = enableCryptoType;
		this.m_symmetricKey = argSymmetricKey;
		this.m_publicKey = argPublicKey;
		return;
	}


	/**
	 * <p>
	 * Get events from event type and filters
	 * <p>
	 * 
	 * @param argFeatureSet
	 * @param argFrom
	 * @param argTo
	 * @param eventType
	 * @return
	 */
	public List<AutopassEvent> getUsageEvents(Set<Feature> argFeatureSet, Date argFrom, Date argTo, EventType eventType)
	{
		List<AutopassEvent> autopassEventList = null;
		AbstractEventRetrieval retrieveEventImpl = null;

		// A null eventType makes this switch throw NullPointerException before any strategy
		// exists; that happens outside the context's catch, so it reaches the caller.
		switch (eventType)
		{
		// All five license types share one strategy and differ only in the eventType passed along.
		case LICENSE_ADDED:
		case LICENSE_DELETED:
		case LICENSE_ABOUT_TO_EXPIRE:
		case LICENSE_EXPIRY:
		case LICENSE_JUST_EXPIRED:
			retrieveEventImpl = new RetrieveLicenseEvent(ldbm, dbschema, argFeatureSet, argFrom, argTo, eventType, enableCryptoType, m_symmetricKey, m_publicKey);
			break;
		case IMPLICIT_FEATURE_EXPIRY:
		case EXPLICIT_FEATURE_EXPIRY:
			retrieveEventImpl = new RetrieveFeatureExpiryEvent(ldbm, dbschema, argFeatureSet, argFrom, argTo, eventType);
			break;
		case IMPLICIT_FEATURE_ACTIVATION:
		case EXPLICIT_FEATURE_ACTIVATION:
			retrieveEventImpl = new RetrieveFeatureActivationEvent(ldbm, dbschema, argFeatureSet, argFrom, argTo, eventType);
			break;
		case FEATURE_CAPACITY_CHANGED:
			retrieveEventImpl = new RetrieveFeatureCapacityChange(ldbm, dbschema, argFeatureSet, argFrom, argTo, eventType);
			break;
		// VUD, consumable and tracker consumption all map to RetrieveConsumptionEvent, and their
		// releases to RetrieveRelease; the kind travels only in eventType.
		case VUD_CONSUMPTION:
			retrieveEventImpl = new RetrieveConsumptionEvent(ldbm, dbschema, argFeatureSet, argFrom, argTo, eventType, enableCryptoType, m_symmetricKey, m_publicKey);
			break;
		// Peak consumption and cycle end both use RetrieveVudCycleInfo, as the VUD_CYCLE_END case
		// below does.
		case VUD_PEAK_CONSUMPTION:
			retrieveEventImpl = new RetrieveVudCycleInfo(ldbm, dbschema, argFeatureSet, argFrom, argTo, eventType, enableCryptoType, m_symmetricKey, m_publicKey);
			break;
		case VUD_RELEASE:
			retrieveEventImpl = new RetrieveRelease(ldbm, dbschema, argFeatureSet, argFrom, argTo, eventType, enableCryptoType, m_symmetricKey, m_publicKey);
			break;
		case VUD_CYCLE_END:
			retrieveEventImpl = new RetrieveVudCycleInfo(ldbm, dbschema, argFeatureSet, argFrom, argTo, eventType, enableCryptoType, m_symmetricKey, m_publicKey);
			break;
		case CONSUMABLE_CONSUMPTION:
			retrieveEventImpl = new RetrieveConsumptionEvent(ldbm, dbschema, argFeatureSet, argFrom, argTo, eventType, enableCryptoType, m_symmetricKey, m_publicKey);
			break;
		case CONSUMABLE_RELEASE:
			retrieveEventImpl = new RetrieveRelease(ldbm, dbschema, argFeatureSet, argFrom, argTo, eventType, enableCryptoType, m_symmetricKey, m_publicKey);
			break;
		case TRACKER_CONSUMPTION:
			retrieveEventImpl = new RetrieveConsumptionEvent(ldbm, dbschema, argFeatureSet, argFrom, argTo, eventType, enableCryptoType, m_symmetricKey, m_publicKey);
			break;
		case TRACKER_RELEASE:
			retrieveEventImpl = new RetrieveRelease(ldbm, dbschema, argFeatureSet, argFrom, argTo, eventType, enableCryptoType, m_symmetricKey, m_publicKey);
			break;
		// Floating, commuter and remote-commuter types fall through the empty cases to one
		// RetrieveFloatingEvent, which gets no crypto settings.
		case FLOATING_CHECKOUT:
		case FLOATING_CHECKIN:
		case FLOATING_RENEW:
		case FLOATING_REVOKE:
			// commuter
		case COMMUTER_CHECKOUT:
		case COMMUTER_CHECKIN:
		case COMMUTER_RENEW:
			// remote commuter
		case REMOTE_COMMUTER_CHECKOUT:
		case REMOTE_COMMUTER_CHECKIN:
		case REMOTE_COMMUTER_LICENSE_ADDED:
			retrieveEventImpl = new RetrieveFloatingEvent(ldbm, dbschema, argFeatureSet, argFrom, argTo, eventType);
			break;
		case CUSTOM:
			retrieveEventImpl = new RetrieveCustomEventDataOnFeature(ldbm, dbschema, argFeatureSet, argFrom, argTo, eventType);
			break;
		case INSUFFICIENT_CAPACITY:
			retrieveEventImpl = new RetrieveInsufficientCapacityEvent(ldbm, dbschema, argFeatureSet, argFrom, argTo, eventType);
			break;
		case USAGE_EVENT:
			retrieveEventImpl = new RetrieveUsageEvent(ldbm, dbschema, argFeatureSet, argFrom, argTo, eventType, enableCryptoType, m_symmetricKey, m_publicKey);
			break;
		case OVERAGE_EVENT:
			retrieveEventImpl = new RetrieveOverageEvent(ldbm, dbschema, argFeatureSet, argFrom, argTo, eventType);
			break;
		// A type with no case leaves retrieveEventImpl null; the context is still built, and its
		// retrieve fails inside its own try, logs the error and returns null.
		default:
			break;

		}
		// A new context is built per call, so nothing is kept between calls; the list comes back
		// as the strategy returned it, or null if it threw.
		EventRetrievalContext contextImplementation = new EventRetrievalContext(retrieveEventImpl);
		autopassEventList = contextImplementation.retrieve();
		return autopassEventList;
	}
}
