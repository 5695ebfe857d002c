/*
 * Holds 96 mutable public static int values in four named runs, read through the class name. Each
 * run ascends on its own, but the runs interleave. Numerically the lower-case A–Z run comes first,
 * then upper-case A–Z, then lower-case A0–Z0, then upper-case A0–R0, which is not the order they
 * are declared in. Because the fields are not final, callers read them at run time, a write is
 * seen by all later readers, and none can be a switch case label.
 */
package app.resid;

public abstract class LayoutIds {

	/**
	 * layoutA, 2130968882, is exactly one above layoutLowerZ, so the upper-case run picks up where
	 * the lower-case run ends and climbs to 2130968913.
	 */
	public static int layoutA = 2130968882;

	public static int layoutB = 2130968883;

	public static int layoutC = 2130968884;

	public static int layoutD = 2130968885;

	public static int layoutE = 2130968886;

	public static int layoutF = 2130968887;

	public static int layoutG = 2130968889;

	public static int layoutH = 2130968891;

	public static int layoutI = 2130968892;

	public static int layoutJ = 2130968893;

	public static int layoutK = 2130968895;

	public static int layoutL = 2130968897;

	public static int layoutM = 2130968898;

	public static int layoutN = 2130968899;

	public static int layoutO = 2130968900;

	public static int layoutP = 2130968902;

	public static int layoutQ = 2130968903;

	public static int layoutR = 2130968904;

	public static int layoutS = 2130968905;

	public static int layoutT = 2130968906;

	public static int layoutU = 2130968907;

	public static int layoutV = 2130968908;

	public static int layoutW = 2130968909;

	public static int layoutX = 2130968910;

	public static int layoutY = 2130968911;

	public static int layoutZ = 2130968913;

	/**
	 * The lower-case run holds the smallest values, 2130968641 to 2130968881, with wide jumps such
	 * as 42 from layoutLowerA to layoutLowerB.
	 */
	public static int layoutLowerA = 2130968641;

	public static int layoutLowerB = 2130968683;

	public static int layoutLowerC = 2130968722;

	public static int layoutLowerD = 2130968723;

	public static int layoutLowerE = 2130968724;

	public static int layoutLowerF = 2130968725;

	public static int layoutLowerG = 2130968812;

	public static int layoutLowerH = 2130968847;

	public static int layoutLowerI = 2130968848;

	public static int layoutLowerJ = 2130968849;

	public static int layoutLowerK = 2130968850;

	public static int layoutLowerL = 2130968863;

	public static int layoutLowerM = 2130968864;

	public static int layoutLowerN = 2130968868;

	public static int layoutLowerO = 2130968869;

	public static int layoutLowerP = 2130968870;

	public static int layoutLowerQ = 2130968871;

	public static int layoutLowerR = 2130968872;

	public static int layoutLowerS = 2130968873;

	public static int layoutLowerT = 2130968875;

	public static int layoutLowerU = 2130968876;

	public static int layoutLowerV = 2130968877;

	public static int layoutLowerW = 2130968878;

	public static int layoutLowerX = 2130968879;

	public static int layoutLowerY = 2130968880;

	public static int layoutLowerZ = 2130968881;

	/**
	 * The A0–R0 run starts at 2130969569, above every value in the lower-case A0–Z0 run declared
	 * after it, and ends with the class maximum 2130970129 at layoutR0.
	 */
	public static int layoutA0 = 2130969569;

	public static int layoutB0 = 2130969571;

	public static int layoutC0 = 2130969572;

	public static int layoutD0 = 2130969575;

	public static int layoutE0 = 2130969591;

	public static int layoutF0 = 2130969608;

	public static int layoutG0 = 2130969752;

	public static int layoutH0 = 2130969763;

	public static int layoutI0 = 2130969810;

	public static int layoutJ0 = 2130969845;

	public static int layoutK0 = 2130969846;

	public static int layoutL0 = 2130969848;

	public static int layoutM0 = 2130969849;

	public static int layoutN0 = 2130969850;

	public static int layoutO0 = 2130969851;

	public static int layoutP0 = 2130969956;

	public static int layoutQ0 = 2130969990;

	public static int layoutR0 = 2130970129;

	/**
	 * Lower-case A0–Z0 fills the gap between layoutZ at 2130968913 and layoutA0: it starts one
	 * higher at 2130968914, and its last value, 2130969568, is one below layoutA0.
	 */
	public static int layoutLowerA0 = 2130968914;

	public static int layoutLowerB0 = 2130968915;

	public static int layoutLowerC0 = 2130968916;

	public static int layoutLowerD0 = 2130968971;

	public static int layoutLowerE0 = 2130969092;

	public static int layoutLowerF0 = 2130969093;

	public static int layoutLowerG0 = 2130969094;

	public static int layoutLowerH0 = 2130969099;

	public static int layoutLowerI0 = 2130969311;

	public static int layoutLowerJ0 = 2130969312;

	public static int layoutLowerK0 = 2130969328;

	public static int layoutLowerL0 = 2130969473;

	public static int layoutLowerM0 = 2130969474;

	public static int layoutLowerN0 = 2130969488;

	public static int layoutLowerO0 = 2130969496;

	public static int layoutLowerP0 = 2130969499;

	public static int layoutLowerQ0 = 2130969509;

	public static int layoutLowerR0 = 2130969516;

	public static int layoutLowerS0 = 2130969539;

	public static int layoutLowerT0 = 2130969553;

	public static int layoutLowerU0 = 2130969557;

	public static int layoutLowerV0 = 2130969559;

	public static int layoutLowerW0 = 2130969561;

	public static int layoutLowerX0 = 2130969562;

	public static int layoutLowerY0 = 2130969563;

	public static int layoutLowerZ0 = 2130969568;

}
