/*
 * Sets up the application for its base class, naming the game activity class and giving one
 * leaderboard's metadata through getters that return fixed fields.
 */
package com.telsatia.sushiswipe.app;

import com.telsatia.lib.app.YGAIRGameActivity;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.sushiswipe.R;

public class SushiSwipeApplication extends YGApplication 
{
	protected String mAPP_PREFIX = "nom.sushiswipe";

	// leaderboard stuff
	protected int DEFAULT_LEADERBOARD_TYPE = 0x74;
	protected int mNumLeaderboardTypes = 1;
	/**
	 * Each row describes one leaderboard type; the row's first entry, 0x74, equals
	 * DEFAULT_LEADERBOARD_TYPE, and the one row matches mNumLeaderboardTypes.
	 */
	protected int[][] mLeaderboardTypes = {
			{ 0x74, R.string.leaderboard_score, 0, 0, 0, 0, 0, R.string.leaderboard_name_score }
	};
	
    @Override
    public Class<?> getGameActitityClass() {
    	return YGAIRGameActivity.class;
    }

	@Override
	public int getNumLeaderboardType() {
		return mNumLeaderboardTypes;
	}
	
	@Override
	public int getDefaultLeaderboardType() {
		return DEFAULT_LEADERBOARD_TYPE;
	}
	
	@Override
	public int[][] getLeaderboardTypeMetaData() {
		return mLeaderboardTypes;
	}
}
