/*
 * Selects a license event when at least one of its associated licenses has a raw license string in
 * the supplied key set; call then returns the event, and otherwise returns null, including for a
 * null event or a null or empty set.
 */
package com.hp.autopassj.core.usage.utility;

import com.hp.autopassj.core.events.AutopassEvent;
import com.hp.autopassj.core.events.LicenseEvent;
import com.hp.autopassj.core.license.License;

import java.util.Set;
import java.util.concurrent.Callable;

public class LicenseEventLicenseChecker implements Callable<AutopassEvent>{

	private AutopassEvent autopassEvent = null;
	private Set<String> licenseList = null;
	private Boolean licenseInList = false;
	
	public LicenseEventLicenseChecker(AutopassEvent argEvent, Set<String> arglicenseSet){
		this.autopassEvent = argEvent;
		this.licenseList = arglicenseSet;
	}
	
	@Override
	public AutopassEvent call() throws Exception {
		
		if( autopassEvent != null && licenseList != null && !licenseList.isEmpty() ) {
			LicenseEvent licenseEvent = (LicenseEvent)autopassEvent;
			if( licenseEvent != null && licenseEvent.getAssociatedLicenses() != null ){
				// The loop has no break, so every associated license is checked even after a
				// match, with the same outcome.
				for(License lic : licenseEvent.getAssociatedLicenses()){
					String licenseKey = lic.getRawLicense();
					if( licenseKey != null && licenseList.contains(licenseKey)){
						licenseInList = true;
					}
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
