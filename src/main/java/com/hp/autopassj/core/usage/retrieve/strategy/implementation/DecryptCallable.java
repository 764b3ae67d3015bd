/*
 * Decrypts a set of license strings into License objects when call() runs, typically on an
 * executor. Each string is first decrypted with the configured crypto type, and with the symmetric
 * key and public key when either is supplied. If decryption throws, the string is parsed as a
 * floating license instead, and strings that fail both ways are logged and skipped. The licenses
 * are collected into a set that is returned cast to the caller's type.
 */
package com.hp.autopassj.core.usage.retrieve.strategy.implementation;

import com.hp.autopassj.common.message.MessageFactory;
import com.hp.autopassj.common.message.MessageImpl;
import com.hp.autopassj.common.util.StringUtils;
import com.hp.autopassj.core.license.License;
import com.hp.autopassj.core.license.server.FloatingLicense;
import com.hp.autopassj.exception.license.InvalidLicenseException;
import com.hp.autopassj.services.crypto.HPCrypto;
import com.hp.autopassj.services.logger.Logger;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * An implementation class which implements a Callable interface and decrypt the license.
 */
public class DecryptCallable<T> implements Callable<T>{

	// class level constants
   private static final Package PACKAGE = DecryptCallable.class.getPackage();
   private static final String CLASS = DecryptCallable.class.getName();
   private static final MessageImpl MESSAGES = MessageFactory.getMessageSource(PACKAGE);
   private static final Logger LOG = Logger.getLogger(CLASS);
    
   public static int DEFAULT_LICENSE_LIST_SIZE = 10;
   
   Set<String> licenseSet;   
   
   /**
    * The initial value is always replaced by the constructor argument.
    */
   private int enableCryptoType = 2;
   
   private String symmetricKey = null;
   
   private InputStream publicKey = null;
   /**
    * @param licenseSet, enable crypto setting, symmetricKey and publicKey.
    * */
   public DecryptCallable(Set<String> licenseSet, int enableCryptoType, String argSymmetricKey, InputStream argPublicKey){
	   this.licenseSet = licenseSet;
	   this.enableCryptoType = enableCryptoType;
	   this.symmetricKey = argSymmetricKey;
	   this.publicKey = argPublicKey;
   }
   
   /**
    * @return <T> set. 
    */
   @Override
   public T call() throws Exception {
	   Set<License> licenseSets = new HashSet<License>();
	   for(String curStrLic : licenseSet){
			License curLic = null;
	        try{
	        	// The key-less overload runs only when the symmetric key is null or whitespace and
	        	// the public key is null; if either one is present, both are passed on, even if
	        	// the other is null.
	        	if(   StringUtils.isNullOrWhitespace(symmetricKey) 
	        		&& publicKey == null)
	        		curLic = HPCrypto.decryptLicense(curStrLic, enableCryptoType);	        	       		
	            else
	            	curLic = HPCrypto.decryptLicense(curStrLic, enableCryptoType, 
                                                 symmetricKey, publicKey);
	        }catch(Exception e){ // if unable to decrypt 
	        	// Any exception from decryption leads here. Only InvalidLicenseException from the
	        	// floating-license parse is caught; other exceptions propagate out of call().
	        	try{
	        	    curLic = new FloatingLicense(curStrLic);
	        	}catch(InvalidLicenseException exp){
	        	    String message = MESSAGES.getFormattedMessage("exception.invalid.license", curStrLic);
	        		LOG.error("RetrieveLicenseUsageEvent.getFeatureListForLicense(...)",message);
	        		// Skips the string so that one bad license does not stop the remaining ones.
	        		continue;
	        	}
	        }
							
	        if(curLic != null){
	        	licenseSets.add(curLic);
	        }
        }//for loop end
	    // An unchecked cast: the caller's T must accept a Set<License>, or the ClassCastException
	    // surfaces where the caller uses the result.
	    return (T)licenseSets;
   }

}
