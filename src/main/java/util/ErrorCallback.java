/*
 * Callback receiving an error's source object and its integer code.
 */
package util;

public interface ErrorCallback {
  public void onErrorFetched(Object source, int error);
}
