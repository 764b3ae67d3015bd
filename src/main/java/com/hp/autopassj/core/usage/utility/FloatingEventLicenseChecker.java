/*
 * Checks whether a floating event's license belongs to a given set of raw license keys, returning
 * the event from call on a match and null otherwise.
 */
package com.hp.autopassj.core.usage.utility;

import com.hp.autopassj.core.events.AutopassEvent;
import com.hp.autopassj.core.events.FloatingEvent;

import java.util.Set;
import java.util.concurrent.Callable;

public class FloatingEventLicenseChecker implements Callable<AutopassEvent>{

	private AutopassEvent autopassEvent = null;
	private Set<String> licenseList = null;
	private Boolean licenseInList = false;
	
	public FloatingEventLicenseChecker(AutopassEvent argEvent, Set<String> arglicenseSet){
		this.autopassEvent = argEvent;
		this.licenseList = arglicenseSet;
	}
	
	@Override
	public AutopassEvent call() throws Exception {
		
		if( autopassEvent != null && licenseList != null && !licenseList.isEmpty() ) {
			// The event must be a FloatingEvent; any other subtype makes this cast throw
			// ClassCastException out of call.
			FloatingEvent floatingEvent = (FloatingEvent) autopassEvent;
			// Events without floating license details, or whose raw license is null, count as not
			// matching.
			if( floatingEvent != null && floatingEvent.getFloatingLicenseDetails() != null ){
				String licenseKey = floatingEvent.getFloatingLicenseDetails().getRawLicense();
				if( licenseKey != null && licenseList.contains(licenseKey)){
					licenseInList = true;
				}
			}
		} 
		if( !licenseInList ){
			return null;	//Return NULL if the event doesn't belong to the given LicenseKeys
		} else {
			return autopassEvent;
		}
		
	}

}
