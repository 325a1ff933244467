/*
 * The tab at zero-based index 0, the first; all behaviour comes from TyBaseFragment.
 */
package cn.evtavik.frame;

// 第1个tab
public class HomeFragment extends TyBaseFragment {
    public HomeFragment() {
        super(0);
    }
}
