/*
 * Fragments reach the region and the progress view through their host, which must be an
 * AppActivity because getActivity() is cast. While the fragment is detached, the region reads as
 * null and the progress calls do nothing.
 */
package jp.dradeto.dradeto;

import jp.talvalin.android.app.BaseFragment;
import jp.dradeto.dradeto.models.Region;

/**
 * Base of every fragment of the app; it reaches the hosting AppActivity.
 */
public class AppFragment extends BaseFragment {

	public Region getCurrentRegion() {
		AppActivity activity = (AppActivity) getActivity();
		return (activity != null) ? activity.getRegionContext() : null;
	}

	public void hideProgress() {
		AppActivity activity = (AppActivity) getActivity();
		if (activity != null) activity.hideProgress();
	}

	public void showProgress() {
		AppActivity activity = (AppActivity) getActivity();
		if (activity != null) activity.showProgress();
	}
}
