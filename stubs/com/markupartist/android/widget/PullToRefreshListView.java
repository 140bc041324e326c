package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.markupartist.android.widget.pulltorefresh.R;

/**
 * STAND-IN for the pull-to-refresh list widget, which no registry serves: a ListView with a header
 * row. Pulling the list down from its top past the header's height and letting go, or tapping the
 * header, starts a refresh: the header shows a spinner until onRefreshComplete.
 */
public class PullToRefreshListView extends ListView {
    private static final int TAP_TO_REFRESH = 1;
    private static final int PULL_TO_REFRESH = 2;
    private static final int RELEASE_TO_REFRESH = 3;
    private static final int REFRESHING = 4;

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener onRefreshListener;
    private final View header;
    private final TextView headerText;
    private final ImageView headerImage;
    private final ProgressBar headerProgress;
    private int state = TAP_TO_REFRESH;
    private float downY = -1;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
        headerText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
        headerImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
        headerProgress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
        // The last-updated line is always hidden in this stub, while the library shows the text
        // given to setLastUpdated.
        header.findViewById(R.id.pull_to_refresh_updated_at).setVisibility(View.GONE);
        header.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state != REFRESHING) {
                    refresh();
                }
            }
        });
        // The header stays in view at the top of the list in this stub, while the library scrolls
        // it out of sight once the list is attached and again after a refresh completes.
        addHeaderView(header);
        resetHeader();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    private void refresh() {
        prepareForRefresh();
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh();
        }
    }

    /** Shows the header as refreshing. */
    public void prepareForRefresh() {
        state = REFRESHING;
        header.setPadding(0, 0, 0, 0);
        headerImage.setVisibility(View.GONE);
        headerProgress.setVisibility(View.VISIBLE);
        headerText.setText(R.string.pull_to_refresh_refreshing_label);
    }

    public void onRefreshComplete() {
        resetHeader();
    }

    private void resetHeader() {
        state = TAP_TO_REFRESH;
        header.setPadding(0, 0, 0, 0);
        headerImage.setVisibility(View.VISIBLE);
        headerImage.setRotation(0);
        headerProgress.setVisibility(View.GONE);
        headerText.setText(R.string.pull_to_refresh_tap_label);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downY = getFirstVisiblePosition() == 0 && state != REFRESHING ? event.getY() : -1;
            break;
        case MotionEvent.ACTION_MOVE:
            if (downY >= 0) {
                int pull = (int) (event.getY() - downY) / 2;
                if (pull > 0) {
                    boolean release = pull > header.getHeight();
                    state = release ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
                    header.setPadding(0, pull, 0, 0);
                    // The arrow turns at once in this stub, while the library animates the turn.
                    headerImage.setRotation(release ? 180 : 0);
                    headerText.setText(release ? R.string.pull_to_refresh_release_label
                            : R.string.pull_to_refresh_pull_label);
                }
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (state == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
                refresh();
            } else if (state == PULL_TO_REFRESH) {
                resetHeader();
            }
            downY = -1;
            break;
        }
        return super.onTouchEvent(event);
    }
}
