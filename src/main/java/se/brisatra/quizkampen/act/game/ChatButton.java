package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import se.brisatra.quizkampen.base.R;

/**
 * Chat button with an extra drawable state shown when the user has unread messages.
 */
public class ChatButton extends ImageView {
    /**
     * Custom state that the chat selector drawable can match to show the unread look.
     */
    private static final int[] STATE_HAVE_NEW_MESSAGES = new int[]{R.attr.have_new_messages};
    private String newMessageDesc;
    private String messageDesc;
    private boolean haveNewMessages;

    private void init(Context context) {
        this.newMessageDesc = context.getResources().getString(R.string.new_message_desc);
        this.messageDesc = context.getResources().getString(R.string.message_desc);
        // Default state has no new messages
        setContentDescription(messageDesc);
        setImageResource(R.drawable.game_chat_selector);
    }

    public ChatButton(Context context) {
        super(context);
        init(context);
    }

    public ChatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public boolean isHaveNewMessages() {
        return haveNewMessages;
    }

    /**
     * The content description follows the flag, so accessibility services announce whether there
     * are unread messages.
     */
    public void setHaveNewMessages(boolean haveNewMessages) {
        this.haveNewMessages = haveNewMessages;
        if (haveNewMessages) {
            setContentDescription(newMessageDesc);
        } else {
            setContentDescription(messageDesc);
        }
    	/*
		 * Changed status of button means need to refresh drawable state so
		 * that the attribute changes are called
		 */
        refreshDrawableState();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot for the new messages state
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isHaveNewMessages()) {
            mergeDrawableStates(drawableState, STATE_HAVE_NEW_MESSAGES);
        }
        return drawableState;
    }

}
