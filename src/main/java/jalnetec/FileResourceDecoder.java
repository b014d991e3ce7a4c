/*
 * Glide decoder that passes a File through unchanged by wrapping it in a FileResource. The width,
 * height and options arguments are ignored.
 */
package jalnetec;

import java.io.File;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.file.FileResource;

public class FileResourceDecoder implements ResourceDecoder<File, File> {

    @Override
    public Resource<File> decode(File source, int width, int height, Options options) {
        return new FileResource(source);
    }

    @Override
    public boolean handles(File source, Options options) {
        // Accepts every source without inspecting the file.
        return true;
    }
}
