/*
 * Sets the api and myPrefs fields of MyFirebaseMessagingService from Dagger providers.
 * injectMembers fetches one value from each provider and hands it to a static setter, and each
 * setter writes the public field directly. The fields therefore cannot be private.
 */
package com.cyvazo.activities.home.notification;

import com.cyvazo.retrofit.APICall;
import com.cyvazo.utils.MyPrefs;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MyFirebaseMessagingService_MembersInjector implements MembersInjector<MyFirebaseMessagingService> {
  private final Provider<APICall> apiProvider;

  private final Provider<MyPrefs> myPrefsProvider;

  public MyFirebaseMessagingService_MembersInjector(Provider<APICall> apiProvider,
      Provider<MyPrefs> myPrefsProvider) {
    this.apiProvider = apiProvider;
    this.myPrefsProvider = myPrefsProvider;
  }

  public static MembersInjector<MyFirebaseMessagingService> create(Provider<APICall> apiProvider,
      Provider<MyPrefs> myPrefsProvider) {
    return new MyFirebaseMessagingService_MembersInjector(apiProvider, myPrefsProvider);
  }

  @Override
  public void injectMembers(MyFirebaseMessagingService instance) {
    // Each call asks the providers again, so whether instances are shared depends on how APICall
    // and MyPrefs are bound.
    injectApi(instance, apiProvider.get());
    injectMyPrefs(instance, myPrefsProvider.get());
  }

  public static void injectApi(MyFirebaseMessagingService instance, APICall api) {
    instance.api = api;
  }

  public static void injectMyPrefs(MyFirebaseMessagingService instance, MyPrefs myPrefs) {
    instance.myPrefs = myPrefs;
  }
}
