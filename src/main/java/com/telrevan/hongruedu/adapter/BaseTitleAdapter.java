/*
 * Generic RecyclerView adapter whose rows each show one title string. Subclasses supply the row
 * layout and say how to get the title from an item. An optional listener receives clicks and long
 * clicks along with the row position. The list is held by reference, so callers who change it must
 * call the notify methods themselves.
 */
package com.telrevan.hongruedu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrevan.hongruedu.R;

import java.util.List;

/**
 * Use:只显示标题的列表适配器，点击/长按回调条目位置
 */
public abstract class BaseTitleAdapter<T> extends RecyclerView.Adapter<BaseTitleAdapter<T>.ViewHolder> {

    /**
     * Both callbacks fire only when a listener is set. The position comes from getAdapterPosition
     * and can be RecyclerView.NO_POSITION while the data is changing.
     */
    public interface OnItemClickLitener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private final Context context;
    private final List<T> list;
    private final int layoutId;
    private OnItemClickLitener listener;

    protected BaseTitleAdapter(Context context, List<T> list, int layoutId) {
        this.context = context;
        this.list = list;
        this.layoutId = layoutId;
    }

    protected abstract String getTitle(T item);

    public void setOnItemClickLitener(OnItemClickLitener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout must contain a TextView with id tv_title, which the holder looks up.
        return new ViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.tvTitle.setText(getTitle(list.get(position)));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * An inner class rather than a static one, so its handlers read the adapter's current
     * listener; a listener set after rows exist still takes effect.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;

        ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_title);
            itemView.setOnClickListener(v -> {
                if (listener != null) listener.onItemClick(v, getAdapterPosition());
            });
            itemView.setOnLongClickListener(v -> {
                if (listener != null) listener.onItemLongClick(v, getAdapterPosition());
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            });
        }
    }
}
