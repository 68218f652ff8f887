/*
 * Runs on the UI thread with the result of one HealthPoller check. A successful check loads the
 * local UI. A failed one schedules the next poll until the engine reports an error or the attempt
 * limit passes, then shows an error page.
 */
package com.garririx.terminal;

public final class EngineReadyTask implements Runnable {
  public final MainActivity activity;
  public final boolean engineReady;
  public final int attempt;

  public EngineReadyTask(MainActivity activity, boolean ready, int attempt) {
    this.activity = activity;
    this.engineReady = ready;
    this.attempt = attempt;
  }

  @Override
  public void run() {
    // Skips all work once the activity is closing, which also ends the polling chain.
    if (this.activity.isFinishing()) return;
    if (this.engineReady) {
      this.activity.engineReady = true;
      // The token travels in the fragment, which the browser never sends to
      // the server, so it cannot leak through the request line or referrers.
      this.activity.webView.loadUrl("http://127.0.0.1:47830/#t=" + TokenStore.getUiToken(activity));
      return;
    }
    String startError = EngineBundle.startError;
    // Attempts 0 to 240 retry 500 ms apart, so about two minutes of polling plus connection
    // timeouts.
    if (startError == null && attempt <= 240) {
      this.activity.uiHandler.postDelayed(new HealthPoller(this.activity, this.attempt, 1), 500);
      return;
    }
    String why = startError != null ? startError : "The engine did not start.";
    this.activity.webView.loadDataWithBaseURL(null,
      "<html><body style='background:#07090a;color:#ffb3b3;font-family:sans-serif;padding:24px'>" +
        "<h3>AFEC Terminal</h3><p>" + why + "</p></body></html>",
      "text/html", "utf-8", null);
  }
}
