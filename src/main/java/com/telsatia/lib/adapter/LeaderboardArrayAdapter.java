package com.telsatia.lib.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.widget.LeaderboardItemView;

import java.util.ArrayList;

/**
 * Adapter of a leaderboard list of players, kept in rank order by the caller (the list is kept,
 * not copied). Rows are LeaderboardItemView, inflated from the item layout, and show the score of
 * the current score type with the row number as rank. The local player's row is highlighted, as
 * a new high score when the player's last game score equals the best score of the row.
 */
public class LeaderboardArrayAdapter extends YGGalleryAdapter
{
	private Context				mContext	= null;
	private int					mScoreType	= 0;
	
	public LeaderboardArrayAdapter(Context context, ArrayList<Player> players, int layout, int scoreType)
	{
		super(context, players, layout);
		mContext = context;
		mScoreType = scoreType;
	}
	
	public void setScoreType(int scoreType)
	{
		mScoreType = scoreType;
	}
	
	/**
	 * @return the row of the local player, or -1 when the list does not hold the player
	 */
	public int getPlayersPosition()
	{
		int myId = ((YGApplication)mContext.getApplicationContext()).getPlayer().getYoinkId();
		
		for (int i = 0; i < getCount(); i++)
		{
			if (((Player)getItem(i)).getYoinkId() == myId)
				return i;
		}
		
		return -1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LeaderboardItemView row = (LeaderboardItemView)convertView;
		
		if (row == null)
		{
			row = (LeaderboardItemView)getInflater().inflate(mLayout, parent, false);
		}
		
		Player player = (Player)getItem(position);
		Player me = ((YGApplication)mContext.getApplicationContext()).getPlayer();
		
		row.setContents(player, position + 1, mScoreType);
		
		int highlight = LeaderboardItemView.SCORE_OTHER;
		
		if (player.getYoinkId() == me.getYoinkId())
		{
			highlight = LeaderboardItemView.SCORE_PLAYER;
			
			// The player's own Score holds the last game's score, the row the best one.
			Score last = me.getScore(mScoreType);
			Score best = player.getScore(mScoreType);
			
			if ((last != null) && (best != null) && (last.getScore() > 0) && (last.getScore() == best.getScore()))
				highlight = LeaderboardItemView.SCORE_PLAYER_NEW_HIGH;
		}
		
		row.setHighlighted(highlight);
		
		return row;
	}
}
