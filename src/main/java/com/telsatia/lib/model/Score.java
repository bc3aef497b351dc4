/*
 * Plain mutable holder for one score record: each value starts at 0 and is only changed through
 * its own setter, with no checks and no link between fields.
 */
package com.telsatia.lib.model;

/**
 * One player's score on one leaderboard type, with its ranks.
 */
public class Score {

	private int mYoinkId = 0;
	private int mScoreType = 0;
	private long mScore = 0;
	/**
	 * A rank that was never set reads as 0, the same as a stored rank of 0, so callers cannot tell
	 * the two apart.
	 */
	private long mGlobalRank = 0;
	private long mFriendRank = 0;
	private long mCreated = 0;

	public Score() {
	}

	public void setYoinkId(int id) {
		this.mYoinkId = id;
	}
	public int getYoinkId() {
		return this.mYoinkId;
	}

	public void setScoreType(int type) {
		this.mScoreType = type;
	}
	public int getScoreType() {
		return this.mScoreType;
	}

	public void setScore(long score) {
		this.mScore = score;
	}
	public long getScore() {
		return this.mScore;
	}

	public void setGlobalRank(long rank) {
		this.mGlobalRank = rank;
	}
	public long getGlobalRank() {
		return this.mGlobalRank;
	}

	public void setFriendRank(long rank) {
		this.mFriendRank = rank;
	}
	public long getFriendRank() {
		return this.mFriendRank;
	}

	public void setCreatedTime(long time) {
		this.mCreated = time;
	}
	public long getCreatedTime() {
		return this.mCreated;
	}
}
