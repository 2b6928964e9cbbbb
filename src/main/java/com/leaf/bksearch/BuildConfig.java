package com.leaf.bksearch;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
