package com.zalvidor.emdk.mxframework.mxversioncsp;

/**
 * This class holds the various logging options.
 */
public class LogFlags {
    static boolean trace = false;

    /**
     * Switched per request by the LogD extra and stays set for later requests.
     */
    static boolean debug = false;
    static boolean verbose = false;
}
