/*
 * Shows floating move-to-top, bookmark and share buttons and forwards their taps to the hosting
 * AppActivity. On every resume it registers itself with the activity as the bookmark and
 * scroll-state listener. The activity then pushes bookmark state and scroll position back through
 * setBookmarkChecked and setScrollStatePositionY. Button availability is recomputed on resume from
 * the activity type and isShareable. The move-to-top button starts disabled until a scroll
 * position above 10 arrives.
 */
package jp.dradeto.dradeto.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import jp.dradeto.dradeto.AppActivity;
import jp.dradeto.dradeto.AppFragment;
import jp.dradeto.dradeto.R;
import jp.dradeto.dradeto.activities.PostActivity;
import jp.dradeto.dradeto.activities.PostListActivity;

public class FloatingButtons extends AppFragment implements View.OnClickListener, AppActivity.RegisterBookmarkListener, AppActivity.ScrollStateListener {

    private ImageButton mMoveToTopButton;
    private ImageButton mBookmarkButton;
    private Button mShareButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
        super.onCreateView(inflater, container, inState);

        View view = inflater.inflate(R.layout.flagment_floating_buttons, container, false);

        mMoveToTopButton = (ImageButton) view.findViewById(R.id.move_to_top);
        mBookmarkButton = (ImageButton) view.findViewById(R.id.floating_bookmark_btn);
        mShareButton = (Button) view.findViewById(R.id.floating_share_btn);

        mMoveToTopButton.setOnClickListener(this);
        mBookmarkButton.setOnClickListener(this);
        mShareButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppActivity activity = (AppActivity) getActivity();
        activity.setRegisterBookmarkListener(this);
        activity.setScrollStateListener(this);
        // Share is enabled only when the activity reports that its content is shareable.
        mShareButton.setEnabled(activity != null && activity.isShareable());

        // In activities that are neither PostActivity nor PostListActivity, the bookmark button
        // keeps whatever state it already had.
        if(activity instanceof PostActivity){
            setImageButtonEnabled(mBookmarkButton, true);
        }else if(activity instanceof PostListActivity){
            setImageButtonEnabled(mBookmarkButton, false);
        }

        // Reset on every resume; setScrollStatePositionY re-enables it once the activity reports
        // enough scroll.
        setImageButtonEnabled(mMoveToTopButton, false);
    }

    /**
     * Disabled buttons are also drawn faded: alpha 255 when enabled and 50 when disabled, on a 0
     * to 255 scale.
     */
    private void setImageButtonEnabled(ImageButton button, Boolean enabled){
        button.setEnabled(enabled);
        if(enabled){
            button.setAlpha(255);
        }else{
            button.setAlpha(50);
        }
    }

    @Override
    public void onClick(View view) {
        AppActivity activity = (AppActivity) getActivity();

        switch (view.getId()){
            case R.id.move_to_top :
                activity.moveToScrollTop();
                break;
            case R.id.floating_bookmark_btn :
                activity.registerBookMark();
                break;
            case R.id.floating_share_btn :
                activity.share();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mBookmarkButton = null;
        mShareButton = null;
        mMoveToTopButton = null;
    }

    /**
     * Mirrors the activity's bookmark state as the button's selected state; it relies on the view
     * existing, so it must arrive between onCreateView and onDestroy.
     */
    @Override
    public void setBookmarkChecked(Boolean bool) {
        //アクティビティからセットされる
        mBookmarkButton.setSelected(bool);
    }

    /**
     * Strictly greater than 10: pos 10 leaves move-to-top disabled, while pos 11 enables it.
     */
    @Override
    public void setScrollStatePositionY(int pos) {
        //アクティビティからセットされる
        setImageButtonEnabled(mMoveToTopButton, 10 < pos);
    }
}
