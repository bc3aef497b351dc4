package com.telsatia.lib.widget;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.telsatia.lib.R;

/**
 * Asks the player for a nickname. OK with an empty name (blanks only count as empty) shows the
 * error mark and keeps the dialog open; otherwise the listener gets the trimmed name and the
 * dialog closes.
 */
public class YGNicknameDialog extends YGDialog
{
	public interface OnNicknameListener
	{
		public void onConfirmed(String name);
	}
	
	private OnNicknameListener	mNicknameListener	= null;
	private EditText			metNickname			= null;
	private ImageView			mivError			= null;
	
	public YGNicknameDialog(Context context)
	{
		super(context, R.layout.nickname_prompt);
		
		metNickname = (EditText)findViewById(R.id.et_nickname);
		mivError = (ImageView)findViewById(R.id.iv_nickname_error);
		mivError.setVisibility(View.GONE);
		
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				confirm();
			}
		});
	}
	
	public void setNicknameListener(OnNicknameListener listener)
	{
		mNicknameListener = listener;
	}
	
	private void confirm()
	{
		String name = metNickname.getText().toString().trim();
		
		if (name.length() == 0)
		{
			mivError.setVisibility(View.VISIBLE);
			return;
		}
		
		mivError.setVisibility(View.GONE);
		
		if (mNicknameListener != null)
			mNicknameListener.onConfirmed(name);
		
		dismiss();
	}
}
