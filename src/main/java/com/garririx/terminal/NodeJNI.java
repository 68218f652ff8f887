package com.garririx.terminal;

/**
 * JNI bridge to the embedded Node.js runtime.
 */
final class NodeJNI {
  static {
    // Loaded on first use of the class; a missing library throws UnsatisfiedLinkError, which
    // BackgroundAction catches as a Throwable.
    System.loadLibrary("node");
    System.loadLibrary("afecterminal");
  }

  public static native int startNode(String[] arguments, String[] nodeEnvironmentVariables);
}
