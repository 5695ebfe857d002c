/*
 * Holds 56 mutable public static int values in three runs, read through the class name.
 * Numerically the lower-case A–Z run comes first, the upper-case run follows from the very next
 * value, and lower-case A0–D0 continues after viewZ. Since no field is final, readers see the
 * current value at run time and any reassignment affects all of them.
 */
package app.resid;

public abstract class ViewIds {

	/**
	 * viewA, 2131362205, is one above viewLowerZ; the run ends at 2131362416 at viewZ, with a jump
	 * of 106 between viewP and viewQ.
	 */
	public static int viewA = 2131362205;

	public static int viewB = 2131362206;

	public static int viewC = 2131362207;

	public static int viewD = 2131362210;

	public static int viewE = 2131362217;

	public static int viewF = 2131362219;

	public static int viewG = 2131362223;

	public static int viewH = 2131362226;

	public static int viewI = 2131362227;

	public static int viewJ = 2131362228;

	public static int viewK = 2131362229;

	public static int viewL = 2131362230;

	public static int viewM = 2131362231;

	public static int viewN = 2131362232;

	public static int viewO = 2131362233;

	public static int viewP = 2131362235;

	public static int viewQ = 2131362341;

	public static int viewR = 2131362352;

	public static int viewS = 2131362353;

	public static int viewT = 2131362409;

	public static int viewU = 2131362410;

	public static int viewV = 2131362412;

	public static int viewW = 2131362413;

	public static int viewX = 2131362414;

	public static int viewY = 2131362415;

	public static int viewZ = 2131362416;

	/**
	 * The lower-case run covers 2131361931 to 2131362204, the smallest values here, so a
	 * lower-case field never shares a value range with the upper-case field of the same letter.
	 */
	public static int viewLowerA = 2131361931;

	public static int viewLowerB = 2131361942;

	public static int viewLowerC = 2131361944;

	public static int viewLowerD = 2131361954;

	public static int viewLowerE = 2131361957;

	public static int viewLowerF = 2131361962;

	public static int viewLowerG = 2131361980;

	public static int viewLowerH = 2131361982;

	public static int viewLowerI = 2131361983;

	public static int viewLowerJ = 2131362102;

	public static int viewLowerK = 2131362137;

	public static int viewLowerL = 2131362171;

	public static int viewLowerM = 2131362172;

	public static int viewLowerN = 2131362173;

	public static int viewLowerO = 2131362176;

	public static int viewLowerP = 2131362178;

	public static int viewLowerQ = 2131362179;

	public static int viewLowerR = 2131362181;

	public static int viewLowerS = 2131362188;

	public static int viewLowerT = 2131362196;

	public static int viewLowerU = 2131362198;

	public static int viewLowerV = 2131362199;

	public static int viewLowerW = 2131362200;

	public static int viewLowerX = 2131362201;

	public static int viewLowerY = 2131362203;

	public static int viewLowerZ = 2131362204;

	/**
	 * viewLowerA0 starts at 2131362417, one above viewZ, and the run ends at viewLowerD0,
	 * 2131362451, the class maximum.
	 */
	public static int viewLowerA0 = 2131362417;

	public static int viewLowerB0 = 2131362428;

	public static int viewLowerC0 = 2131362442;

	public static int viewLowerD0 = 2131362451;

}
