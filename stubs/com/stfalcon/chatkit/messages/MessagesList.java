// Stand-in for ChatKit's com.stfalcon.chatkit.messages.MessagesList: a bottom-anchored list that asks for older messages near its top.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.stfalcon.chatkit.commons.models.IMessage;

public class MessagesList extends RecyclerView {
    private static final int THRESHOLD = 5;

    public MessagesList(Context context) {
        super(context);
    }

    public MessagesList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessagesList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public <MESSAGE extends IMessage> void setAdapter(MessagesListAdapter<MESSAGE> adapter) {
        LinearLayoutManager layout = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, true);
        setLayoutManager(layout);
        clearOnScrollListeners();
        addOnScrollListener(new OnScrollListener() {
            private int page;
            private int requestedAt = -1;

            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                int total = adapter.getItemCount();
                if (total < requestedAt) {
                    requestedAt = -1;
                    page = 0;
                }
                if (total != requestedAt && layout.findLastVisibleItemPosition() + THRESHOLD >= total) {
                    requestedAt = total;
                    adapter.onLoadMore(++page, total);
                }
            }
        });
        super.setAdapter(adapter);
    }
}
