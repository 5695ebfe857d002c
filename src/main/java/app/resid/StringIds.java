/*
 * Holds 32 mutable public static int values, read through the class name at run time because none
 * is final. The six upper-case fields, declared first, carry the highest values, and the
 * lower-case run below them ends exactly where they begin.
 */
package app.resid;

public abstract class StringIds {

	/**
	 * stringA at 2131952012 is one above stringLowerZ; stringA through stringD are consecutive,
	 * then the run jumps to 2131952031 and 2131952052.
	 */
	public static int stringA = 2131952012;

	public static int stringB = 2131952013;

	public static int stringC = 2131952014;

	public static int stringD = 2131952015;

	public static int stringE = 2131952031;

	public static int stringF = 2131952052;

	/**
	 * The lower-case run spans 2131951652 to 2131952011 and ascends with the letter, so a value
	 * below 2131952012 belongs here.
	 */
	public static int stringLowerA = 2131951652;

	public static int stringLowerB = 2131951653;

	public static int stringLowerC = 2131951654;

	public static int stringLowerD = 2131951700;

	public static int stringLowerE = 2131951701;

	public static int stringLowerF = 2131951702;

	public static int stringLowerG = 2131951703;

	public static int stringLowerH = 2131951733;

	public static int stringLowerI = 2131951806;

	public static int stringLowerJ = 2131951837;

	public static int stringLowerK = 2131951839;

	public static int stringLowerL = 2131951960;

	public static int stringLowerM = 2131951971;

	public static int stringLowerN = 2131951972;

	public static int stringLowerO = 2131951973;

	public static int stringLowerP = 2131951974;

	public static int stringLowerQ = 2131951975;

	public static int stringLowerR = 2131951976;

	public static int stringLowerS = 2131951987;

	public static int stringLowerT = 2131951988;

	public static int stringLowerU = 2131951993;

	public static int stringLowerV = 2131951994;

	public static int stringLowerW = 2131952002;

	public static int stringLowerX = 2131952009;

	public static int stringLowerY = 2131952010;

	public static int stringLowerZ = 2131952011;

}
