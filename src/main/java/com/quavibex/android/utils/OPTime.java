/*
 * A static stopwatch shared by all callers: OPStart records the start time, and OPStop records the
 * end and returns the elapsed milliseconds.
 */
package com.quavibex.android.utils;

public class OPTime {

	static long t1 = 0;
	static long t2 = 0;

	public static void OPStart() {
		t1 = System.currentTimeMillis();
		t2 = 0;
	}

	public static long OPStop() {
		t2 = System.currentTimeMillis();
		return (t2 - t1);
	}

	public static long GetLastOPTime() {
		return (t2 - t1);
	}

}
