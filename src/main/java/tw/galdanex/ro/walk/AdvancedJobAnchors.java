package tw.galdanex.ro.walk;

// JobAnchors' tables for jobs 7 to 32 (indexes below 7 unused).
public final class AdvancedJobAnchors{
	public static final int[][][][] OFFSETS=new int[33][6][8][2];
	public static final int[][][] ARMED_OFFSETS=new int[33][8][2];
	/**
	 * The second branch of each root (odd JobModel.branch, the dancers included) attacks with
	 * the armed2 sprites; the first branch keeps armed.
	 */
	public static boolean attack2(int job){return JobModel.branch(job)%2==1;}
}
