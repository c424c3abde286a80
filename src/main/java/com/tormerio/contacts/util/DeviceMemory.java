package com.tormerio.contacts.util;

/**
 * Utility for reading total RAM on the device.
 */
public final class DeviceMemory {

	/**
	 * -1 means not yet read.
	 */
	private static long totalMemory = -1;

	public static long getTotalMemory() {
		/*
         * This assumes no updates to the memory available (no removing or adding memory)
         */
		if (totalMemory < 0) {
			MemInfoReader memReader = new MemInfoReader();
			memReader.read();
			totalMemory = memReader.getTotalMemory();
		}

		return totalMemory;
	}
}
