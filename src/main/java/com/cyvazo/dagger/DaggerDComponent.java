/*
 * Implements the component. The builder demands a DModule, and initialize wraps the module's two
 * factories so that each binding is created once and then shared. Each inject method writes the
 * shared API client and preferences into its target through that type's static injectors, except
 * the MyApplication overload, which sets nothing. Both providers are assigned in the constructor,
 * so they exist before any inject call.
 */
package com.cyvazo.dagger;

import com.cyvazo.activities.home.notification.MyFirebaseMessagingService;
import com.cyvazo.activities.home.notification.MyFirebaseMessagingService_MembersInjector;
import com.cyvazo.base.BaseActivity;
import com.cyvazo.base.BaseActivity_MembersInjector;
import com.cyvazo.base.BaseFragment;
import com.cyvazo.base.BaseFragment_MembersInjector;
import com.cyvazo.retrofit.APICall;
import com.cyvazo.utils.MyPrefs;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerDComponent implements DComponent {
  private Provider<APICall> provideAPIProvider;

  private Provider<MyPrefs> providePrefsProvider;

  private DaggerDComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    // DoubleCheck.provider keeps the first value the factory returns. DModule.provideAPI therefore
    // runs at most once per component, and every target receives the same instance.
    this.provideAPIProvider = DoubleCheck.provider(DModule_ProvideAPIFactory.create(builder.dModule));
    this.providePrefsProvider = DoubleCheck.provider(DModule_ProvidePrefsFactory.create(builder.dModule));
  }

  @Override
  public void inject(MyApplication target) {
  }

  @Override
  public void inject(MyFirebaseMessagingService target) {
    injectMyFirebaseMessagingService(target);
  }

  @Override
  public void inject(BaseActivity target) {
    injectBaseActivity(target);
  }

  @Override
  public void inject(BaseFragment target) {
    injectBaseFragment(target);
  }

  /**
   * Sets api before myPrefs and returns the instance it was given. The fragment and
   * messaging-service variants follow the same pattern.
   */
  private BaseActivity injectBaseActivity(BaseActivity instance) {
    BaseActivity_MembersInjector.injectApi(instance, provideAPIProvider.get());
    BaseActivity_MembersInjector.injectMyPrefs(instance, providePrefsProvider.get());
    return instance;
  }

  private BaseFragment injectBaseFragment(BaseFragment instance) {
    BaseFragment_MembersInjector.injectApi(instance, provideAPIProvider.get());
    BaseFragment_MembersInjector.injectMyPrefs(instance, providePrefsProvider.get());
    return instance;
  }

  private MyFirebaseMessagingService injectMyFirebaseMessagingService(
      MyFirebaseMessagingService instance) {
    MyFirebaseMessagingService_MembersInjector.injectApi(instance, provideAPIProvider.get());
    MyFirebaseMessagingService_MembersInjector.injectMyPrefs(instance, providePrefsProvider.get());
    return instance;
  }

  public static final class Builder {
    private DModule dModule;

    private Builder() {
    }

    public Builder dModule(DModule dModule) {
      // A null module fails here with a NullPointerException instead of later, at build().
      this.dModule = Preconditions.checkNotNull(dModule);
      return this;
    }

    public DComponent build() {
      // Calling build() without first calling dModule(...) throws IllegalStateException naming the
      // missing module class.
      if (dModule == null) {
        throw new IllegalStateException(DModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerDComponent(this);
    }
  }
}
