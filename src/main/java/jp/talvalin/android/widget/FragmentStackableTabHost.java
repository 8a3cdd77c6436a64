package jp.talvalin.android.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;

import java.util.Stack;

/**
 * A tab host whose every tab root is a TabItemFragment; the class passed to addTab becomes that
 * tab's first child, and later screens stack inside the tab's child fragment manager.
 */
public class FragmentStackableTabHost extends FragmentTabHost {

    /** root child fragment */
    protected static final String ROOT_CHILD_FRAGMENT = "_root_child_fragment_";
    
    /** タブ用Fragment */
    public static class TabItemFragment extends Fragment {
        /**
         * Mirrors the child back stack by hand, so every push and pop must go through this class
         * or the two drift apart.
         */
        private Stack<Fragment> mCurrentStack = new Stack<Fragment>();

        public Fragment getCurrentFragment() {
            // Throws EmptyStackException when no child has been pushed, e.g. when addTab was given
            // a null class.
            return mCurrentStack.peek();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            FragmentManager fm = getChildFragmentManager();
            // A child already in the container means it was restored by the child manager, so
            // creating the root again would stack a duplicate.
            if(fm.findFragmentById(android.R.id.content) == null) {
                // addTab with a null class and null arguments gives no arguments and no root.
                String fragmentClassName = (getArguments() != null) ? getArguments().getString(ROOT_CHILD_FRAGMENT) : null;
                if(fragmentClassName != null) {
                    Fragment fragment = Fragment.instantiate(getActivity() , fragmentClassName);
                    fm.beginTransaction().replace(android.R.id.content , fragment).commit();
                    mCurrentStack.push(fragment);
                }
            } else if(mCurrentStack.isEmpty()) {
                // Restored by the child manager: its fragments, oldest first, make the stack again.
                for(Fragment child : fm.getFragments()) if(child != null) mCurrentStack.push(child);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState) {
            FrameLayout result = new FrameLayout(container.getContext());
            // The container id is fixed to android.R.id.content, which is the id every push and
            // replace in this class targets.
            result.setId(android.R.id.content);
            return result;
        }

        /**
         * タブのFragment内部にFragmentが追加された際に、それを戻すときにこのメソッドを呼び、戻るボタンが押された際には、このメソッドを戻るボタン実装側で呼ぶ。<br>
         * タブのFragment内部にFragmentが追加された際にこのメソッドを使わなければ、画面はスタックできない。
         */
        public boolean popBackStackImmediate() {
            // Popped only when the manager has an entry to pop, so the root stays while shown.
            if(!mCurrentStack.isEmpty() && 0 < getChildFragmentManager().getBackStackEntryCount()) mCurrentStack.pop();
            return getChildFragmentManager().popBackStackImmediate();
        }

        public void pushContent(int containerViewId , Fragment fragment) {
            mCurrentStack.push(fragment);
            getChildFragmentManager().beginTransaction()
                .addToBackStack(fragment.getClass().getName())
                .add(containerViewId , fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
        }

        public void pushToTabContent(Fragment fragment) {
            pushContent(android.R.id.content , fragment);
        }

        public void replaceContent(int containerViewId , Fragment fragment) {
            // As pushContent, this honours containerViewId, and the replaced fragment is
            // restored when the back stack is popped.
            mCurrentStack.push(fragment);
            getChildFragmentManager().beginTransaction()
                .addToBackStack(fragment.getClass().getName())
                .replace(containerViewId , fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
        }

        public void replaceTabContent(Fragment fragment) {
            replaceContent(android.R.id.content , fragment);
        }
    }

    private OnTabEventeListener mListener;

    private FragmentManager mFragmentManager;

    public FragmentStackableTabHost(Context context) {
        super(context);
        
    }

    public FragmentStackableTabHost(Context context , AttributeSet attrs) {
        super(context , attrs);
    }
    
    /**
     * 通常のタブ の挙動とは異なり、TabSpecに対しFragmentではなく、Fragmentに新たなタブ下部にFragmentをスタックするFragmentを追加する。<br>
     * このTabHostでは以下の点に注意が必要。<br>
     * <ul>
     * <li> 実際に、このメソットを通して タブ設定された後、ルートフラグメントの位置に入るFragmentは TabItemFragmentである。
     * <li> Bundleを指定した場合は、replaceしていないかぎり中身が_root_child_fragment_と書き換わる。
     * <li> それが任意のFragmentをもったTabItemFragmentを生成してくれる。また、
     * popBackStackImmediateでスタックを戻す必要があるので、タブ設定されたFragmentの下部でスタックするのか、2段めからスタックするのかは注意する必要がある。
     * </ul>
     *
     * @param tabSpec the tab spec to add
     * @param clss Fragment class to instantiate as the content for the tab
     * @param args optional arguments for the Fragment
     */
    @Override
    public void addTab(TabSpec tabSpec , Class<?> clss , Bundle args) {
        // A null class means no root child; the tab then shows an empty container.
        if(clss != null) {
            if(args == null) args = new Bundle();
            // Writes into the caller's Bundle, overwriting any value already stored under this
            // key.
            args.putString(ROOT_CHILD_FRAGMENT , clss.getName());
        }
        // The fragment actually placed in the tab is always TabItemFragment, never clss itself.
        super.addTab(tabSpec , TabItemFragment.class , args);
    }

    /**
     * 現在のFragmentを取得する. <br>
     * 一階層くらいならgetSupportFragmentManager().findFragmentById()で対応可能
     */
    public TabItemFragment getCurrentTabItem() {
        String tag = getCurrentTabTag();
        // Needs setup to have run first, or mFragmentManager is null; tab roots are looked up by
        // the current tab tag.
        return (TabItemFragment)mFragmentManager.findFragmentByTag(tag);
    }

    @Override
    public void onTabChanged(String tabId) {
        super.onTabChanged(tabId);
        if(mListener != null) mListener.onTabChanged(tabId);
    }

    public boolean popBackStackImmediate() {
        // Throws NullPointerException if the current tab's fragment has not been created yet.
        return getCurrentTabItem().popBackStackImmediate();
    }

    /**
     *
     * @param listener OnTabChangedListenerとは別に定義したリスナ
     */
    public void setTabEventListener(final OnTabEventeListener listener) {
        mListener = listener;
    }

    /**
     * for {@link FragmentTabHost}
     *
     * @param activity
     * @param manager
     */
    @Override
    public void setup(Context activity , FragmentManager manager) {
        super.setup(activity , manager);
        // Kept so getCurrentTabItem can look up tab roots by tag.
        mFragmentManager = manager;
    }

    /**
     * for {@link FragmentTabHost}
     *
     * @param context
     * @param manager
     * @param containerId
     */
    @Override
    public void setup(Context context , FragmentManager manager , int containerId) {
        super.setup(context , manager , containerId);
        mFragmentManager = manager;
    }

    /** タブの切り替え時に呼ばれるリスナ */
    public interface OnTabEventeListener {
        public void onTabChanged(String tabId);
    }

    /** 指定したFragmentを含むTabItemFragmentを取得する */
    public static TabItemFragment getTabItemFragment(Fragment fragment) {
        // Walks up the parent chain, so a fragment nested several levels deep still finds its tab.
        while (fragment != null) {
            if (fragment instanceof TabItemFragment) return (TabItemFragment) fragment;
            fragment = fragment.getParentFragment();
        }
        throw new IllegalStateException("This fragment is not under the TabItemFragment.");
    }
}
