/*
 * Base class for pager pages. A subclass names its layout. onCreateView inflates that layout,
 * keeps its root, then calls the onFragmentCreated hook. The subclass's lookups and click bindings
 * go through that root, and all bound clicks come back to the single onClick. Because of that
 * order, findLocalViewById and bindClickEventListener work only once onCreateView has run.
 */
package brivanor.system.wallpaper.viewpage;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A page of a screen: its layout (getContentViewId), set up in onFragmentCreated, with clicks on
 * the views it binds going to onClick.
 */
public abstract class AbstractFragment extends Fragment implements View.OnClickListener {
    /**
     * Null until onCreateView runs; isRendered reports exactly this.
     */
    private View contentView;

    /** Makes the fragment a page of the activity's screen; returns it. */
    public AbstractFragment bind(Activity activity) {
        return this;
    }

    public abstract int getContentViewId();

    /** The page's views exist: set them up. */
    protected void onFragmentCreated() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        contentView = inflater.inflate(getContentViewId(), container, false);
        // The hook runs after contentView is set, so subclasses can look up and bind views inside
        // it.
        onFragmentCreated();
        return contentView;
    }

    /**
     * Calling this before onCreateView throws a NullPointerException, since contentView is still
     * null.
     */
    public View findLocalViewById(int id) {
        return contentView.findViewById(id);
    }

    protected void bindClickEventListener(int id) {
        // Every bound view shares this fragment's onClick, so a subclass that binds several ids
        // must tell them apart by v.getId().
        findLocalViewById(id).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
    }

    /** The screen came to the front with this page shown. */
    public void onFragmentResume() {
    }

    public void onFragmentPause() {
    }

    /** Whether the page's views exist. */
    public boolean isRendered() {
        return contentView != null;
    }
}
