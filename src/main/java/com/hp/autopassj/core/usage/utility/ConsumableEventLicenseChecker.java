/*
 * Filters a consumable event by license: the Callable returns the event when any VUD license cycle
 * entry it carries has a raw license string in the given key set, and null otherwise, so a caller
 * can submit it to an executor and test the Future's result for null.
 */
package com.hp.autopassj.core.usage.utility;

import com.hp.autopassj.core.events.AutopassEvent;
import com.hp.autopassj.core.events.ConsumableEvent;
import com.hp.autopassj.core.license.VUDLicenseCycleUsageInfo;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class ConsumableEventLicenseChecker implements Callable<AutopassEvent>{

	private AutopassEvent autopassEvent = null;
	private Set<String> licenseList = null;
	private Boolean licenseInList = false;
	
	public ConsumableEventLicenseChecker(AutopassEvent argEvent, Set<String> arglicenseSet){
		this.autopassEvent = argEvent;
		this.licenseList = arglicenseSet;
	}
	
	@Override
	public AutopassEvent call() throws Exception {
		
		// A null event, or a null or empty key set, skips the search and leaves the flag false, so
		// call returns null.
		if( autopassEvent != null && licenseList != null && !licenseList.isEmpty() ) {
			ConsumableEvent consEvent = (ConsumableEvent)autopassEvent;
			if( consEvent != null ){			
				List <VUDLicenseCycleUsageInfo> vudUsage = consEvent.getVUDLicenseCycleUsageInfoList();
				if( vudUsage != null ){
					for(VUDLicenseCycleUsageInfo curVud : vudUsage){
						if( curVud.getVUDLicense() != null ){
							String licenseKey = curVud.getVUDLicense().getRawLicense();
							if( licenseKey != null && licenseList.contains(licenseKey)){
								licenseInList = true;
								break;
							}
						}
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
