/*
 * Gson creates each entry through the implicit no-argument constructor and writes the private
 * fields directly by reflection, so no setters are needed. With no @SerializedName shown, each
 * JSON key must equal its field name, a2 through a50. All values are typed String; Gson reads a
 * JSON number under a key, e.g. 3, as the text "3".
 */
package com.jalvera.portal;

/**
 * One entry of the "Items" list in a headset's user BI report, filled by Gson: the values a2 to a50
 * that BiLoggerHelper.SendUserBI copies into the log. A key missing from the entry stays null.
 */
public class UserBIData {
	/**
	 * Renaming any of these fields stops Gson from filling it, since the field name is the key it
	 * matches.
	 */
	private String a2;
	private String a3;
	private String a4;
	private String a5;
	private String a6;
	private String a7;
	private String a8;
	private String a9;
	private String a10;
	private String a11;
	private String a12;
	private String a13;
	private String a14;
	private String a15;
	private String a16;
	private String a17;
	private String a18;
	private String a19;
	private String a20;
	private String a21;
	private String a22;
	private String a23;
	private String a24;
	private String a25;
	private String a26;
	private String a27;
	private String a28;
	private String a29;
	private String a30;
	private String a31;
	private String a32;
	private String a33;
	private String a34;
	private String a35;
	private String a36;
	private String a37;
	private String a38;
	private String a39;
	private String a40;
	private String a41;
	private String a42;
	private String a43;
	private String a44;
	private String a45;
	private String a46;
	private String a47;
	private String a48;
	private String a49;
	/**
	 * The last key mapped; Gson skips keys in the entry that match no field, such as one named
	 * a51.
	 */
	private String a50;

	/**
	 * Each getter returns its field unchanged, so null means the key was absent or held JSON null.
	 */
	public String getA2() {
		return a2;
	}

	public String getA3() {
		return a3;
	}

	public String getA4() {
		return a4;
	}

	public String getA5() {
		return a5;
	}

	public String getA6() {
		return a6;
	}

	public String getA7() {
		return a7;
	}

	public String getA8() {
		return a8;
	}

	public String getA9() {
		return a9;
	}

	public String getA10() {
		return a10;
	}

	public String getA11() {
		return a11;
	}

	public String getA12() {
		return a12;
	}

	public String getA13() {
		return a13;
	}

	public String getA14() {
		return a14;
	}

	public String getA15() {
		return a15;
	}

	public String getA16() {
		return a16;
	}

	public String getA17() {
		return a17;
	}

	public String getA18() {
		return a18;
	}

	public String getA19() {
		return a19;
	}

	public String getA20() {
		return a20;
	}

	public String getA21() {
		return a21;
	}

	public String getA22() {
		return a22;
	}

	public String getA23() {
		return a23;
	}

	public String getA24() {
		return a24;
	}

	public String getA25() {
		return a25;
	}

	public String getA26() {
		return a26;
	}

	public String getA27() {
		return a27;
	}

	public String getA28() {
		return a28;
	}

	public String getA29() {
		return a29;
	}

	public String getA30() {
		return a30;
	}

	public String getA31() {
		return a31;
	}

	public String getA32() {
		return a32;
	}

	public String getA33() {
		return a33;
	}

	public String getA34() {
		return a34;
	}

	public String getA35() {
		return a35;
	}

	public String getA36() {
		return a36;
	}

	public String getA37() {
		return a37;
	}

	public String getA38() {
		return a38;
	}

	public String getA39() {
		return a39;
	}

	public String getA40() {
		return a40;
	}

	public String getA41() {
		return a41;
	}

	public String getA42() {
		return a42;
	}

	public String getA43() {
		return a43;
	}

	public String getA44() {
		return a44;
	}

	public String getA45() {
		return a45;
	}

	public String getA46() {
		return a46;
	}

	public String getA47() {
		return a47;
	}

	public String getA48() {
		return a48;
	}

	public String getA49() {
		return a49;
	}

	/**
	 * Same rule as the other getters: null here leaves a50 unset for the caller copying it into
	 * the log.
	 */
	public String getA50() {
		return a50;
	}
}
