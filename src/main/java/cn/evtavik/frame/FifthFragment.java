/*
 * The tab at zero-based index 4, the fifth; all behaviour comes from TyBaseFragment.
 */
package cn.evtavik.frame;

// 第5个tab
public class FifthFragment extends TyBaseFragment {
    public FifthFragment() {
        super(4);
    }
}
