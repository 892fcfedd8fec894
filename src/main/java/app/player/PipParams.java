/*
 * Supplies a new platform builder for picture-in-picture parameters on each call.
 */
package app.player;

import android.app.PictureInPictureParams;

public abstract class PipParams {
    public static PictureInPictureParams.Builder newPipParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }
}
