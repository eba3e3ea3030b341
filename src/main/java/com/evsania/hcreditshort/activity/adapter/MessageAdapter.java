/*
 * Holds a growing list of messages for a RecyclerView, optionally followed by one footer row
 * supplied by the caller. The footer is not kept in the list: its presence adds one to the item
 * count and gives the last position the footer type, so message positions stay 0 to size-1 for
 * getItem and markRead. Clicks are reported through a listener with the holder's current adapter
 * position. Unread state is read from isread, where 0 means unread.
 */
package com.evsania.hcreditshort.activity.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.model.MessageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息列表, 可在最后加一个页脚行
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_MESSAGE = 0;
    private static final int TYPE_FOOTER = 1;

    private final Activity activity;
    private final List<MessageInfo> messages = new ArrayList<MessageInfo>();
    /**
     * When non-null, this view takes position messages.size(). Setting it again replaces the
     * footer rather than adding a second row.
     */
    private View footerView;
    private OnItemClickListener listener;

    public MessageAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void addFooterView(View footerView) {
        this.footerView = footerView;
        notifyDataSetChanged();
    }

    public MessageInfo getItem(int position) {
        return messages.get(position);
    }

    public void clear() {
        messages.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends rather than replaces, so call clear first to reload. A null list still triggers a
     * refresh.
     */
    public void addAll(List<MessageInfo> list) {
        if (list != null) {
            messages.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * The number of messages, the footer not counted.
     */
    public int getCount() {
        return messages.size();
    }

    /**
     * True when no message in the list is unread (MessageListFragment then clears the count).
     */
    public boolean hasNoUnread() {
        // An empty list has no unread message, so this returns true.
        for (MessageInfo message : messages) {
            if (message.isread == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Marks the message read.
     */
    public void markRead(int position) {
        // Out-of-range positions, including the footer's position, are ignored. Only the model
        // changes here; the unread marker on screen follows when the row is next bound.
        if (position >= 0 && position < messages.size()) {
            messages.get(position).isread = 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 3 messages and a footer, positions 0 to 2 are messages and position 3 is
        // the footer.
        return footerView != null && position == messages.size() ? TYPE_FOOTER : TYPE_MESSAGE;
    }

    @Override
    public int getItemCount() {
        return messages.size() + (footerView != null ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            // The single caller-supplied footer view is wrapped in an anonymous holder, because
            // RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(footerView) {
            };
        }
        View view = activity.getLayoutInflater().inflate(R.layout.item_message, parent, false);
        return new MessageHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer rows carry no message data, so there is nothing to bind.
        if (!(holder instanceof MessageHolder)) {
            return;
        }
        final MessageHolder messageHolder = (MessageHolder) holder;
        MessageInfo message = messages.get(position);
        messageHolder.titleText.setText(message.title);
        messageHolder.contentText.setText(message.content);
        messageHolder.timeText.setText(message.createtime);
        // INVISIBLE rather than GONE keeps the row layout the same whether or not the marker
        // shows.
        messageHolder.unreadView.setVisibility(message.isread == 0 ? View.VISIBLE : View.INVISIBLE);
        messageHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind time, so inserts
                // or removals since binding do not shift the reported index. NO_POSITION, which
                // occurs during a layout change, is dropped.
                int adapterPosition = messageHolder.getAdapterPosition();
                if (listener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    listener.onItemClick(v, adapterPosition);
                }
            }
        });
    }

    static class MessageHolder extends RecyclerView.ViewHolder {
        final TextView titleText;
        final TextView contentText;
        final TextView timeText;
        final View unreadView;

        MessageHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.item_message_title);
            contentText = (TextView) itemView.findViewById(R.id.item_message_content);
            timeText = (TextView) itemView.findViewById(R.id.item_message_time);
            unreadView = itemView.findViewById(R.id.item_message_unread);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
