/*
 * Sets BaseActivity's public api and myPrefs fields from Dagger providers. injectMembers takes one
 * value from each provider and passes it to a static setter that writes the field directly, so
 * these fields must not be private.
 */
package com.cyvazo.base;

import com.cyvazo.retrofit.APICall;
import com.cyvazo.utils.MyPrefs;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseActivity_MembersInjector implements MembersInjector<BaseActivity> {
  private final Provider<APICall> apiProvider;

  private final Provider<MyPrefs> myPrefsProvider;

  public BaseActivity_MembersInjector(Provider<APICall> apiProvider,
      Provider<MyPrefs> myPrefsProvider) {
    this.apiProvider = apiProvider;
    this.myPrefsProvider = myPrefsProvider;
  }

  public static MembersInjector<BaseActivity> create(Provider<APICall> apiProvider,
      Provider<MyPrefs> myPrefsProvider) {
    return new BaseActivity_MembersInjector(apiProvider, myPrefsProvider);
  }

  @Override
  public void injectMembers(BaseActivity instance) {
    // Providers are queried on every call; whether instances are shared depends on the bindings'
    // scope.
    injectApi(instance, apiProvider.get());
    injectMyPrefs(instance, myPrefsProvider.get());
  }

  public static void injectApi(BaseActivity instance, APICall api) {
    instance.api = api;
  }

  public static void injectMyPrefs(BaseActivity instance, MyPrefs myPrefs) {
    instance.myPrefs = myPrefs;
  }
}
