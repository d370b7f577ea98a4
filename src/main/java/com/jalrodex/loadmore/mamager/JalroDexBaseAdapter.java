/*
 * A ListView adapter that shows the rows a subclass supplies, followed by one extra footer row
 * whose content switches between loading, retry, complete, placeholder and error containers.
 * getCount adds this footer to a non-empty list, or returns only the footer while an exception
 * state is set, and getItemViewType gives the last row and every exception row TYPE_MULTI_BAR.
 * When the footer is bound and the subclass supports load more, loadMore asks onLoadMore for the
 * next page and appends what the callback returns. Each footer change goes through
 * showOrHideMultiFunctionItem, which passes through a background executor and then the list's UI
 * thread before binding. The isLoadingMore and delay flags stop requests and delayed hides from
 * overlapping.
 */
package com.jalrodex.loadmore.mamager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.jalrodex.loadmore.R;
import com.jalrodex.loadmore.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 基于ViewHolder实现加载更多Adapter
 * 封装加载更多逻辑，使用者只需要输入数据，使用MVH模式对item的View做一些Ui更新
 * <p>
 * MVH包括M部分（model层）、V部分（view层）、H部分（用于连接M和V，以及处理事件的部分）
 * <p>
 * 控制Item类型的时候，需要注意两点：
 * 其一：getViewTypeCount()，需要加上自定义的Type数量总和
 * 其二：加载更多必须为最后一项的条目类型指定为TYPE_MULTI_BAR
 * <p/>
 */
public abstract class JalroDexBaseAdapter<T> extends BaseAdapter {
    //默认显示样式
    public final static int TYPE_MULTI_BAR = 0;
    //正常显示的样式
    public final static int TYPE_NORMAL = 1;
    /**
     * Milliseconds that the retry and complete footers stay visible before DelayHideItemTask
     * resets the footer to STATE_NONE.
     */
    private static final long RETRY_AND_COMPLETE_DELAY_HIDE = 1000;
    /**
     * Footer updates run on this one thread, so they reach the list in the order they were made.
     */
    private static final ExecutorService STATE_THREAD = Executors.newSingleThreadExecutor();
    /**
     * One footer holder is shared. getView takes it over again from a recycled footer view's tag,
     * and every state update binds whichever holder this field holds.
     */
    protected MultiFunctionHolder mMultiFunctionHolder;
    private List<T> mData;
    /**
     * Captured from the first getView parent when load more is supported; loadMore and the state
     * updates post work to it, so it is set before the footer is first bound.
     */
    private ListView mListView;
    /**
     * Stops a footer rebound during a pending request from calling onLoadMore a second time; every
     * callback path clears it.
     */
    private boolean isLoadingMore;
    /**
     * True while the user drags the list; a STATE_NONE update keeps re-queuing itself until the
     * drag ends.
     */
    private boolean isTouching;
    private Context mContext;
    //标志，是否显示加载更多布局的标志
    private boolean showLoadMoreItem = false;
    //标志，是否已经加载完成的标志
    private boolean dataComplete = false;
    //用户多出显示异常的标志
    private boolean stateException = false;
    //异常的类型
    private int exceptionState;
    /**
     * Allows only one pending 100 ms placeholder post at a time.
     */
    private boolean delayPostRunning = false;
    /**
     * Allows only one queued DelayHideItemTask at a time.
     */
    private boolean delayTaskRunning = false;
    private UiHandler mUiHandler;

    /**
     * 构造函数
     *
     * @param context 上下文，用于加载多功能item的布局
     */
    public JalroDexBaseAdapter(Context context) {
        mContext = context;
    }

    /**
     * 装配首次加载的数据
     *
     * @param data
     */
    public void setData(List<T> data) {
        // A non-empty list replaces the current data. An empty list leaves mData untouched and
        // switches to the single STATE_DATA_EMPTY row. Null only clears an earlier exception state
        // and does not notify the list.
        stateException = false;
        if (data != null) {
            if (data.size() == 0) {
                stateException = true;
                exceptionState = MultiFunctionHolder.STATE_DATA_EMPTY;
                notifyDataSetChanged();
            } else {
                if (mData == null) {
                    mData = new ArrayList<T>();
                }
                mData.clear();
                mData.addAll(data);
                notifyDataSetChanged();
            }
        }
    }

    public void notifyChange() {
        notifyDataSetChanged();
    }

    /**
     * 异常的itemView
     */
    public void setDataError(String msg) {
        // getCount drops to one row and getItemViewType returns the footer type, so the list shows
        // only the data-error container.
        stateException = true;
        exceptionState = MultiFunctionHolder.STATE_DATA_ERROR;
        notifyDataSetChanged();
    }

