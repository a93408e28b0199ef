/*
 * Answers MX version-profile requests from the MX framework through a bound service. onCreate
 * reads a canned response asset into responseString, and onBind returns the request handler
 * binder. The handler calls back into the caller check and the DSD-Version check here. Both checks
 * report failure by writing error XML into the static lastError, which the handler reads right
 * after a failed check, so each check must run before its error is read.
 */
package com.zalvidor.emdk.mxframework.mxversioncsp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.zalvidor.emdk.mxframework.CspBinder;
import com.zalvidor.emdk.xml.XmlDocument;
import com.zalvidor.emdk.xml.CharacteristicXmlUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Version profile CSP Service
 * 
 * */
public class MxVersionCSPService extends Service {

	/**
	 * Last error raised by the service. It stays null until a check fails and
	 * is not cleared by later successful calls.
	 */
	static String lastError                   = null;

	/**
	 * The handler keeps a reference to this service so it can reach its checks, package manager
	 * and responseString; the same instance is returned to every bind.
	 */
	private final CspBinder  binder                  = new MxVersionRequestHandler(this);

	/** Response string sent as a response to the Request */
	String  responseString      = null;

	/** Reads an asset into one string with every line trimmed; null on failure */
	private String readAsset(String filePath) { 
		// Stays null if opening or reading the asset throws, so callers get null rather than
		// partial text.
		String string = null; 
		try { 
			BufferedReader in= new BufferedReader(new InputStreamReader(getAssets().open(filePath))); 
			String str; 
			StringBuilder sb=new StringBuilder(); 
			while((str=in.readLine()) != null){
				// Lines are trimmed and joined with no separator, so "<a>" followed by "  <b/>"
				// becomes "<a><b/>"; whitespace-only text between tags is lost.
				sb.append(str.trim()); 
			}
			in.close(); 
			string = sb.toString(); 
			if(LogFlags.debug){
				Log.d("MxVersionCSPService", "getXml: >>>>>>>>>>>>>>>sb.toString() = "+sb.toString()); 
			}
		} catch(Exception e) { 
			e.printStackTrace(); 
		} 
		return string; 
	} 

	/**
	 * Validates DSD-Version with the latest supported version in the service
	 * 
	 * @param request
	 *            XmlDocument containing the request XML data
	 * @return true if the validation was successful, false otherwise
	 */
	boolean isVersionSupported(XmlDocument request) {
		boolean bCheckDsdVersion = true;
		//Check with the latest supported DSD version
		String sVersion = CharacteristicXmlUtils.getValue(request, "MX");
		// A request with no MX DSD-Version passes the check.
		if (sVersion != null) {
			// Compared as major and minor numbers: "4.1" and "4.2" pass, "4.3" and "4.10" fail.
			String[] aVersion = (sVersion + ".0").split("\\.");
			if (Integer.parseInt(aVersion[0]) < 4 || Integer.parseInt(aVersion[0]) == 4 && Integer.parseInt(aVersion[1]) <= 2) {
				// Valid DSD-Version, continue
			} else {
				// Incorrect DSD-Version specified
				bCheckDsdVersion = false;
				lastError = CharacteristicXmlUtils.renderXml(request,"MX","The DSD version is higher than current supported DSD");
				Log.e("MxVersionCSPService", "processXmlRequest: sError = " + lastError);
			}
		}

		return bCheckDsdVersion;
	}

	/** Gives the request handler access to the DSD-Version check */
	static boolean isDsdVersionSupported(MxVersionCSPService service, XmlDocument request) {
		return service.isVersionSupported(request);
	}
	
	/**
	 * Validates the caller. The MX framework package is the only authorized caller
	 * 
	 * @return true for authorized caller, false otherwise
	 */
	final boolean isCallerAuthorized() {
		int callingUid = Binder.getCallingUid();
		String callerPkgName = getPackageManager().getNameForUid(callingUid);

		// The package name resolved from the binder's calling UID is matched against the framework
		// package without regard to case.
		if(callerPkgName.equalsIgnoreCase("com.zalvidor.emdk.mxframework")) {
			return true ;
		} else {
			//Report this call as a permission error
			String [] sTag = new String[0];
			String [] sValue = new String[0];
			String [] sReturn = new String[0];
			String sMessage = "MxVersionCSPService" + callerPkgName + " is Unauthorized!";
			// No request is available here, so the error XML is built from a null request and
			// empty tag, value and return arrays.
			lastError = CharacteristicXmlUtils.buildSnippet(null,"Permission Error", sMessage, sTag,sValue,sReturn);
			Log.e("MxVersionCSPService", "return sError=" + lastError);
			return false ;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		if(LogFlags.debug) {
			Log.d("MxVersionCSPService", "onBind: intent = "  + intent) ;
		}

		return binder;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// The response is loaded once each time the service is created and reused for every MX
		// characteristic-query.
		responseString = readAsset("MxVersionCSP_RESP.xml");
		
		if(LogFlags.debug) {
			Log.d("MxVersionCSPService", "onCreate: mMxVersionCSPSResponseString = "  + responseString) ;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(LogFlags.debug) {
			Log.d("MxVersionCSPService", "onDestroy: ") ;
		}
	}

}
