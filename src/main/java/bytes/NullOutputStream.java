/*
 * Output stream that discards every byte passed to any of its three write methods. The shared
 * INSTANCE suffices because the stream holds no state.
 */
package bytes;

import java.io.IOException;
import java.io.OutputStream;

public class NullOutputStream extends OutputStream {

    public static final NullOutputStream INSTANCE = new NullOutputStream();

    /** @deprecated use singleton instead */
    @Deprecated
    public NullOutputStream() {
        super();
    }

    @Override
    public void write(byte[] b) throws IOException {
        // do nothing
    }

    @Override
    public void write(byte[] b, int off, int len) {
        // do nothing
    }

    @Override
    public void write(int b) {
        // do nothing
    }

}
