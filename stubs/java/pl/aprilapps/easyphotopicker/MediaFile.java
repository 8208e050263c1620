// Stand-in for pl.aprilapps.easyphotopicker.MediaFile (EasyImage, published on JitPack only, served by no registry here).
package pl.aprilapps.easyphotopicker;

import java.io.File;

public class MediaFile {

    private final File file;

    MediaFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
