/*
 * getUiToken makes a 48-character lowercase hex token on first use, stores it under "ui_token" and
 * returns the same value afterwards. A stored token shorter than 32 characters is replaced, while
 * one of 32 or more is kept.
 */
package com.garririx.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TokenStoreTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = context.getSharedPreferences("afec_terminal", Context.MODE_PRIVATE);

  @Test
  public void theTokenIsMadeOnceAndKept() {
    String token = TokenStore.getUiToken(context);
    assertTrue(token.matches("[0-9a-f]{48}"));
    assertEquals(token, TokenStore.getUiToken(context));
    assertEquals(token, prefs.getString("ui_token", null));
  }

  @Test
  public void aStoredTokenShorterThan32CharactersIsReplaced() {
    // This stored value has 31 characters, one short of the minimum, so a new 48-character token
    // replaces it.
    prefs.edit().putString("ui_token", "0123456789abcdef0123456789abcde").commit();
    assertTrue(TokenStore.getUiToken(context).matches("[0-9a-f]{48}"));

    // Exactly 32 characters meets the minimum, so the stored value is returned unchanged.
    prefs.edit().putString("ui_token", "0123456789abcdef0123456789abcdef").commit();
    assertEquals("0123456789abcdef0123456789abcdef", TokenStore.getUiToken(context));
  }
}
