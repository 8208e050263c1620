/*
 * Assigns a BaseFragment's api and myPrefs fields from two providers. injectMembers resolves one
 * value per field and passes both to the static injectors, which the component also calls directly
 * with values it has already resolved.
 */
package com.cyvazo.base;

import com.cyvazo.retrofit.APICall;
import com.cyvazo.utils.MyPrefs;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseFragment_MembersInjector implements MembersInjector<BaseFragment> {

  private final Provider<APICall> apiProvider;

  private final Provider<MyPrefs> myPrefsProvider;

  public BaseFragment_MembersInjector(
      Provider<APICall> apiProvider, Provider<MyPrefs> myPrefsProvider) {
    this.apiProvider = apiProvider;
    this.myPrefsProvider = myPrefsProvider;
  }

  public static MembersInjector<BaseFragment> create(
      Provider<APICall> apiProvider, Provider<MyPrefs> myPrefsProvider) {
    return new BaseFragment_MembersInjector(apiProvider, myPrefsProvider);
  }

  @Override
  public void injectMembers(BaseFragment instance) {
    // The API client is set before the preferences. Each call asks the providers again, so any
    // sharing of instances comes from the providers themselves.
    injectApi(instance, apiProvider.get());
    injectMyPrefs(instance, myPrefsProvider.get());
  }

  public static void injectApi(BaseFragment instance, APICall api) {
    instance.api = api;
  }

  public static void injectMyPrefs(BaseFragment instance, MyPrefs myPrefs) {
    instance.myPrefs = myPrefs;
  }
}
