/*
 * The tab at zero-based index 2, the third; all behaviour comes from TyBaseFragment.
 */
package cn.evtavik.frame;

// 第3个tab
public class ThirdFragment extends TyBaseFragment {
    public ThirdFragment() {
        super(2);
    }
}
