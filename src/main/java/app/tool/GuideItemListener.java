package app.tool;

import android.support.v4.view.ViewPager;
import android.view.View;

// Builds the guide page at a position (null for none).
public interface GuideItemListener {
    /**
     * The adapter adds the returned view to the container itself. A null view adds no page.
     */
    View instantiateItem(ViewPager container, int position);
}
