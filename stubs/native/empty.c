/* Stand-in for the maker's native libraries (mxtp, mxisdkcore, mxaudio, mxvideo), which can't be
 * had: an empty library so that System.loadLibrary succeeds; the work is done in Java (stubs/). */