    public void setCustomError(String msg) {
        // Same single-row switch as setDataError, but it shows the container that
        // UiHandler.getCustomItem filled.
        stateException = true;
        exceptionState = MultiFunctionHolder.STATE_CUSTOM_EXCEPTION;
        notifyDataSetChanged();
    }

    /**
     * 移除数据
     */
    public void removeData(T data) {
        // mData stays null until setData receives items or a page is loaded, so this must run only
        // after one of those.
        mData.remove(data);
        notifyDataSetChanged();
    }

    /**
     * 获取数据
     */
    public List<T> getData() {
        // Returns the adapter's own list, so changes made through it reach the view only after
        // notifyChange.
        return mData;
    }

    /**
     * 设置加载更多item时，设置其显示
     *
     * @param show
     */
    public void setShowLoadMoreItem(boolean show) {
        // Once load more is active, the scroll listener set in getView overwrites this on every
        // scroll event.
        showLoadMoreItem = show;
    }

    /**
     * 设置全部数据已加载完成
     *
     * @param dataComplete
     */
    public void setDataComplete(boolean dataComplete) {
        // While this is true, the next footer bind shows STATE_DATA_COMPLETE instead of calling
        // onLoadMore.
        this.dataComplete = dataComplete;
    }

    /**
     * 注入ui处理，用于赋值
     *
     * @param uiHandler
     */
    public void setUiHandler(UiHandler uiHandler) {
        mUiHandler = uiHandler;
    }

    /**
     * Called when no recycled data-row view is available; the returned holder inflates its view
     * once and is stored as that view's tag.
     */
    protected abstract JalroDexHolder getItemHolder(int position);


    /**
     * 注意：不能返回0，0为加载更多的Item保留
     *
     * @param position
     * @return
     */
    protected int getItemType(int position) {
        // A subclass that returns more types must also raise getViewTypeCount, because the default
        // count covers only this type and TYPE_MULTI_BAR.
        return TYPE_NORMAL;
    }

    protected Context getContext() {
        return mContext;
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        // Example: with three items getCount is 4, so position 3 is the footer and positions 0 to
        // 2 ask getItemType.
        int count = getCount();
        if (position == count - 1) {
            type = TYPE_MULTI_BAR;
        } else {
            type = getItemType(position);

            if (type == TYPE_MULTI_BAR) {
                throw new IllegalArgumentException(
                        "This item type:" + type
                                + " has been used, please change to another one!"
                );
            }
        }

        // In an exception state getCount is 1, so the only row is the footer even though position
        // 0 would otherwise be a data row.
        if (stateException) {
            type = TYPE_MULTI_BAR;
        }

        return type;
    }

