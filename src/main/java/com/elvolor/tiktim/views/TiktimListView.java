/*
 * List view that keeps its own scroll listener, installed at construction, and uses it for two
 * jobs. Calls are forwarded to any listener set through setOnScrollListener. Each scroll is also
 * compared with the previous one to tell an OnDetectScrollListener whether the list moved up or
 * down.
 */
package com.elvolor.tiktim.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class TiktimListView extends ListView {

    private AbsListView.OnScrollListener scrollListener;
    private OnDetectScrollListener detectListener;

    public TiktimListView(Context context) {
        super(context);
        init(context, null, null);
    }

    public TiktimListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, null);
    }

    public TiktimListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * attrs and defStyle are not used; init only installs the internal listener.
     */
    private void init(Context context, AttributeSet attrs, Integer defStyle) {
        installScrollListener();
    }

    public interface OnDetectScrollListener {
        void onScrollUp();
        void onScrollDown();
    }

    public void setOnDetectScrollListener(OnDetectScrollListener listener) {
        this.detectListener = listener;
    }

    private void installScrollListener() {
        // super is called because the override below only stores a listener, and the internal one
        // must stay registered for the direction checks to run.
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastFirstVisible;
            private int lastTop;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (TiktimListView.this.scrollListener != null) {
                    TiktimListView.this.scrollListener.onScroll(view,
                            firstVisibleItem, visibleItemCount, totalItemCount);
                }
                if (TiktimListView.this.detectListener != null) {
                    checkScrollDirection(view, firstVisibleItem);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (TiktimListView.this.scrollListener != null) {
                    TiktimListView.this.scrollListener.onScrollStateChanged(
                            view, scrollState);
                }
            }

            private void checkScrollDirection(AbsListView view,
                                              int firstVisibleItem) {
                View topChild = view.getChildAt(0);
                int top = 0;
                if(topChild!=null)
                    top = topChild.getTop();

                // When the same row stays first, a larger top offset means the content moved down,
                // which is reported as scrolling up. Example: row 3 stays first and its top goes
                // from -20 to -10, so onScrollUp fires. An equal top fires nothing.
                if (firstVisibleItem == lastFirstVisible) {
                    if (top > lastTop) {
                        detectListener.onScrollUp();
                    } else if(top < lastTop){
                        detectListener.onScrollDown();
                    }
                } else {
                    // When a different row is first, the index alone decides, and a lower index
                    // means up. Both tracking fields start at 0 before the first scroll.
                    if (firstVisibleItem < lastFirstVisible) {
                        detectListener.onScrollUp();
                    } else {
                        detectListener.onScrollDown();
                    }
                }

                lastTop = top;
                lastFirstVisible = firstVisibleItem;
            }

        });
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        // The listener is stored for forwarding rather than replacing the internal one.
        scrollListener = l;
    }
}
