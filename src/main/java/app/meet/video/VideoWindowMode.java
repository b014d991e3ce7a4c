/*
 * Three video window display modes, each storing the int code given in its declaration (0, 1, 2).
 */
package app.meet.video;

public enum VideoWindowMode {
	kAVVideoWindowModeNormal(0), // 正常模式
	kAVVideoWindowModePresenting(1), // 演示者模式
	kAVVideoWindowModeThumbs(2); // 缩略图模式
	private int value;

	private VideoWindowMode(int v) {
		value = v;
	}
}
