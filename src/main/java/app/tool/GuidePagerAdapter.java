/*
 * Adapts a fixed page count and a GuideItemListener to a ViewPager. Each page view is built on
 * demand by the listener, added to the container and used as its own key object, so
 * isViewFromObject compares by identity and destroyItem removes that same view.
 */
package app.tool;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

// Guide pages built by a GuideItemListener.
public class GuidePagerAdapter extends PagerAdapter {

    private final GuideItemListener listener;
    private final int count;

    public GuidePagerAdapter(GuideItemListener listener, int count) {
        this.listener = listener;
        this.count = count;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // This cast requires the adapter to be attached to a ViewPager.
        View view = listener.instantiateItem((ViewPager) container, position);
        // A null page is not added, and the pager then holds null as its key.
        if (view != null) {
            container.addView(view);
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
