/*
 * Turns each request XML string from the MX framework into a response XML string. A request first
 * passes the caller check and the DSD-Version check on the service, then takes one of two paths. A
 * request naming a Version parm gets this package's versionName. Any other request must carry
 * exactly one characteristic-query, which must be MX, and gets the service's canned response.
 * Every reply, success or error, has its MX DSD-Version set to 4.2 before it is turned back into a
 * string, and processXmlRequest only updates the debug flag and then delegates.
 */
package com.zalvidor.emdk.mxframework.mxversioncsp;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.zalvidor.emdk.mxframework.CspBinder;
import com.zalvidor.emdk.xml.XmlDocument;
import com.zalvidor.emdk.xml.CharacteristicXmlUtils;

import java.util.Arrays;
import java.util.Map;

class MxVersionRequestHandler extends CspBinder {

	final MxVersionCSPService mService;
	
	MxVersionRequestHandler(MxVersionCSPService service) {
		super();
		mService = service;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalvidor.emdk.mxframework.CspBinder#processXML(java.lang.String)
	 */
	@Override
	public synchronized String processXML(String request) {
		XmlDocument emdkXml;

		// Check for caller authentication - assumes that the framework is the only expected client
		if (!mService.isCallerAuthorized()) {
			// Unauthorized access to the Service
			return MxVersionCSPService.lastError;
		}
		
		if(LogFlags.debug) {
			Log.d("MxVersionCSPService", "processXML: received Mx framework request: sRequest="+request);
		}

		// Check if the incoming request contains DSD-Version, and if so then verify if it is valid
		// or not
		emdkXml = new XmlDocument(request);
		// On failure the check has just written lastError; that error XML is parsed again so the
		// DSD-Version can be stamped on it.
		if (!MxVersionCSPService.isDsdVersionSupported(mService, emdkXml)) {
			// Return XML response containing Error message
			return CharacteristicXmlUtils.updateValue(new XmlDocument(MxVersionCSPService.lastError), "MX","4.2")
					.toString();
		}

		// The request is stamped with DSD-Version 4.2 before its parm names are read.
		emdkXml = CharacteristicXmlUtils.updateValue(emdkXml, "MX","4.2");
		
		if(LogFlags.debug) {
			Log.d("MxVersionCSPService", "processXML: received Mx framework request: sRequest="+request);
		}
						
		String[] sParamNames = CharacteristicXmlUtils.getParamNames(emdkXml, "MX");
		// getParamNames gives null when no element is MX, as for a query of another type.
		if (sParamNames != null && Arrays.asList(sParamNames).contains("Version")) {
			try {
				PackageManager packageManager = mService.getPackageManager();
				// Flags of 0 ask for no extra package data; a missing package makes getPackageInfo
				// throw, which lands in the catch below.
				PackageInfo packageInfo = packageManager.getPackageInfo(mService.getPackageName(), 0);
				
				String [] keyNames = {"Version"};
				String [] keyValues = {packageInfo.versionName};
				String [] sDataDefaultList = {null};
				
				// A null versionName is turned into an exception so it gets the same error
				// response as a failed package lookup.
				if(keyValues[0] == null) {// no version name to return
					throw new Exception();
				}
				
				XmlDocument response = CharacteristicXmlUtils.buildDocument(null, "MX",null, keyNames, keyValues, sDataDefaultList);
				return CharacteristicXmlUtils.updateValue(response, "MX","4.2").toString() ;
				
			} catch (Exception e) {
				String sReason = "Could not return version";
				// Every parm value is blanked and the MX characteristic is marked with the reason
				// before a parm error for Version is built from it.
				emdkXml = CharacteristicXmlUtils.applyEdits(emdkXml, sParamNames, new String[] {""});// Empty all params
				// Mark the response with a proper error message
				XmlDocument emdkXmlResponse = CharacteristicXmlUtils.rewrite(emdkXml, "MX", sReason);
				String sError = CharacteristicXmlUtils
						.renderFiltered(emdkXmlResponse, "MX","Version", "",sReason);
				if(LogFlags.debug) Log.d("MxVersionCSPService", "processXML: sError = " + sError);
				return CharacteristicXmlUtils.updateValue(new XmlDocument(sError), "MX","4.2")
						.toString();
			}
		} else {
			
				String sCharacteristic = null;
				int iNumberOfCharacteristics = 0;
				String[] sQueries = CharacteristicXmlUtils.listQueries(emdkXml);
				if (sQueries != null) {
					iNumberOfCharacteristics = sQueries.length;
					// An empty query list leaves sCharacteristic null and the count at zero, which
					// the count check below rejects as "0 characteristic-query found!".
					if (iNumberOfCharacteristics > 0) {
						sCharacteristic = sQueries[0];
					}
				} else {
					// There are no characteristic-query tags
					String sError = CharacteristicXmlUtils.renderXml(emdkXml, "MX","No characteristic-query found!");
					Log.e("MxVersionCSPService", "processXML: sError = " + sError);
					return CharacteristicXmlUtils.updateValue(new XmlDocument(sError), "MX","4.2")
							.toString();
				}

				// Exactly one query is accepted; two queries produce "2 characteristic-query
				// found!".
				if (iNumberOfCharacteristics != 1) {
					// Incorrect number of params
					String sError = CharacteristicXmlUtils.renderXml(emdkXml, "MX",iNumberOfCharacteristics
							+ " characteristic-query found!");
					Log.e("MxVersionCSPService", "processXML: sError = " + sError);
					return CharacteristicXmlUtils.updateValue(new XmlDocument(sError), "MX","4.2")
							.toString();
				}

				// Only the MX characteristic is handled here
				if (sCharacteristic.equals("MX")) {
					// Return Response containing extras
					if(LogFlags.debug) {
						Log.d("MxVersionCSPService",
								"processXML: mMxVersionCSPSResponseString = " + mService.responseString);
					}
					// The canned response read at service creation is returned unchanged apart
					// from its DSD-Version.
					return CharacteristicXmlUtils.updateValue(new XmlDocument(mService.responseString), "MX","4.2").toString();
				} else {
					// Incorrect characteristic specified
					String sError = CharacteristicXmlUtils.renderXml(emdkXml, "MX","Error: TLC is not MX.");
					Log.e("MxVersionCSPService", "processXML: sError = " + sError);
					return CharacteristicXmlUtils.updateValue(new XmlDocument(sError), "MX","4.2")
							.toString();
				}
			 
		}
	}

	@Override
	public String processXmlRequest(String request, Map mapExtra) {
		if (mapExtra != null) {
			String logD=(String)mapExtra.get("LogD");
			// A LogD value of "true" in any case turns debug logging on, any other non-null value
			// turns it off, and a missing key leaves it unchanged. The setting is static, so it
			// also holds for later requests.
			if(logD!=null && Boolean.parseBoolean(logD)==true){
				LogFlags.debug=true;
 			}else if(logD!=null && Boolean.parseBoolean(logD)==false){
 				LogFlags.debug=false;
 			}
		}
		
		if (LogFlags.debug) {
			Log.d("MxVersionCSPService", "processXmlRequest: received Mx framework request: sRequest="+ request + ", mapExtra=" + mapExtra);
		}

		return processXML(request);
	}

}
