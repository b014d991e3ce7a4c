/*
 * Callback that receives an integer size whenever it is reported.
 */
package app.common.listener;

public interface SizeListener {

    void onSizeChanged2(int size);
}
