/*
 * Holds only a height, unlike the SDK's AdSize, which also has a width.
 */
package com.google.ads;

/**
 * Stand-in for the ad SDK's AdSize (no registry serves that SDK): the banner size only.
 */
public class AdSize {

	/** The standard banner, 50 dp high. */
	public static final AdSize BANNER = new AdSize(50);

	final int height;

	private AdSize(int height) {
		this.height = height;
	}
}
