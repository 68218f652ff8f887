package com.garririx.terminal;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * In mode 0, checks whether the engine answers on its local port and hands
 * the result to the UI thread. In any other mode, starts the next check on a
 * fresh thread.
 */
public final class HealthPoller implements Runnable {
  /**
   * 0 probes the server; any other value only schedules a fresh probe thread.
   */
  public final int mode;
  public final MainActivity activity;
  public final int attempt;

  public HealthPoller(MainActivity activity, int attempt, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.attempt = attempt;
  }

  @Override
  public void run() {
    switch (this.mode) {
      case 0: {
        boolean ready = false;
        try {
          // The port must match AFEC_UI_PORT in BackgroundAction and the check in LocalUrlClient.
          URL url = new URL("http://127.0.0.1:47830/health");
          HttpURLConnection c = (HttpURLConnection) url.openConnection();
          // 800 ms limits keep each probe short; any error counts as not ready.
          c.setConnectTimeout(800);
          c.setReadTimeout(800);
          ready = c.getResponseCode() == HttpURLConnection.HTTP_OK;
          c.disconnect();
        } catch (Exception ignored) {}
        this.activity.uiHandler.post(new EngineReadyTask(this.activity, ready, this.attempt));
        return;
      }
      default: {
        // Reached from the UI handler, so it hops to a new thread for the network call and counts
        // one more attempt.
        new Thread(new HealthPoller(this.activity, this.attempt + 1, 0)).start();
        return;
      }
    }
  }
}
