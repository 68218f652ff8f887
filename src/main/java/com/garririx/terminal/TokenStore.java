package com.garririx.terminal;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

import futures.ListenerEntry;
import futures.PendingValue;
import futures.WaiterEntry;

public abstract class TokenStore {
  /**
   * Loads (or creates once) the UI token that gates the local API. It never
   * leaves the device: it is passed to the engine and to the WebView URL
   * fragment only.
   */
  public static synchronized String getUiToken(Context context) {
    // The class lock serializes the UI thread and the engine thread, so a process never creates
    // two different tokens.
    SharedPreferences preferences = context.getSharedPreferences(EngineBundle.PREFS_NAME, Context.MODE_PRIVATE);
    String uiToken = preferences.getString("ui_token", null);
    // A stored value shorter than 32 characters is replaced; a new token is 24 random bytes
    // written as 48 hex characters.
    if (uiToken == null || uiToken.length() < 32) {
      byte[] raw = new byte[24];
      new SecureRandom().nextBytes(raw);
      StringBuilder hex = new StringBuilder();

      for (int index = 0; index < raw.length; ++index) {
        // Masking turns the signed byte into 0..255, so -1 becomes "ff" rather than a
        // sign-extended value.
        hex.append(String.format("%02x", raw[index] & 255));
      }

      uiToken = hex.toString();
      // apply is asynchronous, but the returned token is already the one that later reads will
      // see.
      context.getSharedPreferences(EngineBundle.PREFS_NAME, Context.MODE_PRIVATE)
        .edit().putString("ui_token", uiToken).apply();
    }

    return uiToken;
  }

  public abstract boolean swapListeners(PendingValue target, ListenerEntry listener);

  public abstract boolean swapValue(PendingValue target, Object expected, Object update);

  public abstract boolean swapWaiters(PendingValue target, WaiterEntry expected, WaiterEntry update);

  public abstract void setNext(WaiterEntry waiter, WaiterEntry next);

  public abstract void setThread(WaiterEntry waiter, Thread thread);
}
