// Stand-in for Android-Image-Cropper's com.theartofdev.edmodo.cropper.CropImageView: only its crop shapes.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    public enum CropShape { RECTANGLE, OVAL }

    private CropImageView() {
    }
}
