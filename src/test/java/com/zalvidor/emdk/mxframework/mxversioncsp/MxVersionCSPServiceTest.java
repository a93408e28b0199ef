/*
 * Drives MxVersionCSPService through the binder that MxFramework.bind returns, sending request XML
 * through processXML or processXmlRequest and comparing each answer as XML with assertXml. The
 * cases cover a Version parm-query, a package with no versionName, a characteristic-query, several
 * request errors, a caller from another package, and the LogD extra. Debug logging is held in the
 * static LogFlags.debug, which outlives a single test, so resetLogging clears it after each one.
 */
package com.zalvidor.emdk.mxframework.mxversioncsp;

import static com.zalvidor.emdk.xml.XmlAssert.assertXml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.Log;

import com.zalvidor.emdk.mxframework.CspBinder;
import com.zalvidor.emdk.mxframework.MxFramework;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Each request kind the service answers, through the binder that it hands the MX framework. */
@RunWith(RobolectricTestRunner.class)
public class MxVersionCSPServiceTest {

    /**
     * This is the smallest request the service answers: one MX characteristic asking for Version.
     * Other tests derive their variants from it by string replace, so its exact text matters.
     */
    static final String VERSION_REQUEST = "<wap-provisioningdoc><characteristic type=\"MX\"><parm-query name=\"Version\"/></characteristic></wap-provisioningdoc>";

    /**
     * LogD=TRUE in logDExtraSwitchesDebugLogging leaves LogFlags.debug set, and without this reset
     * a later test would run with debug logging on.
     */
    @After
    public void resetLogging() {
        LogFlags.debug = false;
    }

    @Test
    public void bindReadsTheAssetAndHandsBackTheHandler() {
        CspBinder binder = MxFramework.bind(MxFramework.PACKAGE);

        // The binder is cast to MxVersionRequestHandler to reach its mService field; the expected
        // responseString carries no version on the characteristic, unlike the 4.2 that processXML
        // answers carry.
        MxVersionCSPService service = ((MxVersionRequestHandler) binder).mService;
        assertEquals("<wap-provisioningdoc><characteristic type=\"MX\"><parm name=\"Version\" value=\"1.0\"/></characteristic></wap-provisioningdoc>",
                service.responseString);
        // assertSame checks identity, so onBind must hand back this same binder, even for a null
        // intent.
        assertSame(binder, service.onBind(null));
    }

    @Test
    public void versionParmAnswersTheVersionName() {
        // A Version parm-query is answered as a parm with value 1.0, and the characteristic gains
        // version 4.2.
        assertXml("<wap-provisioningdoc><characteristic type=\"MX\" version=\"4.2\"><parm name=\"Version\" value=\"1.0\"/></characteristic></wap-provisioningdoc>",
                MxFramework.bind(MxFramework.PACKAGE).processXML(VERSION_REQUEST));
    }

    @Test
    public void versionParmWithoutVersionNameAnswersAnError() {
        CspBinder binder = MxFramework.bind(MxFramework.PACKAGE);
        Context context = RuntimeEnvironment.getApplication();
        // The binder is made before versionName is cleared, so the failing answer shows that the
        // name is read when the request arrives. Both the characteristic and the parm become
        // errors with the same desc, and the parm's value is empty.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = null;

        assertXml("<wap-provisioningdoc><characteristic-error type=\"MX\" version=\"4.2\" desc=\"Could not return version\">"
                        + "<parm-error name=\"Version\" value=\"\" desc=\"Could not return version\"/></characteristic-error></wap-provisioningdoc>",
                binder.processXML(VERSION_REQUEST));
    }

    @Test
    public void characteristicQueryAnswersTheAsset() {
        // A characteristic-query for MX gets the same answer as the Version parm-query.
        assertXml("<wap-provisioningdoc><characteristic type=\"MX\" version=\"4.2\"><parm name=\"Version\" value=\"1.0\"/></characteristic></wap-provisioningdoc>",
                MxFramework.bind(MxFramework.PACKAGE).processXML("<wap-provisioningdoc><characteristic-query type=\"MX\"/></wap-provisioningdoc>"));
    }

