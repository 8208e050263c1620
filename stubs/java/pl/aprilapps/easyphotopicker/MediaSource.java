// Stand-in for pl.aprilapps.easyphotopicker.MediaSource (EasyImage, published on JitPack only, served by no registry here).
package pl.aprilapps.easyphotopicker;

public enum MediaSource {
    GALLERY, CAMERA_IMAGE
}
