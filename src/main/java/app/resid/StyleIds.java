/*
 * Holds 34 mutable public static int values, read at run time since none is final. The top value,
 * 2132018454, leaves only 15465193 before Integer.MAX_VALUE, so adding offsets to these values can
 * overflow int.
 */
package app.resid;

public abstract class StyleIds {

	/**
	 * The upper-case run, 2132018378 to 2132018454, starts ten above styleLowerZ at 2132018368, so
	 * it lies wholly above the lower-case run declared after it.
	 */
	public static int styleA = 2132018378;

	public static int styleB = 2132018379;

	public static int styleC = 2132018382;

	public static int styleD = 2132018386;

	public static int styleE = 2132018387;

	public static int styleF = 2132018411;

	public static int styleG = 2132018446;

	public static int styleH = 2132018454;

	/**
	 * The lower-case run ascends from 2132017518 to 2132018368 with uneven gaps, such as 256
	 * between styleLowerM and styleLowerN.
	 */
	public static int styleLowerA = 2132017518;

	public static int styleLowerB = 2132017598;

	public static int styleLowerC = 2132017704;

	public static int styleLowerD = 2132017775;

	public static int styleLowerE = 2132017781;

	public static int styleLowerF = 2132017832;

	public static int styleLowerG = 2132017838;

	public static int styleLowerH = 2132017844;

	public static int styleLowerI = 2132017852;

	public static int styleLowerJ = 2132017854;

	public static int styleLowerK = 2132017858;

	public static int styleLowerL = 2132017860;

	public static int styleLowerM = 2132017866;

	public static int styleLowerN = 2132018122;

	public static int styleLowerO = 2132018123;

	public static int styleLowerP = 2132018124;

	public static int styleLowerQ = 2132018125;

	public static int styleLowerR = 2132018131;

	public static int styleLowerS = 2132018132;

	public static int styleLowerT = 2132018149;

	public static int styleLowerU = 2132018246;

	public static int styleLowerV = 2132018299;

	public static int styleLowerW = 2132018345;

	public static int styleLowerX = 2132018346;

	public static int styleLowerY = 2132018354;

	public static int styleLowerZ = 2132018368;

}