    /**
     * 加载更多的item额外占用一种类型，因此viewtype总数加1
     *
     * @return
     */
    @Override
    public int getViewTypeCount() {
        // BaseAdapter reports one type, so this gives two: TYPE_NORMAL and TYPE_MULTI_BAR.
        return super.getViewTypeCount() + 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // With the default getItemType the footer's type, TYPE_MULTI_BAR, never matches, so footer
        // and exception rows cannot be clicked while data rows can.
        return getItemViewType(position) == getItemType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (mListView == null && isSupportLoadMore()) {
            // The parent is cast to ListView, so a load-more adapter must be attached to a
            // ListView. This replaces any scroll listener the list already had, and it is set only
            // once because mListView is non-null from then on.
            mListView = (ListView) parent;
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    isTouching = scrollState == SCROLL_STATE_TOUCH_SCROLL;
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Load-more footer states appear only while the content is taller than the
                    // visible rows; bindData reads this flag.
                    showLoadMoreItem = totalItemCount > visibleItemCount;
                }
            });
        }

        switch (getItemViewType(position)) {
            case TYPE_MULTI_BAR:
                if (convertView == null) {
                    MultiFunctionHolder multiBarHolder = getMultiFunctionHolder();
                    convertView = multiBarHolder.inflateAndFindView(position);
                    convertView.setTag(multiBarHolder);
                } else {
                    // Reuses the holder of the recycled footer view and makes it the one that
                    // later state updates bind.
                    mMultiFunctionHolder = (MultiFunctionHolder) convertView.getTag();
                }
                if (stateException) {
                    // Error rows are bound at once, because showOrHideMultiFunctionItem skips the
                    // thread hop while stateException is set.
                    showOrHideMultiFunctionItem(exceptionState);
                } else {
                    // 支持加载更多则进行加载更多操作
                    if (isSupportLoadMore()) {
                        // Binding the footer row is what triggers the request for the next page.
                        loadMore();
                    } else {
                        showOrHideMultiFunctionItem(MultiFunctionHolder.STATE_NONE);
                    }
                }
                break;
            default:
                JalroDexHolder holder;
                if (convertView == null) {
                    holder = getItemHolder(position);
                    convertView = holder.inflateAndFindView(position);
                    convertView.setTag(holder);
                } else {
                    holder = (JalroDexHolder) convertView.getTag();
                    // A recycled view tagged with the footer holder is inflated again with a
                    // data-row holder.
                    if (holder.getType() != JalroDexHolder.TYPE_NORMAL_HOLDER) {
                        holder = getItemHolder(position);
                        convertView = holder.inflateAndFindView(position);
                        convertView.setTag(holder);
                    }
                }
                // Positions reaching this branch are below mData.size(), since the last position
                // is the footer.
                T data = mData.get(position);
                holder.bindData(position, data);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (stateException) {
            // Only the footer row, which shows the exception container.
            count = 1;
        } else {
            // A null or empty list gives zero rows, so no footer is bound and loadMore is not
            // reached until setData supplies items.
            if (mData != null && mData.size() != 0) {
                //add one item for load more layout
                count = (mData.size() + 1);
            }
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // The footer position and any position past the data return null.
        if (mData == null || position >= mData.size()) {
            return null;
        }

        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    //是否支持加载更多
    protected boolean isSupportLoadMore() {
        // A subclass returns true to install the scroll listener and have the footer call
        // onLoadMore; otherwise the footer is bound with STATE_NONE.
        return false;
    }

    /**
     * MultiFunctionHolder延迟加载
     */
    private MultiFunctionHolder getMultiFunctionHolder() {
        if (mMultiFunctionHolder == null) {
            mMultiFunctionHolder = new MultiFunctionHolder();
        }

        return mMultiFunctionHolder;
    }

    /**
     * Chooses the footer state when the footer comes into view: complete, retry when no network is
     * reachable, or a request for the next page.
     */
    private void loadMore() {
        if (!isLoadingMore) {
            isLoadingMore = true;

            if (dataComplete) {
                showOrHideMultiFunctionItem(MultiFunctionHolder.STATE_DATA_COMPLETE);
                if (!delayTaskRunning) {
                    delayTaskRunning = true;
                    // After one second the complete footer is reset to STATE_NONE, which then
                    // turns into the placeholder.
                    mListView.postDelayed(new DelayHideItemTask(), RETRY_AND_COMPLETE_DELAY_HIDE);
                }
                isLoadingMore = false;
            } else {
                showOrHideMultiFunctionItem(MultiFunctionHolder.STATE_LOADING_MORE);
                // Loading is queued first and replaced by retry straight away when no network is
                // reachable; both go through the single state thread in that order.
                if (!Utils.isNetAvailable(getContext())) {
                    showOrHideMultiFunctionItem(MultiFunctionHolder.STATE_RETRY);
                    if (!delayTaskRunning) {
                        delayTaskRunning = true;
                        mListView.postDelayed(new DelayHideItemTask(), RETRY_AND_COMPLETE_DELAY_HIDE);
                    }
                    isLoadingMore = false;
                } else {
                    // isLoadingMore stays true until the subclass calls onSuccess or onFailure, so
                    // footer binds do nothing until then.
                    onLoadMore(new LoadMoreCallBack<T>() {
                        @Override
                        public void onSuccess(List<T> result) {
                            // A null result hides the footer without changing the data or
                            // dataComplete.
                            if (result == null) {
                                showOrHideMultiFunctionItem(MultiFunctionHolder.STATE_NONE);
                                isLoadingMore = false;
                                return;
                            }
                            //如果数据已全部加载完成
                            if (result.size() == 0) {
                                // An empty page marks the end; the STATE_NONE update queued after
                                // it below then replaces the complete footer.
                                dataComplete = true;
                                //加载完成就不必在此序幕位置显示加载成功等文字了，可以将item去除，否则会留下一段空白
                                notifyDataSetChanged();
                                showOrHideMultiFunctionItem(MultiFunctionHolder.STATE_DATA_COMPLETE);
                            }
                            if (mData == null) {
                                mData = new ArrayList<T>();
                            }
                            mData.addAll(result);
                            notifyDataSetChanged();
                            showOrHideMultiFunctionItem(MultiFunctionHolder.STATE_NONE);
                            isLoadingMore = false;
                            //一次加载数据大于初始传入的容量时，抛出异常
                            if (result.size() > getPageSize()) {
                                // This throw happens after the page has been appended and
                                // isLoadingMore cleared, so the rows are already in the list.
                                throw new IllegalStateException("Current page loads more entries than the given size!");
                            }
                            // A short page, for example 7 items with a page size of 10, means no
                            // more pages, so the next footer bind shows complete.
                            if (result.size() < getPageSize()) {
                                dataComplete = true;
                            }
                        }

                        @Override
                        public void onFailure(String e) {
                            // Retry stays visible for one second before DelayHideItemTask hides
                            // it; the next footer bind starts a new request.
                            showOrHideMultiFunctionItem(MultiFunctionHolder.STATE_RETRY);
                            if (!delayTaskRunning) {
                                delayTaskRunning = true;
                                mListView.postDelayed(new DelayHideItemTask(), RETRY_AND_COMPLETE_DELAY_HIDE);
                            }
                            isLoadingMore = false;
                        }
                    });
                }
            }
        }
    }

    /**
     * The expected number of items per page; onSuccess compares each result's size against it.
     */
    protected abstract int getPageSize();

    /**
     * Called from getView while the footer is bound; the page is reported through callBack.
     */
    protected void onLoadMore(LoadMoreCallBack<T> callBack) {
    }

    //更新加载更多多功能item的显示
    private void showOrHideMultiFunctionItem(final int state) {
        // In an exception state the holder is bound directly on the calling thread.
        if (stateException) {
            getMultiFunctionHolder().bindData(0, state);
        } else {
            //加载item状态时，需要使用线程
            STATE_THREAD.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            //  加载中布局可控制，使用Thread和Handler结合
                            if (isTouching && state == MultiFunctionHolder.STATE_NONE) {
                                showOrHideMultiFunctionItem(state);
                            } else {
                                if (mListView != null) {
                                    // Binding changes views, so it is posted back to the list's UI
                                    // thread.
                                    mListView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            getMultiFunctionHolder().bindData(0, state);
                                            // 隐藏后延迟显示占位布局
                                            if (state == MultiFunctionHolder.STATE_NONE && !delayPostRunning) {
                                                mListView.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        delayPostRunning = false;
                                                        getMultiFunctionHolder().bindData(0, MultiFunctionHolder.STATE_PLACEHOLDER);
                                                    }
                                                }, 100);
                                                delayPostRunning = true;
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * Passed to onLoadMore; onSuccess appends a page and onFailure shows retry.
     */
    public interface LoadMoreCallBack<M> {
        void onSuccess(List<M> result);

        void onFailure(String e);
    }

    /**
     * 多功能item的holder，根据状态显示加载中、重试、加载完成及各种异常布局
     */
    private class MultiFunctionHolder extends JalroDexHolder<Integer> {

        public static final int STATE_NONE = 0;
        public static final int STATE_LOADING_MORE = 1;
        public static final int STATE_RETRY = 2;
        public static final int STATE_DATA_COMPLETE = 3;
        public static final int STATE_DATA_EMPTY = 4;
        public static final int STATE_DATA_ERROR = 5;
        public static final int STATE_TIME_OUT = 6;
        public static final int STATE_NETWORK_ERROR = 7;
        // 自定义异常
        public static final int STATE_CUSTOM_EXCEPTION = 8;
        public static final int STATE_PLACEHOLDER = 9;

        /**
         * Differs from TYPE_NORMAL_HOLDER, which lets getView tell a recycled footer view apart
         * from a data-row view.
         */
        private static final int TYPE_MULTIFUNCTION_HOLDER = 234;
        protected FrameLayout mLoadingContainer;
        protected FrameLayout mRetryContainer;
        protected FrameLayout mDataCompleteContainer;
        protected FrameLayout mPlaceholderContainer;
        private FrameLayout mDataErrorContainer;
        private FrameLayout mDataEmptyContainer;
        private FrameLayout mTimeOutContainer;
        private FrameLayout mNetworkErrorContainer;
        private FrameLayout mCustomContainer;

        @Override
        public View inflateAndFindView(int position) {
            // Each call inflates a new footer and points the container fields at it, so bindData
            // acts on the footer inflated last.
            View loadMoreItem = View.inflate(mContext, R.layout.view_loadmore, null);
            mLoadingContainer = (FrameLayout) loadMoreItem.findViewById(R.id.item_loadmore_loading);
            mRetryContainer = (FrameLayout) loadMoreItem.findViewById(R.id.item_loadmore_retry);
            mDataCompleteContainer = (FrameLayout) loadMoreItem.findViewById(R.id.item_data_complete);
            mDataEmptyContainer = (FrameLayout) loadMoreItem.findViewById(R.id.item_data_empty);
            mDataErrorContainer = (FrameLayout) loadMoreItem.findViewById(R.id.item_data_error);
            mTimeOutContainer = (FrameLayout) loadMoreItem.findViewById(R.id.item_time_out);
            mNetworkErrorContainer = (FrameLayout) loadMoreItem.findViewById(R.id.item_network_error);
            mCustomContainer = (FrameLayout) loadMoreItem.findViewById(R.id.item_custom_exception);
            mPlaceholderContainer = (FrameLayout) loadMoreItem.findViewById(R.id.item_loadmore_placeholder);

            // The optional UiHandler fills each container once, when the footer is inflated.
            if (mUiHandler != null) {
                mUiHandler.getLoadingItem(mLoadingContainer);
                mUiHandler.getRetryItem(mRetryContainer);
                mUiHandler.getCompleteItem(mDataCompleteContainer);
                mUiHandler.getDataEmptyItem(mDataEmptyContainer);
                mUiHandler.getDataErrorItem(mDataErrorContainer);
                mUiHandler.getTimeOutItem(mTimeOutContainer);
                mUiHandler.getNetworkErrorItem(mNetworkErrorContainer);
                mUiHandler.getCustomItem(mCustomContainer);
            }

            return loadMoreItem;
        }

        /**
         * 根据状态显示对应的容器
         *
         * @param position
         * @param data
         */
        @Override
        public void bindData(int position, Integer data) {
            // 先隐藏全部
            mLoadingContainer.setVisibility(View.GONE);
            mRetryContainer.setVisibility(View.GONE);
            mDataCompleteContainer.setVisibility(View.GONE);
            mDataErrorContainer.setVisibility(View.GONE);
            mDataEmptyContainer.setVisibility(View.GONE);
            mTimeOutContainer.setVisibility(View.GONE);
            mNetworkErrorContainer.setVisibility(View.GONE);
            mCustomContainer.setVisibility(View.GONE);
            mPlaceholderContainer.setVisibility(View.GONE);

            // Any other value throws, so callers must pass one of the STATE constants.
            switch (data) {
                case STATE_NONE:
                    break;
                case STATE_LOADING_MORE:
                    mLoadingContainer.setVisibility(View.VISIBLE);
                    break;
                case STATE_RETRY:
                    mRetryContainer.setVisibility(View.VISIBLE);
                    break;
                case STATE_DATA_COMPLETE:
                    mDataCompleteContainer.setVisibility(View.VISIBLE);
                    break;
                case STATE_DATA_EMPTY:
                    mDataEmptyContainer.setVisibility(View.VISIBLE);
                    break;
                case STATE_DATA_ERROR:
                    mDataErrorContainer.setVisibility(View.VISIBLE);
                    break;
                case STATE_TIME_OUT:
                    mTimeOutContainer.setVisibility(View.VISIBLE);
                    break;
                case STATE_NETWORK_ERROR:
                    mNetworkErrorContainer.setVisibility(View.VISIBLE);
                    break;
                case STATE_CUSTOM_EXCEPTION:
                    mCustomContainer.setVisibility(View.VISIBLE);
                    break;
                case STATE_PLACEHOLDER:
                    mPlaceholderContainer.setVisibility(View.VISIBLE);
                    break;
                default:
                    throw new IllegalArgumentException("no matching parameters");
            }
            //不显示加载更多item时
            if (!showLoadMoreItem) {//那么就隐藏这些布局
                // Load-more states stay hidden unless showLoadMoreItem is true, for example when
                // all rows fit on screen.
                mLoadingContainer.setVisibility(View.GONE);
                mRetryContainer.setVisibility(View.GONE);
                mDataCompleteContainer.setVisibility(View.GONE);
                mPlaceholderContainer.setVisibility(View.GONE);
            }
            //是否显示异常item
            if (!stateException) {
                // Error containers show only in an exception state, so an error state bound at any
                // other time leaves the footer empty.
                mDataErrorContainer.setVisibility(View.GONE);
                mDataEmptyContainer.setVisibility(View.GONE);
                mTimeOutContainer.setVisibility(View.GONE);
                mNetworkErrorContainer.setVisibility(View.GONE);
                mCustomContainer.setVisibility(View.GONE);
            }
        }

        /**
         * 强制返回一个标志位 返回234
         *
         * @return
         */
        @Override
        protected int getType() {
            return TYPE_MULTIFUNCTION_HOLDER;
        }
    }

    private class DelayHideItemTask implements Runnable {
        @Override
        public void run() {
            // The flag is cleared first so that a later retry or complete can schedule a new hide.
            delayTaskRunning = false;
            showOrHideMultiFunctionItem(MultiFunctionHolder.STATE_NONE);
        }
    }
}
