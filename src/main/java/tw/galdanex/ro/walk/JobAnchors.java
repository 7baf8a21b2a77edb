package tw.galdanex.ro.walk;

import java.util.Arrays;
import java.util.List;

// Where worn items sit on the sprites of jobs 1 to 6, in CharacterArt's units (1/96 of the box
// width, 1/112 of its height), as {x, y} shifts from the foot line's centre.
public final class JobAnchors{
	private static final List<String> ACTIONS=Arrays.asList("attack","front","idle","pickup","rear","walk");
	/**
	 * [job][action][frame]; job 0 is unused. The placeholder figures stand on the hero's spot
	 * (centre x 128, foot line y 176 of 256), so every offset is {0, 0}.
	 */
	public static final int[][][][] OFFSETS=new int[7][ACTIONS.size()][8][2];
	// [job][frame] for items held on attack frames; {0, 0} for the same reason.
	public static final int[][][] ARMED_OFFSETS=new int[7][8][2];
	public static int action(String action){return ACTIONS.indexOf(action);}
}
