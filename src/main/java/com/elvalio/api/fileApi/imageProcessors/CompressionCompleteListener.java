package com.elvalio.api.fileApi.imageProcessors;

import java.io.File;

/** Told the file to upload once compression is done (the original where it was skipped). */
public interface CompressionCompleteListener {
    void onComplete(File file);
}
