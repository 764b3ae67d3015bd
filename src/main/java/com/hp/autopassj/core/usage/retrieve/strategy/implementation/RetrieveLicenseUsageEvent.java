/*
 * Collects license-related events (VUD cycle end, overage, usage, floating, commuter and license
 * lifecycle) from the local database and keeps only those the supplied licenses account for.
 * retrieve first trims the requested event types to the accepted list. It then decrypts the
 * license strings in parallel chunks to learn which features they cover, and asks
 * HandleUsageEvents for each type's events on those features within the date range. Each event is
 * handed to a checker task, chosen by its type, on a cached thread pool together with the license
 * set. The non-null results of the finished tasks form the returned list.
 */
package com.hp.autopassj.core.usage.retrieve.strategy.implementation;

import com.hp.autopassj.common.message.MessageFactory;
import com.hp.autopassj.common.message.MessageImpl;
import com.hp.autopassj.core.Feature;
import com.hp.autopassj.core.events.AutopassEvent;
import com.hp.autopassj.core.events.EventType;
import com.hp.autopassj.core.license.License;
import com.hp.autopassj.core.usage.localdb.HandleUsageEvents;
import com.hp.autopassj.core.usage.localdb.LocalDBManager;
import com.hp.autopassj.core.usage.utility.ConsumableEventLicenseChecker;
import com.hp.autopassj.core.usage.utility.FloatingEventLicenseChecker;
import com.hp.autopassj.core.usage.utility.LicenseEventLicenseChecker;
import com.hp.autopassj.core.usage.utility.OverageUsageEventLicenseChecker;
import com.hp.autopassj.services.logger.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * This class will be responsible for filtering License Based Event Types:
 * VUD_CYCLE_END, OVERAGE_EVENT, USAGE_EVENT, FLOATING, COMMUTER, LICENSE
 */

public class RetrieveLicenseUsageEvent extends AbstractEventRetrieval {
	private final static Package PACKAGE = RetrieveLicenseUsageEvent.class.getPackage();
	private final static String CLASS = RetrieveLicenseUsageEvent.class.getName();
	private static final MessageImpl MESSAGES;
	private static final Logger LOG;
	static {
		MESSAGES = MessageFactory.getMessageSource(PACKAGE);
		LOG = Logger.getLogger(CLASS);
	}
	
	
	
	/**
	 * Filled by retrieve with the checker tasks' non-null results and returned as is.
	 */
	List<AutopassEvent> resultList = new ArrayList<AutopassEvent>();
	private static ExecutorService usageLicenseFilterExecutor = null;
	/**
	 * Futures of the submitted checker tasks, one per non-null event of a handled type; because
	 * they sit in a HashSet, results are read in no fixed order and the returned list need not
	 * follow the database order.
	 */
	Set<Future<AutopassEvent>> setFuture = new HashSet<Future<AutopassEvent>>();
	/**
	 * Event types this class accepts, filled once by the static block below; any requested type
	 * not in it is removed before querying.
	 */
	private static List<EventType> validLicenseEventTypes = new ArrayList<EventType>();
	private Set<EventType> eventTypesToRetrieve = null;
	private HandleUsageEvents handleUsageEvents = null;
	/**
	 * The constructor replaces this default with the caller's set, which is both decrypted for
	 * features and given to every checker task.
	 */
	private Set<String> licenseSet = Collections.synchronizedSet(new HashSet<String>());
	private int enableCryptoType = 2;
	private String symmetricKey = null;
	private InputStream publicKey = null;

	public RetrieveLicenseUsageEvent(LocalDBManager ldbm, Set<EventType> eventTypesToRetrieve, Set<String> licenseSet,
			String argDBSchema, Date argFrom, Date argTo, int enableCryptoType, String argSymmetricKey,
			InputStream argPublicKey) {
		// No feature set or single event type goes to the base class: retrieve derives features
		// from the licenses and loops over eventTypesToRetrieve itself.
		super(ldbm, argDBSchema, null, argFrom, argTo, null);
		this.eventTypesToRetrieve = eventTypesToRetrieve;
		this.licenseSet = licenseSet;
		this.enableCryptoType = enableCryptoType;
		this.symmetricKey = argSymmetricKey;
		this.publicKey = argPublicKey;
		handleUsageEvents = new HandleUsageEvents(ldbm, super.getDbschema(), enableCryptoType, argSymmetricKey,
				argPublicKey);

	}

