package com.belrazo.meetsdk;

/**
 * Selects which device camera is used and switches between the two, reporting the result through a
 * callback.
 */
public interface CameraController {

    /**
     * Enum type to specify camera facing direction
     */
    enum CameraFacing {
        /**
         * The int values are the codes described on setFacing: 0 is the back camera, 1 is the
         * front one.
         */
        Back(0),
        Front(1);

        private int value;

        CameraFacing(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Get current camera facing direction
     */
    public CameraFacing getFacing();

    /**
     * Set the camera facing code, 0 is the back camera, 1 is the front one.
     *
     * @param facing CameraFacing enum type
     */
    public void setFacing(final CameraFacing facing, Callback<Void> callback);

    /**
     * Switch between back camera and front one.
     */
    public void switchCamera(final Callback<Void> callback);

}
