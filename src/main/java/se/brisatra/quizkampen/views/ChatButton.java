/*
 * Chat image button whose content description and drawable state switch with a new-messages flag.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import se.brisatra.quizkampen.de.premium.R;

public class ChatButton extends ImageView
{
	/**
	 * Extra drawable state merged in while new messages are flagged, so the selector drawable can
	 * show a different image.
	 */
	private static final int[] NEW_MESSAGE_STATE = new int[] { R.attr.have_new_messages };
	
	private String messageDesc;
	private String newMessageDesc;
	private boolean hasNewMessages;
	
	public ChatButton(Context context)
	{
		super(context);
		init(context);
	}
	
	public ChatButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context)
	{
		newMessageDesc = context.getResources().getString(R.string.new_message_desc);
		messageDesc = context.getResources().getString(R.string.message_desc);
		setContentDescription(messageDesc);
		setImageResource(R.drawable.game_chat_selector);
	}
	
	public final void setHasNewMessages(boolean message)
	{
		hasNewMessages = message;
		
		if(hasNewMessages)
			setContentDescription(newMessageDesc);
		else
			setContentDescription(messageDesc);
		
		// Makes the view rebuild its drawable state through onCreateDrawableState so the image
		// follows the flag.
		refreshDrawableState();
	}
	
	@Override
	public int[] onCreateDrawableState(int paramInt)
	{
		// One extra slot is reserved so mergeDrawableStates has room for the single
		// NEW_MESSAGE_STATE entry; without it the merge would run out of space.
		int[] state = super.onCreateDrawableState(1 + paramInt);
		
		if(hasNewMessages)
			mergeDrawableStates(state, NEW_MESSAGE_STATE);

		return state;
	}
}
