package com.telsatia.lib.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.FriendRowView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter of a friends manager list. It keeps the caller's list of players; rows are
 * FriendRowView, inflated from the row layout, and report their buttons to the
 * OnClickActionListener. The adapter also keeps the state of each friend's last action, so a row
 * shows it again when it is rebuilt.
 */
public class FriendArrayAdapter extends YGGalleryAdapter
{
	/**
	 * An action on a friend: the friend's id, the action (1 add, 11 approve, 12 reject) and the
	 * row it came from.
	 */
	public static class SubmissionStatus
	{
		public int		friendId;
		public int		type;
		public View		view;
		private int		state;
	}
	
	private FriendRowView.OnClickActionListener		mListener	= null;
	private HashMap<Integer, SubmissionStatus>		mStatuses	= new HashMap<Integer, SubmissionStatus>();
	
	public FriendArrayAdapter(Context context, ArrayList<Player> friends, int layout)
	{
		super(context, friends, layout);
	}
	
	public void setOnClickActionListener(FriendRowView.OnClickActionListener listener)
	{
		mListener = listener;
	}
	
	/**
	 * Records the state of an action on a friend (1 submitted, 10 succeeded, 11 failed) and shows it
	 * on the friend's row. The row the action came from may show another friend by then, after
	 * scrolling; the list is then redrawn instead.
	 */
	public SubmissionStatus setSubmissionStatus(int friendId, int actionType, int state, View view)
	{
		SubmissionStatus status = new SubmissionStatus();
		status.friendId = friendId;
		status.type = actionType;
		status.view = view;
		status.state = state;
		
		mStatuses.put(friendId, status);
		
		FriendRowView row = (FriendRowView)view;
		if ((row.getFriend() != null) && (row.getFriend().getYoinkId() == friendId))
			row.setStatus(actionType, state);
		else
			notifyDataSetChanged();
		
		return status;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		FriendRowView row = (FriendRowView)convertView;
		
		if (row == null)
		{
			row = (FriendRowView)getInflater().inflate(mLayout, parent, false);
		}
		
		Player friend = (Player)getItem(position);
		SubmissionStatus status = mStatuses.get(friend.getYoinkId());
		
		row.setOnClickActionListener(mListener);
		row.setFriend(friend);
		
		if (status != null)
			row.setStatus(status.type, status.state);
		else
			row.setStatus(0, 0);
		
		return row;
	}
}
