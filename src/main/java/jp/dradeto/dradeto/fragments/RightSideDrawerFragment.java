/*
 * Builds the right-hand drawer panel: onCreateView inflates its layout and registers this fragment
 * as the click listener of two controls, and onClick routes each click by view id to the hosting
 * AppActivity, either starting the calculator or opening the display-language dialog.
 */
package jp.dradeto.dradeto.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.dradeto.dradeto.AppActivity;
import jp.dradeto.dradeto.AppFragment;
import jp.dradeto.dradeto.R;

public class RightSideDrawerFragment extends AppFragment implements View.OnClickListener
{
    private Button mFunctionKawaseCalc;
    private View mChangeDisplayLanguageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState)
    {
        super.onCreateView(inflater, container, inState);

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View  view = inflater.inflate(R.layout.fragment_right_side_drawer, container, false);

        mFunctionKawaseCalc = (Button) view.findViewById(R.id.kawase_calc);
        mFunctionKawaseCalc.setOnClickListener(this);

        mChangeDisplayLanguageView = view.findViewById(R.id.change_display_language);
        mChangeDisplayLanguageView.setOnClickListener(this);

        return view;
    }

    // ====================
    // = View.OnClickListener =
    // ====================

    public void onClick(View v)
    {
        // The cast assumes the host activity is an AppActivity; getActivity returns null while the
        // fragment is detached.
        AppActivity activity = (AppActivity) getActivity();

        switch (v.getId())
        {
            case R.id.kawase_calc: {
                activity.startCalc();
                break;
            }

            case R.id.change_display_language: {
                if(activity != null)
                {
                    activity.openDisplayLanguageDialog();
                }
                break;
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Drops this view reference so the destroyed fragment no longer holds it.
        mChangeDisplayLanguageView = null;
    }
}
