/*
 * Holds 72 mutable public static int values in three named runs, read through the class name. The
 * runs' numeric order differs from their declaration order. Because no field is final, each is
 * read at run time rather than inlined, so reassigning one changes what every later reader gets,
 * and none can be a switch case label.
 */
package app.resid;

public abstract class DimenIds {

	/**
	 * The upper-case run climbs from 2131165674 to 2131166079 at dimenZ, so it sits wholly above
	 * the dimenLower A–Z run declared after it.
	 */
	public static int dimenA = 2131165674;

	public static int dimenB = 2131165856;

	public static int dimenC = 2131165863;

	public static int dimenD = 2131165866;

	public static int dimenE = 2131166000;

	public static int dimenF = 2131166001;

	public static int dimenG = 2131166002;

	public static int dimenH = 2131166008;

	public static int dimenI = 2131166011;

	public static int dimenJ = 2131166016;

	public static int dimenK = 2131166017;

	public static int dimenL = 2131166018;

	public static int dimenM = 2131166019;

	public static int dimenN = 2131166020;

	public static int dimenO = 2131166021;

	public static int dimenP = 2131166022;

	public static int dimenQ = 2131166023;

	public static int dimenR = 2131166024;

	public static int dimenS = 2131166025;

	public static int dimenT = 2131166030;

	public static int dimenU = 2131166031;

	public static int dimenV = 2131166037;

	public static int dimenW = 2131166038;

	public static int dimenX = 2131166040;

	public static int dimenY = 2131166078;

	public static int dimenZ = 2131166079;

	/**
	 * The dimenLower A–Z run spans 2131165279 to 2131165468, the smallest values in the class, so
	 * any value here below 2131165674 belongs to this run rather than to the upper-case letters.
	 */
	public static int dimenLowerA = 2131165279;

	public static int dimenLowerB = 2131165280;

	public static int dimenLowerC = 2131165281;

	public static int dimenLowerD = 2131165282;

	public static int dimenLowerE = 2131165283;

	public static int dimenLowerF = 2131165288;

	public static int dimenLowerG = 2131165289;

	public static int dimenLowerH = 2131165291;

	public static int dimenLowerI = 2131165293;

	public static int dimenLowerJ = 2131165296;

	public static int dimenLowerK = 2131165306;

	public static int dimenLowerL = 2131165321;

	public static int dimenLowerM = 2131165322;

	public static int dimenLowerN = 2131165328;

	public static int dimenLowerO = 2131165397;

	public static int dimenLowerP = 2131165398;

	public static int dimenLowerQ = 2131165401;

	public static int dimenLowerR = 2131165402;

	public static int dimenLowerS = 2131165403;

	public static int dimenLowerT = 2131165406;

	public static int dimenLowerU = 2131165410;

	public static int dimenLowerV = 2131165412;

	public static int dimenLowerW = 2131165463;

	public static int dimenLowerX = 2131165465;

	public static int dimenLowerY = 2131165467;

	public static int dimenLowerZ = 2131165468;

	/**
	 * The dimenLower A0–T0 run continues above dimenZ: it starts at 2131166081, two past
	 * 2131166079, and ends at 2131166218, the largest value in the class.
	 */
	public static int dimenLowerA0 = 2131166081;

	public static int dimenLowerB0 = 2131166085;

	public static int dimenLowerC0 = 2131166086;

	public static int dimenLowerD0 = 2131166087;

	public static int dimenLowerE0 = 2131166099;

	public static int dimenLowerF0 = 2131166100;

	public static int dimenLowerG0 = 2131166101;

	public static int dimenLowerH0 = 2131166102;

	public static int dimenLowerI0 = 2131166103;

	public static int dimenLowerJ0 = 2131166124;

	public static int dimenLowerK0 = 2131166126;

	public static int dimenLowerL0 = 2131166155;

	public static int dimenLowerM0 = 2131166156;

	public static int dimenLowerN0 = 2131166157;

	public static int dimenLowerO0 = 2131166189;

	public static int dimenLowerP0 = 2131166202;

	public static int dimenLowerQ0 = 2131166215;

	public static int dimenLowerR0 = 2131166216;

	public static int dimenLowerS0 = 2131166217;

	public static int dimenLowerT0 = 2131166218;

}
