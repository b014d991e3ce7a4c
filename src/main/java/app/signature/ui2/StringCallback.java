/*
 * One-method callback that receives a single String result.
 */
package app.signature.ui2;

public interface StringCallback {
  void onResult(String result);
}
