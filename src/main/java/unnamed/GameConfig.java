package unnamed;

/**
 * Game configuration.
 */
public final class GameConfig 
{
	/**
	 * Creates the game configuration. The parameters are not stored.
	 */
	public GameConfig(int maxLevel, byte edition, byte carrierId,
		byte speedScaleFactor, int minFreeMemoryToAllowFx,
		byte hidePlayfieldOnDeepPause, int deviceId, String dummyUser,
		String server) 
	{
		/* makes sure the shared random generator is created */
		GraphicsUtil.randomInt(Integer.MAX_VALUE);
	}
}
