package jalnetec;

import java.io.File;

import k2.i_2;
import k2.k_2;

import m2.v_2;

public class FileResourceDecoder implements k_2<File, File> {

    @Override
    public v_2<File> b(File source, int width, int height, i_2 options) {
        // Wraps the file as is; width, height and options are ignored.
        return new FileResource(source);
    }

    @Override
    public boolean a(File source, i_2 options) {
        // Accepts any File, with no existence check.
        return true;
    }
}
