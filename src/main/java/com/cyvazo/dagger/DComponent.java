/*
 * Declares the singleton-scoped dependency graph built from DModule. Each inject overload hands
 * one of four target types to the graph for field injection.
 */
package com.cyvazo.dagger;

import com.cyvazo.activities.home.notification.MyFirebaseMessagingService;
import com.cyvazo.base.BaseActivity;
import com.cyvazo.base.BaseFragment;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = DModule.class)
public interface DComponent {

    void inject(MyApplication target);

    void inject(MyFirebaseMessagingService target);

    void inject(BaseActivity target);

    void inject(BaseFragment target);

}
