package com.telsatia.lib.model;

import java.util.Comparator;
import java.util.HashMap;

/**
 * A player of the platform: the local player, a leaderboard entry or a friend. Scores are kept one
 * per leaderboard type.
 */
public class Player {

	private int mYoinkId = 0;
	private String mNickname = null;
	private String mFirstName = null;
	private String mLastName = null;
	private String mPhotoUrl1 = null;
	private String mPhotoUrl2 = null;
	private int mGender = 0;
	private String mDescription = null;
	private String mFriendType = null;
	private long mLastPlayedTime = 0;
	private int mLastPlayedAppId = 0;
	private String mLastPlayedAppIconUrl = null;
	private long mCreated = 0;
	private long mModified = 0;
	private HashMap<Integer, Score> mScores = new HashMap<Integer, Score>();

	public Player() {
	}

	public void setYoinkId(int id) {
		this.mYoinkId = id;
	}
	public int getYoinkId() {
		return this.mYoinkId;
	}

	public void setNickname(String nickname) {
		this.mNickname = nickname;
	}
	public String getNickname() {
		return this.mNickname;
	}

	public void setFirstName(String name) {
		this.mFirstName = name;
	}
	public String getFirstName() {
		return this.mFirstName;
	}

	public void setLastName(String name) {
		this.mLastName = name;
	}
	public String getLastName() {
		return this.mLastName;
	}

	public void setPhotoUrl1(String url) {
		this.mPhotoUrl1 = url;
	}
	public String getPhotoUrl1() {
		return this.mPhotoUrl1;
	}

	public void setPhotoUrl2(String url) {
		this.mPhotoUrl2 = url;
	}
	public String getPhotoUrl2() {
		return this.mPhotoUrl2;
	}

	public void setGender(int gender) {
		this.mGender = gender;
	}
	public int getGender() {
		return this.mGender;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}
	public String getDescription() {
		return this.mDescription;
	}

	public void setFriendType(String type) {
		this.mFriendType = type;
	}
	public String getFriendType() {
		return this.mFriendType;
	}

	public void setLastPlayedTime(long time) {
		this.mLastPlayedTime = time;
	}
	public long getLastPlayedTime() {
		return this.mLastPlayedTime;
	}

	public void setLastPlayedAppId(int appId) {
		this.mLastPlayedAppId = appId;
	}

	public void setLastPlayedAppIconUrl(String url) {
		this.mLastPlayedAppIconUrl = url;
	}
	public String getLastPlayedAppIconUrl() {
		return this.mLastPlayedAppIconUrl;
	}

	public void setCreatedTime(long time) {
		this.mCreated = time;
	}
	public long getCreatedTime() {
		return this.mCreated;
	}

	public void setModifiedTime(long time) {
		this.mModified = time;
	}
	public long getModifiedTime() {
		return this.mModified;
	}

	/**
	 * Keeps the score under its type, replacing the one held for that type.
	 */
	public void setScore(Score score) {
		mScores.put(score.getScoreType(), score);
	}

	/**
	 * Returns the score held for the type, or null when there is none.
	 */
	public Score getScore(int scoreType) {
		return mScores.get(scoreType);
	}

	public HashMap<Integer, Score> getScores() {
		return mScores;
	}

	/**
	 * Orders players for the friends list: mode 0 by nickname A to Z, mode 1 by the last time
	 * played, the latest first.
	 */
	public static class PlayerComparator implements Comparator<Player> {
		private int mMode;

		public PlayerComparator(int mode) {
			mMode = mode;
		}

		@Override
		public int compare(Player lhs, Player rhs) {
			if (mMode == 1) {
				return Long.compare(rhs.getLastPlayedTime(), lhs.getLastPlayedTime());
			}
			String l = (lhs.getNickname() == null) ? "" : lhs.getNickname();
			String r = (rhs.getNickname() == null) ? "" : rhs.getNickname();
			return l.compareToIgnoreCase(r);
		}
	}
}