	static {
		validLicenseEventTypes.add(EventType.VUD_CYCLE_END);
		validLicenseEventTypes.add(EventType.OVERAGE_EVENT);
		validLicenseEventTypes.add(EventType.USAGE_EVENT);
		validLicenseEventTypes.add(EventType.FLOATING_CHECKOUT);
		validLicenseEventTypes.add(EventType.FLOATING_CHECKIN);
		validLicenseEventTypes.add(EventType.FLOATING_RENEW);
		validLicenseEventTypes.add(EventType.FLOATING_REVOKE);
		validLicenseEventTypes.add(EventType.COMMUTER_CHECKOUT);
		validLicenseEventTypes.add(EventType.COMMUTER_CHECKIN);
		validLicenseEventTypes.add(EventType.COMMUTER_RENEW);
		validLicenseEventTypes.add(EventType.REMOTE_COMMUTER_CHECKOUT);
		validLicenseEventTypes.add(EventType.REMOTE_COMMUTER_CHECKIN);
		validLicenseEventTypes.add(EventType.LICENSE_ADDED);
		validLicenseEventTypes.add(EventType.LICENSE_DELETED);
		validLicenseEventTypes.add(EventType.LICENSE_EXPIRY);
		validLicenseEventTypes.add(EventType.LICENSE_ABOUT_TO_EXPIRE);
		validLicenseEventTypes.add(EventType.LICENSE_JUST_EXPIRED);
	}

	@Override
	public List<AutopassEvent> retrieve() throws Exception {
		List<AutopassEvent> tempResultList = new ArrayList<AutopassEvent>();

		// This removes unsupported types from eventTypesToRetrieve, which is the caller's own set,
		// so the caller sees it shrink; if no type remains, null is returned rather than an empty
		// list.
		filterValidLicenseEventTypes();

		if (eventTypesToRetrieve.isEmpty()) {
			return null;
		}

		// get feature list from the licenses in the license set
		Set<Feature> curFeatList = getFeatureListForLicense(licenseSet);

		// Runs one database query per remaining type, all with the same feature set and range, and
		// concatenates the results before any filtering.
		for (EventType eventType : eventTypesToRetrieve) {
			tempResultList.addAll(handleUsageEvents.getUsageEvents(curFeatList, super.getFrom(), super.getTo(), eventType));
		}

		// OK, let's filter result list now

		if (tempResultList.isEmpty() == false) {
			// The pool must exist before filterResultBasedOnLicense submits to it, so it is
			// created here on each call that has events to filter.
			usageLicenseFilterExecutor = Executors.newCachedThreadPool();
			filterResultBasedOnLicense(tempResultList);

			if (this.setFuture != null && setFuture.isEmpty() == false) {
				// get blocks until each task ends; a task that threw is skipped, and a null result
				// is left out.
				for (Future<AutopassEvent> futureEvent : this.setFuture) {
					try {
						AutopassEvent currentEvent = futureEvent.get();
						if (currentEvent != null) {
							resultList.add(currentEvent);
						}
					} catch (Exception e) {
						continue;
					}
				}
			}
			usageLicenseFilterExecutor.shutdown();
			usageLicenseFilterExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
		}
		return resultList;
	}

