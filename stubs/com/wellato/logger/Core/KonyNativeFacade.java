// Stand-in for the maker's logger library (not available here): it keeps the device log level
// that the server sent.
package com.wellato.logger.Core;

public class KonyNativeFacade {

    private static String logLevel;

    public static void setLogLevelAndActivateNetworkPersistor(String level) {
        logLevel = level;
    }
}
