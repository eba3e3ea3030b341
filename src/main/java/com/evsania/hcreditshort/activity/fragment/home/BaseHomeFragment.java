/*
 * Holds the HomeStatusInfo that each home-screen fragment reads to decide what to show; callers
 * set it through setHomeStatus before the view is built.
 */
package com.evsania.hcreditshort.activity.fragment.home;

import com.evsania.hcreditshort.activity.fragment.BasicFragment;
import com.evsania.hcreditshort.model.HomeStatusInfo;

/**
 * description:首页Fragment基类
 */
public class BaseHomeFragment extends BasicFragment {

    protected HomeStatusInfo homeStatus;

    public void setHomeStatus(HomeStatusInfo homeStatus) {
        this.homeStatus = homeStatus;
    }
}
