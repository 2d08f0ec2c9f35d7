/*
 * Turns chat messages into speech-bubble rows for the chat list: the current user's messages sit
 * on the right in green, the opponent's on the left in yellow. It keeps its own message list next
 * to the one held by ArrayAdapter, and count and item lookups read only its own list. The add and
 * clear overrides keep the two lists in step.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.models.User;

public class ChatAdapter extends ArrayAdapter<QkMessage> {
    /**
     * Divisor applied to the right padding of bubbles from the other user
     */
    private static float DECREASE_RATIO_RIGHT_PADDING = 1.5f;
    /**
     * Backs getCount and getItem; only add and clear update it, so other ArrayAdapter mutators
     * would leave it out of step.
     */
    private List<QkMessage> messages = new ArrayList<> ();
    private ViewHolderChat viewHolder;
    private int sidePadding;
    private User currentUser;

    public ChatAdapter(Context context, int textViewResourceId, User currentUser, int screenWidth) {
        super(context, textViewResourceId);
        this.currentUser = currentUser;
        // A quarter of the screen is left empty beside each bubble, e.g. 1080 px wide gives 270
        // px.
        sidePadding = screenWidth / 4;
    }

    private boolean isFromCurrentUser (QkMessage message) {
        return currentUser.getId() == message.getFromId();
    }

    @Override
    public void add(QkMessage object) {
        messages.add(object);
        // Also added to the superclass so ArrayAdapter's own notification of the change still
        // fires.
        super.add(object);
    }

    @Override
    public void clear() {
        messages.clear();
        super.clear();
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public QkMessage getItem(int index) {
        return this.messages.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call and convertView is not reused, so padding read back
        // below always starts from the layout values.
        View row = inflater.inflate(R.layout.listitem_discuss, parent, false);

        viewHolder = new ViewHolderChat();
        viewHolder.wrapper = (LinearLayout) row.findViewById(R.id.wrapper);
        viewHolder.comment = (TextView) row.findViewById(R.id.comment);
        viewHolder.comment.setTypeface(FeoGraphicsHelper.getRegularFont(getContext()));

        QkMessage coment = getItem(position);

        boolean isFromCurrentUser = isFromCurrentUser(coment);

        viewHolder.comment.setText(coment.getMessage());

        if (isFromCurrentUser) {

            viewHolder.comment.setBackgroundResource(R.drawable.bubble_green);
            viewHolder.comment.setTextColor(Color.parseColor("#000000"));
            // 5 is Gravity.RIGHT: the current user's bubbles are pushed to the right, with the
            // empty side padding on the left.
            viewHolder.wrapper.setGravity(5);
            viewHolder.wrapper.setPadding(sidePadding, 0, 0, 0);
        } else {


            // Bubble settings for messages from the other user
            viewHolder.comment.setTextColor(Color.parseColor("#ffffff"));
            viewHolder.comment.setBackgroundResource(R.drawable.bubble_yellow);
            viewHolder.comment.setPadding(
                    (int) getContext().getResources().getDimension(R.dimen.chat_row_left_padding),
                    viewHolder.comment.getPaddingTop(),
                    (int) (viewHolder.comment.getPaddingRight() / DECREASE_RATIO_RIGHT_PADDING),
                    viewHolder.comment.getPaddingBottom());

            // 3 is Gravity.LEFT: the opponent's bubbles sit on the left, with the empty side
            // padding on the right.
            viewHolder.wrapper.setGravity(3);
            viewHolder.wrapper.setPadding(0, 0, sidePadding, 0);
        }

        return row;
    }
}
