/*
 * Stand-in for the MX framework, the host program that binds CSP services; the real one can't be
 * had here. It does the framework's part for one request and no more: under Robolectric it creates
 * MxVersionCSPService and binds it, makes the binder's calling uid belong to the framework's
 * package (or to -Dcaller's), sends the text of the file that -Drequest names through processXML,
 * or through processXmlRequest with a LogD extra when -DLogD is given, and prints the response.
 *
 *   mvn -q test -Dtest=MxFramework -Drequest=<file> [-Dcaller=<package>] [-DLogD=true|false]
 */
package com.zalvidor.emdk.mxframework;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalvidor.emdk.mxframework.mxversioncsp.MxVersionCSPService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MxFramework {

    /** The framework's own package, the one caller the service accepts */
    public static final String PACKAGE = "com.zalvidor.emdk.mxframework";

    /** The uid that calls on the binder */
    static final int CALLER_UID = 10123;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String request = new String(Files.readAllBytes(Paths.get(System.getProperty("request"))), StandardCharsets.UTF_8);
        CspBinder binder = bind(System.getProperty("caller", PACKAGE));
        String logD = System.getProperty("LogD");
        String response = logD == null
                ? binder.processXML(request)
                : binder.processXmlRequest(request, Collections.singletonMap("LogD", logD));
        System.out.println(response);
    }

    /** Creates the service, binds it, and makes the binder's calls come from callerPackage */
    public static CspBinder bind(String callerPackage) {
        MxVersionCSPService service = Robolectric.setupService(MxVersionCSPService.class);
        shadowOf(service.getPackageManager()).setNameForUid(CALLER_UID, callerPackage);
        ShadowBinder.setCallingUid(CALLER_UID);
        return (CspBinder) service.onBind(new Intent(service, MxVersionCSPService.class));
    }
}
