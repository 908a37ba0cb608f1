/*
 * Lists the streaming flop settings, each with a numeric value and a display label that toString
 * returns.
 */
package com.jalvera.portal;

public enum StreamingFlopMode {
	NA(0, "N/A"), FLOP(1, "Flop"), NOTFLOP(2, "Not-Flop");
	;

	private final int value;
	private final String strValue;

	private StreamingFlopMode(int value, String strValue) {
		this.value = value;
		this.strValue = strValue;
	}

	public int getValue() {
		return value;
	}

	public String toString() {
		return this.strValue;
	}

	/**
	 * Matches the display label exactly, so "Flop" gives FLOP, but "flop" or any unknown text
	 * gives NA; a null argument throws.
	 */
	public static StreamingFlopMode convertFlopMode(String from) {
		if (from.equals(StreamingFlopMode.NA.toString())) {
			return StreamingFlopMode.NA;
		} else if (from.equals(StreamingFlopMode.FLOP.toString())) {
			return StreamingFlopMode.FLOP;
		} else if (from.equals(StreamingFlopMode.NOTFLOP.toString())) {
			return StreamingFlopMode.NOTFLOP;
		}
		return StreamingFlopMode.NA;
	}
}
