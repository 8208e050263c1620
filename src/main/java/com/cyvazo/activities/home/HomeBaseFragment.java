package com.cyvazo.activities.home;

import com.cyvazo.base.BaseFragment;

/**
 * Base for the screens under activities/home. It adds nothing to BaseFragment: subclasses reach
 * the host through getHomeActivity(), which assumes a HomeActivity host, so a subclass hosted
 * elsewhere (PaymetDetailsFrag in FirstTimeUserPlanAct) must not call it.
 */
public class HomeBaseFragment extends BaseFragment {
}