	private void filterResultBasedOnLicense(List<AutopassEvent> tempResultList) {

		for (AutopassEvent curEvent : tempResultList) {
			if (curEvent == null) {
				continue;
			}
			// Each group of event types gets its own checker class, all given the same license
			// set; an event whose type matches no case gets no task and so is never returned.
			switch (curEvent.getEventType()) {
			case VUD_CYCLE_END:
				ConsumableEventLicenseChecker check = new ConsumableEventLicenseChecker(curEvent, licenseSet);
				Future<AutopassEvent> consumableFuture = usageLicenseFilterExecutor.submit(check);
				setFuture.add(consumableFuture);
				break;
			case OVERAGE_EVENT:
			case USAGE_EVENT:
				OverageUsageEventLicenseChecker overageUsagecheck = new OverageUsageEventLicenseChecker(curEvent,
						licenseSet);
				Future<AutopassEvent> future = usageLicenseFilterExecutor.submit(overageUsagecheck);
				setFuture.add(future);
				break;
			case FLOATING_CHECKOUT:
			case FLOATING_CHECKIN:
			case FLOATING_RENEW:
			case FLOATING_REVOKE:
			case COMMUTER_CHECKOUT:
			case COMMUTER_CHECKIN:
			case COMMUTER_RENEW:
			case REMOTE_COMMUTER_CHECKOUT:
			case REMOTE_COMMUTER_CHECKIN:
				FloatingEventLicenseChecker floatingCheck = new FloatingEventLicenseChecker(curEvent, licenseSet);
				Future<AutopassEvent> floatingFuture = usageLicenseFilterExecutor.submit(floatingCheck);
				setFuture.add(floatingFuture);
				break;
			case LICENSE_ADDED:
			case LICENSE_DELETED:
			case LICENSE_EXPIRY:
			case LICENSE_ABOUT_TO_EXPIRE:
			case LICENSE_JUST_EXPIRED:
				LicenseEventLicenseChecker licenseEventCheck = new LicenseEventLicenseChecker(curEvent, licenseSet);
				Future<AutopassEvent> licenseFuture = usageLicenseFilterExecutor.submit(licenseEventCheck);
				setFuture.add(licenseFuture);
				break;
			default:
				break;
			}
		}
	}

	private void filterValidLicenseEventTypes() {
		// Iterator.remove lets the set shrink while it is being walked; removing through the set
		// directly inside the loop would throw ConcurrentModificationException.
		Iterator<EventType> eventTypeIterator = this.eventTypesToRetrieve.iterator();
		while (eventTypeIterator.hasNext()) {
			if (validLicenseEventTypes.contains(eventTypeIterator.next()) == false) {
				eventTypeIterator.remove();
			}
		}
	}

	private Set<Feature> getFeatureListForLicense(Set<String> licenseSet) {
		Set<Feature> retFeatSet = new HashSet<Feature>();

		
		// An empty license set yields no features and also avoids a fixed pool of zero threads,
		// which Executors rejects with IllegalArgumentException.
		if(licenseSet.size()==0)
			return retFeatSet;
		
		/*
		 * Split the licenses into chunks of DEFAULT_LICENSE_LIST_SIZE; each
		 * chunk is decrypted by its own task.
		 */
		int eachLicListSize = DecryptCallable.DEFAULT_LICENSE_LIST_SIZE;
		int nThreads;
		Iterator<String> licenseIterator = null;
		nThreads = 0;
		if (licenseSet.size() > 0) {
			// The count is one task per full chunk plus one: for a chunk size of 10, 25 licenses
			// give 25/10+1 = 3 tasks of 10, 10 and 5, and 20 licenses also give 3 tasks, the last
			// with an empty subset.
			nThreads = (licenseSet.size() / eachLicListSize) + 1;
			licenseIterator = licenseSet.iterator();
		}

		ExecutorService executorService = Executors.newFixedThreadPool(nThreads);
		List<Callable<Object>> callableList = new ArrayList<Callable<Object>>(); // instantiate collection
		for (int i = 0; i < nThreads; i++) {
			Set<String> licenseSubSet = new HashSet<String>();
			for (int j = 0; j < eachLicListSize; j++) {
				if (licenseIterator.hasNext()) {
					licenseSubSet.add(licenseIterator.next());
				}
			}

			callableList.add(new DecryptCallable(licenseSubSet, this.enableCryptoType, this.symmetricKey,
					this.publicKey));
		}

		try {
			// invokeAll waits for every task; each result is a set of decrypted licenses, and each
			// license's feature ID and version become a Feature.
			for (Future<Object> result : executorService.invokeAll(callableList)) {
				Set<License> license = (Set<License>) result.get();
				for (License curLic : license) {
					retFeatSet.add(new Feature(curLic.getFeatureID(), curLic.getFeatureVersion()));
				}
			}
		} catch (InterruptedException e) {
			// If waiting is interrupted or any task fails, the features gathered from earlier
			// futures are returned as they are.
			e.printStackTrace();
			return retFeatSet;
		} catch (ExecutionException e) {
			e.printStackTrace();
			return retFeatSet;
		} finally {
			// The pool is shut down on every path, including the early returns.
			executorService.shutdown();
		}
		return retFeatSet;
	}

}
