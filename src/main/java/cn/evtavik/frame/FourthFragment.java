/*
 * The tab at zero-based index 3, the fourth; all behaviour comes from TyBaseFragment.
 */
package cn.evtavik.frame;

// 第4个tab
public class FourthFragment extends TyBaseFragment {
    public FourthFragment() {
        super(3);
    }
}
