/*
 * Answers MX framework XML requests by reporting this app's package version name. processXML first
 * asks the owning service whether the caller is authorized and the request version is supported.
 * If the MX characteristic names a Version parm, it replies with Version. Otherwise it needs
 * exactly one characteristic-query, of type MX, and replies with MXMFVersion. Zero queries,
 * several queries or a non-MX query produce an error document instead. processXmlRequest may
 * switch the shared static LogFlags.debug from its extras before delegating, so the setting
 * persists across later requests.
 */
package com.zalvidor.emdk.mxframework.mxversioncsp;

import android.util.Log;

import com.zalvidor.emdk.mxframework.CspBinder;
import com.zalvidor.emdk.xml.CharacteristicXmlUtils;
import com.zalvidor.emdk.xml.XmlDocument;

import java.util.Arrays;
import java.util.Map;

/**
 * Every reply, errors included, has its MX value set to 4.4.
 */
class RequestHandler extends CspBinder {

    /**
     * Supplies the authorization and version checks, the error text they leave in the static
     * lastError, and the package manager and package name used to read the version.
     */
    final MxVersionCSPService service;

    RequestHandler(MxVersionCSPService service) {
        this.service = service;
    }

    /**
     * Synchronized, so only one request at a time reads the static lastError right after the
     * service's checks set it.
     */
    @Override
    public synchronized String processXML(String request) {
        // The error is returned exactly as the service built it, with no MX value rewrite, unlike
        // the version-failure path below.
        if (!this.service.isCallerAuthorized()) {
            //isCallerAuthorized() has generated sError and logged it
            return MxVersionCSPService.lastError;
        }

        if (LogFlags.debug) {
            Log.d("MxVersionCSPService", "processXML: received Mx framework request: sRequest=" + request);
        }

        XmlDocument xmlRequest = new XmlDocument(request);

        // The stored error string is parsed back into a document so that its MX value can be
        // rewritten before returning.
        if (!this.service.isVersionSupported(xmlRequest)) {
            //isVersionSupported() has generated sError and logged it
            return CharacteristicXmlUtils.updateValue(new XmlDocument(MxVersionCSPService.lastError), "MX", "4.4").toString();
        }

        XmlDocument dResponse = CharacteristicXmlUtils.updateValue(xmlRequest, "MX", "4.4");

        if (LogFlags.debug) {
            Log.d("MxVersionCSPService", "processXML: received Mx framework request: sRequest=" + request);
        }

        String sResponse;
        // These parm names decide the branch: a request whose MX characteristic holds a parm named
        // Version takes the first path, and anything else falls through to the query checks.
        String[] aParamNames = CharacteristicXmlUtils.getParamNames(dResponse, "MX");
        if (true == Arrays.asList(aParamNames).contains("Version")) {
            try {
                String[] paramKeys = {"Version"};
                // getPackageInfo throws a checked exception if the package cannot be found, and
                // that exception lands in the catch below.
                String[] paramValues = {this.service.getPackageManager().getPackageInfo(this.service.getPackageName(), 0).versionName};
                String[] paramExtras = {null};

                // A missing versionName is routed into the same catch, so it gets the same "Could
                // not return version" reply.
                if (paramValues[0] == null) {
                    throw new Exception();
                }

                XmlDocument dDocument = CharacteristicXmlUtils.buildDocument(null, "MX", null, paramKeys, paramValues, paramExtras);
                dDocument = CharacteristicXmlUtils.updateValue(dDocument, "MX", "4.4");
                sResponse = dDocument.toString();
            } catch (Exception e) {
                // The error reply is derived from the request document, not from a fresh one, and
                // uses the same message as the Version-specific rendering below.
                XmlDocument dReturn = CharacteristicXmlUtils.applyEdits(dResponse, aParamNames, new String[]{""});
                dReturn = CharacteristicXmlUtils.rewrite(dReturn, "MX", "Could not return version");
                String sError = CharacteristicXmlUtils.renderFiltered(dReturn, "MX", "Version", "", "Could not return version");
                if (LogFlags.debug) {
                    Log.d("MxVersionCSPService", "processXML: sError = " + sError);
                }
                sResponse = CharacteristicXmlUtils.updateValue(new XmlDocument(sError), "MX", "4.4").toString();
            }
        } else {
            //validate tlc and number of entries must be 1
            final String[] aQueries = CharacteristicXmlUtils.listQueries(dResponse);
            // A null from listQueries means no queries were found. Any other count besides one is
            // handled by the final else.
            if (null == aQueries) {
                String sError = CharacteristicXmlUtils.renderXml(dResponse, "MX",
                        "No characteristic-query found!");
                Log.e("MxVersionCSPService", "processXML: sError = " + sError);
                sResponse = CharacteristicXmlUtils.updateValue(new XmlDocument(sError), "MX", "4.4").toString();
            } else if (1 == aQueries.length) {
                final String sType = aQueries[0];
                // Only a single query whose type is exactly MX (case-sensitive) gets a version.
                // Any other type gets the TLC error.
                if (sType.equals("MX")) {

                    //	return version name as MXMFVersion
                    try {
                        String[] paramKeys = {"MXMFVersion"};
                        String[] paramValues = {this.service.getPackageManager().getPackageInfo(this.service.getPackageName(), 0).versionName};
                        String[] paramExtras = {null};

                        if (paramValues[0] == null) {
                            throw new Exception();
                        }

                        XmlDocument dDocument = CharacteristicXmlUtils.buildDocument(null, "MX", null, paramKeys, paramValues, paramExtras);
                        dDocument = CharacteristicXmlUtils.updateValue(dDocument, "MX", "4.4");
                        sResponse = dDocument.toString();
                    } catch (Exception e) {
                        // This repeats the fallback from the Version branch, still filtering on
                        // the Version parm even though this branch asked for MXMFVersion.
                        XmlDocument dReturn = CharacteristicXmlUtils.applyEdits(dResponse, aParamNames, new String[]{""});
                        dReturn = CharacteristicXmlUtils.rewrite(dReturn, "MX", "Could not return version");
                        String sError = CharacteristicXmlUtils.renderFiltered(dReturn, "MX", "Version", "", "Could not return version");
                        if (LogFlags.debug) {
                            Log.d("MxVersionCSPService", "processXML: sError = " + sError);
                        }
                        sResponse = CharacteristicXmlUtils.updateValue(new XmlDocument(sError), "MX", "4.4").toString();
                    }
                } else {

                    String sError = CharacteristicXmlUtils.renderXml(dResponse, "MX", "Error: TLC is not MX.");
                    Log.e("MxVersionCSPService", "processXML: sError = " + sError);
                    sResponse = CharacteristicXmlUtils.updateValue(new XmlDocument(sError), "MX", "4.4").toString();
                }
            } else {
                // The count is embedded in the message; for example, three queries give "3
                // characteristic-query found!".
                String sError = CharacteristicXmlUtils.renderXml(dResponse, "MX", aQueries.length + " characteristic-query found!");
                Log.e("MxVersionCSPService", "processXML: sError = " + sError);
                sResponse = CharacteristicXmlUtils.updateValue(new XmlDocument(sError), "MX", "4.4").toString();
            }
        }
        return sResponse;
    }

    @Override
    public String processXmlRequest(String request, Map extras) {
        if (extras != null) {
            // Boolean.parseBoolean returns true only for "true" in any case. So "TRUE" turns debug
            // on, "yes" turns it off, and an absent LogD key leaves it unchanged.
            String newLogD = (String)extras.get("LogD");
            if ((newLogD != null) && Boolean.parseBoolean(newLogD))
                LogFlags.debug = true;
            else if ((newLogD != null) && !Boolean.parseBoolean(newLogD))
                LogFlags.debug = false;
        }
        if (LogFlags.debug)
            Log.d("MxVersionCSPService", "processXmlRequest: received Mx framework request: sRequest=" + request + ", mapExtra=" + extras);

        // The debug flag set above is already in effect for the logging inside processXML.
        return processXML(request);
    }
}
