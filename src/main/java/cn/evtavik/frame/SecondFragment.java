/*
 * The tab at zero-based index 1, the second; all behaviour comes from TyBaseFragment.
 */
package cn.evtavik.frame;

// 第2个tab
public class SecondFragment extends TyBaseFragment {
    public SecondFragment() {
        super(1);
    }
}
