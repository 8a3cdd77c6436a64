/*
 * Passes each scroll change of the ScrollView to a single listener after the ScrollView has
 * handled it, giving the new and the previous offsets. Setting a listener replaces the old one,
 * and null stops the calls.
 */
package jp.dradeto.dradeto.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that tells its listener every scroll position change.
 */
public class ObservableScrollView extends ScrollView {

    public static interface ObservableScrollViewListener {
        public void onSchrollChanged(int x, int y, int preX, int preY);
    }

    private ObservableScrollViewListener mListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(ObservableScrollViewListener listener) {
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int preX, int preY) {
        super.onScrollChanged(x, y, preX, preY);
        // preX and preY are the offsets before this change, so y - preY is the distance just
        // scrolled, negative when scrolling up.
        if (mListener != null) mListener.onSchrollChanged(x, y, preX, preY);
    }
}
