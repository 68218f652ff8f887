/*
 * Declares a public class with no fields or methods, so it holds no state.
 */
package futures;

public class WaiterEntry {}
