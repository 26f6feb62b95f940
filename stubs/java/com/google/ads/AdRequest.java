/*
 * Stand-in for the AdMob SDK's ad request (see AdView): it only keeps the test devices it is given.
 */
package com.google.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	private final List<String> mTestDevices = new ArrayList<String>();

	public void addTestDevice(String device) {
		mTestDevices.add(device);
	}
}
