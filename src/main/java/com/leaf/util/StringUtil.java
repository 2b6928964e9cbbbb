/*
 * Holds shared constants only: three integer status codes and string identifiers for a publisher,
 * an API key, an ad, and per-format placement IDs.
 */
package com.leaf.util;

public class StringUtil {

    /**
     * ERROR is negative, so it is distinct from SUCCESS and REFRESH.
     */
    public static final int ERROR = -1;
    public static final int SUCCESS = 1;
    public static final int REFRESH = 2;

	public static final String PUBLISHER_ID = "YOUR_PUBLISHER_ID";
	public static final String API_KEY = "YOUR_API_KEY";

	public static final String ADID = "YOUR_AD_ID";
	
	/**
	 * There is one ID per ad format: inline, interstitial and splash.
	 */
	public static final String InlinePPID="YOUR_INLINE_PPID";
	public static final String InterstitialPPID="YOUR_INTERSTITIAL_PPID";
	public static final String SplashPPID="YOUR_SPLASH_PPID";
}
