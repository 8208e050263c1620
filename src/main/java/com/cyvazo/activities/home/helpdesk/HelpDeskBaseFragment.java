package com.cyvazo.activities.home.helpdesk;

import com.cyvazo.base.BaseFragment;

/**
 * Base for the fragments hosted by HelpDeskAct. BaseFragment already routes toasts to a
 * HelpDeskAct host, so nothing is added here.
 */
public class HelpDeskBaseFragment extends BaseFragment {
}
