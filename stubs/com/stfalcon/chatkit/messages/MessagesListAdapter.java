// Stand-in for ChatKit's com.stfalcon.chatkit.messages.MessagesListAdapter: newest message first, outgoing bubbles on the right, pictures drawn by the image loader.
package com.stfalcon.chatkit.messages;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;
import com.stfalcon.chatkit.commons.models.MessageContentType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<MessagesListAdapter.MessageHolder> {

    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalItemsCount);
    }

    public interface OnMessageClickListener<MESSAGE extends IMessage> {
        void onMessageClick(MESSAGE message);
    }

    private final String senderId;
    private final ImageLoader imageLoader;
    private final List<MESSAGE> items = new ArrayList<>();
    private OnLoadMoreListener loadMoreListener;
    private OnMessageClickListener<MESSAGE> onMessageClickListener;
    private RecyclerView recyclerView;

    public MessagesListAdapter(String senderId, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.imageLoader = imageLoader;
    }

    /** Adds a new message at the bottom of the list. */
    public void addToStart(MESSAGE message, boolean scroll) {
        items.add(0, message);
        notifyItemInserted(0);
        if (scroll && recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /** Adds older messages above the ones shown; reverse when they come oldest first. */
    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        List<MESSAGE> copy = new ArrayList<>(messages);
        if (reverse) {
            Collections.reverse(copy);
        }
        int start = items.size();
        items.addAll(copy);
        notifyItemRangeInserted(start, copy.size());
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setOnMessageClickListener(OnMessageClickListener<MESSAGE> listener) {
        this.onMessageClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    void onLoadMore(int page, int total) {
        if (loadMoreListener != null) {
            loadMoreListener.onLoadMore(page, total);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    @NonNull
    @Override
    public MessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MessageHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull MessageHolder holder, int position) {
        MESSAGE message = items.get(position);
        IUser user = message.getUser();
        boolean outgoing = user != null && user.getId() != null && user.getId().equals(senderId);
        holder.row.setGravity(outgoing ? Gravity.END : Gravity.START);
        holder.bubbleShape.setColor(outgoing ? 0xFFDCF8C6 : 0xFFF0F0F0);
        String imageUrl = message instanceof MessageContentType.Image ? ((MessageContentType.Image) message).getImageUrl() : null;
        boolean picture = imageUrl != null && imageLoader != null;
        holder.image.setImageDrawable(null);
        holder.image.setVisibility(picture ? View.VISIBLE : View.GONE);
        holder.text.setVisibility(picture ? View.GONE : View.VISIBLE);
        if (picture) {
            imageLoader.loadImage(holder.image, imageUrl, null);
        } else {
            holder.text.setText(message.getText());
        }
        holder.time.setText(message.getCreatedAt() == null ? ""
                : DateFormat.getTimeFormat(holder.itemView.getContext()).format(message.getCreatedAt()));
        String avatar = user == null ? null : user.getAvatar();
        boolean showAvatar = !outgoing && imageLoader != null && avatar != null && !avatar.isEmpty();
        holder.avatar.setVisibility(showAvatar ? View.VISIBLE : View.GONE);
        if (showAvatar) {
            imageLoader.loadImage(holder.avatar, avatar, null);
        }
        holder.itemView.setOnClickListener(v -> {
            if (onMessageClickListener != null) {
                onMessageClickListener.onMessageClick(message);
            }
        });
    }

    public static class MessageHolder extends RecyclerView.ViewHolder {
        final LinearLayout row;
        final ImageView avatar;
        final GradientDrawable bubbleShape = new GradientDrawable();
        final ImageView image;
        final TextView text;
        final TextView time;

        MessageHolder(ViewGroup parent) {
            super(new FrameLayout(parent.getContext()));
            android.content.Context c = parent.getContext();
            int dp = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, c.getResources().getDisplayMetrics()));
            itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row = new LinearLayout(c);
            row.setPadding(8 * dp, 4 * dp, 8 * dp, 4 * dp);
            ((FrameLayout) itemView).addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            avatar = new ImageView(c);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(40 * dp, 40 * dp);
            ap.setMarginEnd(8 * dp);
            row.addView(avatar, ap);
            LinearLayout bubble = new LinearLayout(c);
            bubble.setOrientation(LinearLayout.VERTICAL);
            bubble.setPadding(12 * dp, 8 * dp, 12 * dp, 8 * dp);
            bubbleShape.setCornerRadius(16 * dp);
            bubble.setBackground(bubbleShape);
            text = new TextView(c);
            text.setTextColor(Color.BLACK);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            time = new TextView(c);
            time.setTextColor(Color.GRAY);
            time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            time.setGravity(Gravity.END);
            image = new ImageView(c);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundColor(Color.LTGRAY);
            bubble.addView(image, new LinearLayout.LayoutParams(200 * dp, 150 * dp));
            bubble.addView(text);
            bubble.addView(time);
            row.addView(bubble, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
