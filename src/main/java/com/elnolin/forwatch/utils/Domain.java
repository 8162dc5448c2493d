/*
 * Holds fixed base URLs for the separate backend services as string constants, each with its own
 * host and port and each ending in a slash.
 */
package com.elnolin.forwatch.utils;

public class Domain {

    public static final String HOSTNAME = "http://203.0.113.10:9100/";

    public static final String HOSTNAME_LBS = "http://lbs.example:9101/";
    public static final String HOSTNAME_SPTALK = "http://offline.example:9030/";

    public static final String HOSTNAME_DEVMANAGE = "http://dev.example:9029/";

    public static final String HOSTNAME_COURSE = "http://course.example:9100/";

    public static final String HOSTNAME_APP_MANAGE = "http://manage.example:9032/";
	
	public static final String HOSTNAME_ACCT_APP="http://account.example:9031/";

}
