/*
 * Wraps a RecyclerView, with a vertical LinearLayoutManager by default, in a SwipeRefreshLayout
 * and turns the two gestures into callbacks. A released pull calls OnRefreshListener. When
 * load-more is enabled, reaching the end of the list calls LoadMoreListener, at most once until
 * setPullLoadMoreCompleted clears loadingMore together with the spinner. The nested adapter picks
 * each row's layout by its AdapterTypeBean type and routes taps to an item listener.
 */
package com.braviria.rycdkh.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braviria.rycdkh.bean.AdapterTypeBean;

import java.util.List;

/**
 * A RecyclerView inside a SwipeRefreshLayout: pull down to refresh, and with load-more enabled,
 * reaching the bottom of the list asks for the next page. Both end with setPullLoadMoreCompleted().
 */
public class XRecyclerView extends FrameLayout {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private OnRefreshListener onRefreshListener;
    private LoadMoreListener loadMoreListener;
    private boolean pullLoadEnable;
    /**
     * Set just before onLoadMore is called, and cleared only by setPullLoadMoreCompleted. While it
     * is set, no further page is requested.
     */
    private boolean loadingMore;

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        refreshLayout = new SwipeRefreshLayout(context);
        refreshLayout.addView(recyclerView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(refreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Also called after each layout, so a first page too short to scroll still asks for more.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // No page is requested while the refresh spinner shows.
                if (!pullLoadEnable || loadingMore || loadMoreListener == null || refreshLayout.isRefreshing()) {
                    return;
                }
                RecyclerView.Adapter adapter = rv.getAdapter();
                // The trigger is canScrollVertically(1) turning false, meaning nothing more lies
                // below. An empty list never asks for a page.
                if (adapter == null || adapter.getItemCount() == 0 || rv.canScrollVertically(1)) {
                    return;
                }
                // The flag goes up before the callback, so a scroll event arriving during
                // onLoadMore cannot request the same page again.
                loadingMore = true;
                loadMoreListener.onLoadMore();
            }
        });
    }

    /**
     * The refresh starts when a pull is released far enough. SwipeRefreshLayout would only tell its
     * own listener once the spinner animation has run, so the start is noticed here instead.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The state is compared before and after each event to catch the moment a released pull
        // starts refreshing. With no refresh listener, the spinner is stopped at once.
        boolean wasRefreshing = refreshLayout.isRefreshing();
        boolean handled = super.dispatchTouchEvent(ev);
        if (!wasRefreshing && refreshLayout.isRefreshing()) {
            if (onRefreshListener != null) {
                onRefreshListener.onRefresh();
            } else {
                refreshLayout.setRefreshing(false);
            }
        }
        return handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // SwipeRefreshLayout fills whatever it is offered, so wrap_content takes the list's height.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // The list is measured as wrap_content within the padded space, and the parent then
            // gets an exact height of list plus padding. A list of 300 with 8 padding at top and
            // bottom yields 316.
            int paddingV = getPaddingTop() + getPaddingBottom();
            recyclerView.measure(getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), LayoutParams.MATCH_PARENT),
                    getChildMeasureSpec(heightMeasureSpec, paddingV, LayoutParams.WRAP_CONTENT));
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(recyclerView.getMeasuredHeight() + paddingV, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setAdapter(XRecyclerViewAdapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public void addOnItemTouchListener(RecyclerView.OnItemTouchListener listener) {
        recyclerView.addOnItemTouchListener(listener);
    }

    /**
     * A disabled SwipeRefreshLayout ignores pulls, so dispatchTouchEvent never sees a refresh
     * start.
     */
    public void setPullRefreshEnable(boolean enable) {
        refreshLayout.setEnabled(enable);
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
    }

    /**
     * Ends the refresh spinner and the load-more state; does nothing when neither is running.
     */
    public void setPullLoadMoreCompleted() {
        // This clears both states at once, so the same call ends a refresh and a page load alike.
        refreshLayout.setRefreshing(false);
        loadingMore = false;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public void setLoadMoreListener(LoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface LoadMoreListener {
        void onLoadMore();
    }

    /**
     * Rows are the caller's list itself (kept by reference); a row's type picks layoutIds[type].
     */
    public static abstract class XRecyclerViewAdapter extends RecyclerView.Adapter<XRecyclerViewAdapter.XViewHolder> {
        private Context context;
        private List<AdapterTypeBean> data;
        private OnItemClickListener listener;
        /**
         * Indexed by view type: type 0 inflates the first id given, type 1 the second, and a type
         * beyond the array fails in onCreateViewHolder.
         */
        private int[] layoutIds;

        public XRecyclerViewAdapter(Context context, List<AdapterTypeBean> data, OnItemClickListener listener, int... layoutIds) {
            this.context = context;
            this.data = data;
            this.listener = listener;
            this.layoutIds = layoutIds;
        }

        public abstract void onBindViewHolder(XViewHolder holder, AdapterTypeBean bean, int position);

        @Override
        public int getItemViewType(int position) {
            // data is never null here, because getItemCount reports 0 for null data and no row is
            // then requested.
            return data.get(position).getType();
        }

        @Override
        public int getItemCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public XViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new XViewHolder(LayoutInflater.from(context).inflate(layoutIds[viewType], parent, false));
        }

        @Override
        public void onBindViewHolder(final XViewHolder holder, int position) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, so a row that moved after binding reports
                    // its current item. NO_POSITION, as for a row being removed, is ignored.
                    int p = holder.getBindingAdapterPosition();
                    if (listener != null && p != RecyclerView.NO_POSITION) {
                        listener.onItemClick(v, data.get(p), p);
                    }
                }
            });
            onBindViewHolder(holder, data.get(position), position);
        }

        public interface OnItemClickListener {
            void onItemClick(View view, AdapterTypeBean bean, int position);
        }

        public static class XViewHolder extends RecyclerView.ViewHolder {
            /**
             * Caches findViewById results per id, so a recycled row is not searched again on
             * rebinding. An id that is not found caches null, which is searched again on every
             * call.
             */
            private SparseArray<View> views = new SparseArray<>();

            public XViewHolder(View itemView) {
                super(itemView);
            }

            public View get(int id) {
                View view = views.get(id);
                if (view == null) {
                    view = itemView.findViewById(id);
                    views.put(id, view);
                }
                return view;
            }

            public TextView getTextView(int id) {
                return (TextView) get(id);
            }

            public ImageView getImageView(int id) {
                return (ImageView) get(id);
            }
        }
    }
}
