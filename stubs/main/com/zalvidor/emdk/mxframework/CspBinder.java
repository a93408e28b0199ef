/*
 * Stand-in for the MX framework's CspBinder. The MX framework is a host program that can't be had
 * here; this is only the binder type that a CSP service hands back from onBind, with the two calls
 * the framework makes on it. Each returns the response XML for the request XML it is given.
 */
package com.zalvidor.emdk.mxframework;

import android.os.Binder;

import java.util.Map;

public abstract class CspBinder extends Binder {

    /** Answers one request XML string with a response XML string. */
    public abstract String processXML(String request);

    /** Same as processXML, with extras such as LogD that tune the handling. */
    public abstract String processXmlRequest(String request, Map extras);
}
