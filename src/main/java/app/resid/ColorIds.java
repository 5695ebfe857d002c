/*
 * Publishes 22 mutable public static int values, read through the class name. Because none is
 * final, callers read the current value at run time instead of inlining it, an assignment anywhere
 * is seen by every later reader, and no field can be a switch case label.
 */
package app.resid;

public abstract class ColorIds {

	/**
	 * Values rise in letter order, from 2131558433 here to 2131558514 at colorV, with uneven gaps
	 * such as 11 between colorB and colorC.
	 */
	public static int colorA = 2131558433;

	public static int colorB = 2131558434;

	public static int colorC = 2131558445;

	public static int colorD = 2131558446;

	public static int colorE = 2131558447;

	public static int colorF = 2131558467;

	public static int colorG = 2131558468;

	public static int colorH = 2131558475;

	public static int colorI = 2131558476;

	public static int colorJ = 2131558477;

	public static int colorK = 2131558479;

	public static int colorL = 2131558480;

	public static int colorM = 2131558481;

	public static int colorN = 2131558498;

	public static int colorO = 2131558499;

	public static int colorP = 2131558500;

	public static int colorQ = 2131558502;

	public static int colorR = 2131558504;

	public static int colorS = 2131558507;

	public static int colorT = 2131558508;

	public static int colorU = 2131558513;

	public static int colorV = 2131558514;

}