    @Test
    public void requestErrorsAnswerCharacteristicErrors() {
        CspBinder binder = MxFramework.bind(MxFramework.PACKAGE);

        // A request version of 4.3, above the 4.2 that answers carry, marks the characteristic as
        // an error and returns the parm-query unanswered.
        assertXml("<wap-provisioningdoc><characteristic-error type=\"MX\" version=\"4.2\" desc=\"The DSD version is higher than current supported DSD\">"
                        + "<parm-query name=\"Version\"/></characteristic-error></wap-provisioningdoc>",
                binder.processXML(VERSION_REQUEST.replace("type=\"MX\"", "type=\"MX\" version=\"4.3\"")));
        // A characteristic-error already nested in the request is kept as it was inside the marked
        // parent.
        assertXml("<wap-provisioningdoc><characteristic-error type=\"MX\" version=\"4.2\" desc=\"The DSD version is higher than current supported DSD\">"
                        + "<parm-query name=\"Version\"/><characteristic-error type=\"X\"/></characteristic-error></wap-provisioningdoc>",
                binder.processXML(VERSION_REQUEST.replace("type=\"MX\"", "type=\"MX\" version=\"4.3\"").replace("</characteristic>", "<characteristic-error type=\"X\"/></characteristic>")));
        // With the parm renamed to Other, the error desc reads that no characteristic-query was
        // found.
        assertXml("<wap-provisioningdoc><characteristic-error type=\"MX\" version=\"4.2\" desc=\"No characteristic-query found!\">"
                        + "<parm-query name=\"Other\"/></characteristic-error></wap-provisioningdoc>",
                binder.processXML(VERSION_REQUEST.replace("Version", "Other")));
        // Two MX characteristic-queries in one request are each marked with the count, 2.
        String twoFound = "<characteristic-error type=\"MX\" version=\"4.2\" desc=\"2 characteristic-query found!\"/>";
        assertXml("<wap-provisioningdoc>" + twoFound + twoFound + "</wap-provisioningdoc>",
                binder.processXML("<wap-provisioningdoc><characteristic-query type=\"MX\"/><characteristic-query type=\"MX\"/></wap-provisioningdoc>"));

        // The log is cleared so that get(0) below is the entry this Clock request writes.
        ShadowLog.clear();
        String clock = "<wap-provisioningdoc><characteristic-query type=\"Clock\"/></wap-provisioningdoc>";
        // A characteristic-query for a type other than MX comes back exactly as it was sent.
        assertXml(clock, binder.processXML(clock));
        // The TLC error is logged as the rendered error, which marks no query here.
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("MxVersionCSPService").get(0).type);
    }

    @Test
    public void otherCallersAreUnauthorized() {
        // This uses assertEquals rather than assertXml, so the text must match exactly: the close
        // tag is written out, and desc runs the service name and the caller package together.
        assertEquals("<wap-provisioningdoc><characteristic-error type=\"Permission Error\" desc=\"MxVersionCSPServicecom.other.app is Unauthorized!\">"
                        + "</characteristic-error></wap-provisioningdoc>",
                MxFramework.bind("com.other.app").processXML(VERSION_REQUEST));
    }

    @Test
    public void logDExtraSwitchesDebugLogging() {
        CspBinder binder = MxFramework.bind(MxFramework.PACKAGE);
        String answer = binder.processXML(VERSION_REQUEST);

        // LogD=TRUE leaves the answer unchanged, turns the flag on, and makes the first entry for
        // the service's tag a DEBUG entry.
        assertEquals(answer, binder.processXmlRequest(VERSION_REQUEST, Collections.singletonMap("LogD", "TRUE")));
        assertTrue(LogFlags.debug);
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("MxVersionCSPService").get(0).type);

        // Without a LogD extra, the flag keeps its last value.
        binder.processXmlRequest(VERSION_REQUEST, Collections.emptyMap());
        assertTrue(LogFlags.debug);

        ShadowLog.clear();
        // LogD=false turns the flag off, and since the log was just cleared, this request must
        // write no entry under the tag.
        binder.processXmlRequest(VERSION_REQUEST, Collections.singletonMap("LogD", "false"));
        assertFalse(LogFlags.debug);
        assertTrue(ShadowLog.getLogsForTag("MxVersionCSPService").isEmpty());
    }
}
