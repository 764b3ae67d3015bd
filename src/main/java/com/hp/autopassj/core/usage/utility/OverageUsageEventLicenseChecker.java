/*
 * Handles both overage and usage events: call reads the license key in the way that fits the event
 * type and returns the event only if that key is in the given set, otherwise null.
 */
package com.hp.autopassj.core.usage.utility;

import com.hp.autopassj.core.events.AutopassEvent;
import com.hp.autopassj.core.events.EventType;
import com.hp.autopassj.core.events.OverageEvent;
import com.hp.autopassj.core.events.UsageEvent;

import java.util.Set;
import java.util.concurrent.Callable;

public class OverageUsageEventLicenseChecker implements Callable<AutopassEvent>{

	private AutopassEvent autopassEvent = null;
	private Set<String> licenseList = null;
	private Boolean licenseInList = false;
	
	public OverageUsageEventLicenseChecker(AutopassEvent argEvent, Set<String> arglicenseSet){
		this.autopassEvent = argEvent;
		this.licenseList = arglicenseSet;
	}
	
	@Override
	public AutopassEvent call() throws Exception {
		
		if( autopassEvent != null && licenseList != null && !licenseList.isEmpty() ) {
			String licenseKey = null;
			// The type is checked before casting, so any other event type leaves licenseKey null
			// and the event is rejected instead of raising ClassCastException.
			if( autopassEvent.getEventType() == EventType.OVERAGE_EVENT){
				OverageEvent overageEvent = (OverageEvent)autopassEvent;
				if( overageEvent != null ){
					licenseKey = overageEvent.getLicenseKey();
				}
			} else if( autopassEvent.getEventType() == EventType.USAGE_EVENT) {
				UsageEvent usageEvent = (UsageEvent)autopassEvent;
				if( usageEvent != null ){
					licenseKey = usageEvent.getLicenseKey();
				}
			}
			// A key read from either branch goes through this one membership test.
			if( licenseKey != null && licenseList.contains(licenseKey)){
				licenseInList = true;
			}
		}
		if( !licenseInList ){
			return null;	//Return NULL if the event doesn't belong to the given LicenseKeys
		} else {
			return autopassEvent;
		}
		
	}

}
