/*
 * Loads the mxtp native library once and keeps a single shared TPProvider whose join and leave
 * calls go to native code. The isJoined flag records which of those two calls ran last.
 */
package com.belrazo.mxtp;

public class TPProvider {
	static private TPProvider g_Inst;
    static private boolean gIsLoaded = false;
	private boolean mIsJoin = false;
    
    public static boolean createInstance(){
        loadSharedLibrary();
		if(g_Inst == null) {
			g_Inst = new TPProvider();
			return true;
		}
		return true;
	}
    
    public static void loadSharedLibrary() {
        if(g_Inst == null) {
            if(gIsLoaded == false) {
                // This is reached only while no instance exists and the library has not been
                // loaded yet.
                System.loadLibrary("mxtp");
                gIsLoaded = true;
            }
        }
    }
	public static void releaseInstance(){
        if(TPProvider.getInstance()!= null) {
            // This leaves the session through native code even if it was never joined, and only
            // then clears the instance.
            TPProvider.getInstance().leaveSession();
        }
		g_Inst = null;
	}
    public void joinSession(TPConfig config, String inviteeUID){
        // No proxy is passed, and mIsJoin becomes true whatever the native call returns.
        NJoinSession(config, null, inviteeUID);
        mIsJoin = true;
    }
    public void leaveSession(){
        NLeaveSession();
        mIsJoin = false;
    }
    //native functions:
    private native boolean NJoinSession(TPConfig config, NetworkProxy proxyConfig, String inviteeUID);
    private native boolean NLeaveSession();
    
    public static TPProvider getInstance(){
		return g_Inst;
	}
	public boolean isJoined(){
		return mIsJoin;
	}
}
