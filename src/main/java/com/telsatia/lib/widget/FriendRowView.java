package com.telsatia.lib.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Player;

/**
 * Row of the friends manager's lists, the root of the friend_item_* layouts. It shows one player:
 * the photo (iv_photo, an avatar by gender until it loads), the nickname (tv_player_nickname)
 * and, where the layout has them, the description (tv_player_desc) and the last played game's
 * icon (iv_recent_game with its label tv_recent_game), or the sent-request mark for an outgoing
 * request. Its buttons btn_add, btn_approve and btn_reject report actions 1, 11 and 12 with the
 * row itself to the OnClickActionListener.
 */
public class FriendRowView extends RelativeLayout
{
	public interface OnClickActionListener
	{
		public void onClick(View view, int actionType);
	}
	
	private static final int		ACTION_ADD			= 1;
	private static final int		ACTION_APPROVE		= 11;
	private static final int		ACTION_REJECT		= 12;
	
	private static final int		STATE_SUBMITTED		= 1;
	private static final int		STATE_SUCCEEDED		= 10;
	
	private Player					mFriend				= null;
	private OnClickActionListener	mListener			= null;
	private ImageButton				mbtnAdd				= null;
	private ImageButton				mbtnApprove			= null;
	private ImageButton				mbtnReject			= null;
	
	public FriendRowView(Context context)
	{
		super(context);
	}
	
	public FriendRowView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		mbtnAdd = initButton(R.id.btn_add, ACTION_ADD);
		mbtnApprove = initButton(R.id.btn_approve, ACTION_APPROVE);
		mbtnReject = initButton(R.id.btn_reject, ACTION_REJECT);
	}
	
	/**
	 * The button's own image is kept in its tag, so setStatus can put it back.
	 */
	private ImageButton initButton(int id, final int actionType)
	{
		ImageButton btn = (ImageButton)findViewById(id);
		
		if (btn != null)
		{
			btn.setTag(btn.getDrawable());
			btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mListener != null)
						mListener.onClick(FriendRowView.this, actionType);
				}
			});
		}
		
		return btn;
	}
	
	public void setOnClickActionListener(OnClickActionListener listener)
	{
		mListener = listener;
	}
	
	public Player getFriend()
	{
		return mFriend;
	}
	
	public void setFriend(Player friend)
	{
		mFriend = friend;
		
		YGApplication app = (YGApplication)getContext().getApplicationContext();
		
		String nickname = friend.getNickname();
		if (TextUtils.isEmpty(nickname))
			nickname = app.getString(R.string.general_other_player);
		
		((TextView)findViewById(R.id.tv_player_nickname)).setText(nickname);
		
		TextView tvDesc = (TextView)findViewById(R.id.tv_player_desc);
		if (tvDesc != null)
			tvDesc.setText(friend.getDescription());
		
		AsyncImageView ivPhoto = (AsyncImageView)findViewById(R.id.iv_photo);
		ivPhoto.setImageResource((friend.getGender() == 2) ? R.drawable.avatar_girl_default : R.drawable.avatar_boy_default);
		ivPhoto.fetch(friend.getPhotoUrl1(), app);
		
		AsyncImageView ivGame = (AsyncImageView)findViewById(R.id.iv_recent_game);
		if (ivGame != null)
		{
			boolean requested = "outgoing_request".equals(friend.getFriendType());
			String iconUrl = requested ? null : friend.getLastPlayedAppIconUrl();
			
			if (requested)
				ivGame.setImageResource(R.drawable.fm_friends_text_requests_sent);
			else
				ivGame.setImageDrawable(null);
			
			// A null URL also drops a load still running for the friend shown before.
			ivGame.fetch(iconUrl, app);
			
			findViewById(R.id.tv_recent_game).setVisibility(TextUtils.isEmpty(iconUrl) ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * Shows the state of the row's action: 1 submitted disables the buttons, 10 succeeded puts the
	 * outcome's image on the button used and hides the other one, anything else (none, 11 failed)
	 * gives the buttons back so the player can act again.
	 */
	public void setStatus(int actionType, int state)
	{
		resetButton(mbtnAdd);
		resetButton(mbtnApprove);
		resetButton(mbtnReject);
		
		if (state == STATE_SUBMITTED)
		{
			disableButton(mbtnAdd);
			disableButton(mbtnApprove);
			disableButton(mbtnReject);
		}
		else if (state == STATE_SUCCEEDED)
		{
			if (actionType == ACTION_ADD)
			{
				showOutcome(mbtnAdd, R.drawable.fm_suggested_text_sent);
			}
			else if (actionType == ACTION_APPROVE)
			{
				showOutcome(mbtnApprove, R.drawable.fm_pending_text_approved);
				mbtnReject.setVisibility(View.GONE);
			}
			else if (actionType == ACTION_REJECT)
			{
				showOutcome(mbtnReject, R.drawable.fm_pending_text_declined);
				mbtnApprove.setVisibility(View.GONE);
			}
		}
	}
	
	private void resetButton(ImageButton btn)
	{
		if (btn != null)
		{
			btn.setImageDrawable((Drawable)btn.getTag());
			btn.setEnabled(true);
			btn.setVisibility(View.VISIBLE);
		}
	}
	
	private void disableButton(ImageButton btn)
	{
		if (btn != null)
			btn.setEnabled(false);
	}
	
	private void showOutcome(ImageButton btn, int drawableId)
	{
		btn.setImageResource(drawableId);
		btn.setEnabled(false);
	}
}
