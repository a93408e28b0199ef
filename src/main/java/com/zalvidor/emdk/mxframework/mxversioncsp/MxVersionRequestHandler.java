/*
 * Turns each request XML string from the MX framework into a response XML string. A request first
 * passes the caller check and the DSD-Version check on the service, then takes one of two paths. A
 * request naming a Version parm gets this package's versionName. Any other request must carry
 * exactly one characteristic-query, which must be MX, and gets the service's canned response.
 * Every reply, success or error, has its MX DSD-Version set to 4.2 before it is turned back into a
 * string, and processRequestWithExtras only updates the debug flag and then delegates.
 */
package com.zalvidor.emdk.mxframework.mxversioncsp;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.zalvidor.emdk.mxframework.CspRequestBinder;
import com.zalvidor.emdk.xml.EMDKXml;
import com.zalvidor.emdk.xml.EMDKXmlUtils;

import java.util.Arrays;
import java.util.Map;

class MxVersionRequestHandler extends CspRequestBinder {

	final MxVersionCSPService mService;
	
	MxVersionRequestHandler(MxVersionCSPService service) {
		super();
		mService = service;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalvidor.emdk.mxframework.CspRequestBinder#processRequest(java.lang.String)
	 */
	@Override
	public String processRequest(String request) {
		EMDKXml emdkXml;

		// Check for caller authentication - assumes that the framework is the only expected client
		if (!mService.isCallerAuthorized()) {
			// Unauthorized access to the Service
			return mService.lastError;
		}
		
		if(LogSettings.debug) {
			Log.d("MxVersionCSPService", "processXML: received Mx framework request: sRequest="+request);
		}

		// Check if the incoming request contains DSD-Version, and if so then verify if it is valid
		// or not
		emdkXml = new EMDKXml(request);
		// On failure the check has just written lastError; that error XML is parsed again so the
		// DSD-Version can be stamped on it.
		if (!MxVersionCSPService.isDsdVersionSupported(mService, emdkXml)) {
			// Return XML response containing Error message
			return EMDKXmlUtils.setDsdVersion(new EMDKXml(mService.lastError), "MX","4.2")
					.toString();
		}

		// The request is stamped with DSD-Version 4.2 before its parm names are read.
		emdkXml = EMDKXmlUtils.setDsdVersion(emdkXml, "MX","4.2");
		
		if(LogSettings.debug) {
			Log.d("MxVersionCSPService", "processXML: received Mx framework request: sRequest="+request);
		}
						
		String[] sCharacteristics = EMDKXmlUtils.getParmNames(emdkXml, "MX");
		if (true == Arrays.asList(sCharacteristics).contains("Version")) {
			try {
				PackageManager mPackageManager = mService.getPackageManager();
				// Flags of 0 ask for no extra package data; a missing package makes getPackageInfo
				// throw, which lands in the catch below.
				PackageInfo mPackageInfo = mPackageManager.getPackageInfo(mService.getPackageName(), 0);
				
				String characteristic = "Version";
				String param = mPackageInfo.versionName;
				
				String [] keyNames = {characteristic};
				String [] keyValues = {param};
				String [] sDataDefaultList = {null};
				
				// A null versionName is turned into an exception so it gets the same error
				// response as a failed package lookup.
				if(keyValues[0] == null) {// no version name to return
					throw new Exception();
				}
				
				EMDKXml response = EMDKXmlUtils.buildResponse(null, "MX",null, keyNames, keyValues, sDataDefaultList);
				return EMDKXmlUtils.setDsdVersion(response, "MX","4.2").toString() ;
				
			} catch (Exception e) {
				String sReason = "Could not return version";
				// Every parm value is blanked and the MX characteristic is marked with the reason
				// before a parm error for Version is built from it.
				emdkXml = EMDKXmlUtils.setParmValues(emdkXml, sCharacteristics, new String[] {""});// Empty all characteristics
				EMDKXml emdkXmlResponse;
				// Mark the response with a proper error message
				emdkXmlResponse = EMDKXmlUtils.setCharacteristicError(emdkXml, "MX",(sReason));
				// This local shadows the service's static lastError, so the field keeps whatever
				// it held before.
				String lastError = EMDKXmlUtils
						.createParmErrorResponse(emdkXmlResponse, "MX","Version", "",sReason);
				if(LogSettings.debug) Log.d("MxVersionCSPService", "processXML: sError = " + lastError);
				return EMDKXmlUtils.setDsdVersion(new EMDKXml(lastError), "MX","4.2")
						.toString();
			}
		} else {
			
			    String characteristic = "MX";

				String sCharacteristic = null;
				int iNumberOfCharacteristics = 0;
				String[] sCharacteristicsMustFollow = EMDKXmlUtils.getCharacteristicQueries(emdkXml);
				if (sCharacteristicsMustFollow != null) {
					iNumberOfCharacteristics = sCharacteristicsMustFollow.length;
					// An empty query list leaves sCharacteristic null and the count at zero, which
					// the count check below rejects as "0 characteristic-query found!".
					if (iNumberOfCharacteristics > 0) {
						sCharacteristic = sCharacteristicsMustFollow[0];
					}
				} else {
					// There are no characteristic-query tags
					String lastError = EMDKXmlUtils.createErrorResponse(emdkXml, "MX","No characteristic-query found!");
					Log.e("MxVersionCSPService", "processXML: sError = " + lastError);
					return EMDKXmlUtils.setDsdVersion(new EMDKXml(lastError), "MX","4.2")
							.toString();
				}

				// Exactly one query is accepted; two queries produce "2 characteristic-query
				// found!".
				if (iNumberOfCharacteristics != 1) {
					// Incorrect number of params
					String lastError = EMDKXmlUtils.createErrorResponse(emdkXml, "MX",iNumberOfCharacteristics
							+ " characteristic-query found!");
					Log.e("MxVersionCSPService", "processXML: sError = " + lastError);
					return EMDKXmlUtils.setDsdVersion(new EMDKXml(lastError), "MX","4.2")
							.toString();
				}

				// Only the MX characteristic is handled here
				if (sCharacteristic.equals(characteristic)) {
					// Return Response containing extras
					if(LogSettings.debug) {
						Log.d("MxVersionCSPService",
								"processXML: mMxVersionCSPSResponseString = " + mService.responseString);
					}
					// The canned response read at service creation is returned unchanged apart
					// from its DSD-Version.
					return EMDKXmlUtils.setDsdVersion(new EMDKXml(mService.responseString), "MX","4.2").toString();
				} else {
					// Incorrect characteristic specified
					String lastError = EMDKXmlUtils.createErrorResponse(emdkXml, "MX","Error: TLC is not MX.");
					Log.e("MxVersionCSPService", "processXML: sError = " + lastError);
					return EMDKXmlUtils.setDsdVersion(new EMDKXml(lastError), "MX","4.2")
							.toString();
				}
			 
		}
	}

	@Override
	public String processRequestWithExtras(String request, Map mapExtra) {
		if (mapExtra != null) {
			String logD=(String)mapExtra.get("LogD");
			// A LogD value of "true" in any case turns debug logging on, any other non-null value
			// turns it off, and a missing key leaves it unchanged. The setting is static, so it
			// also holds for later requests.
			if(logD!=null && Boolean.parseBoolean(logD)==true){
				LogSettings.debug=true;
 			}else if(logD!=null && Boolean.parseBoolean(logD)==false){
 				LogSettings.debug=false;
 			}
		}
		
		if (LogSettings.debug) {
			Log.d("MxVersionCSPService", "processXmlRequest: received Mx framework request: sRequest="+ request + ", mapExtra=" + mapExtra);
		}

		return processRequest(request);
	}

}
