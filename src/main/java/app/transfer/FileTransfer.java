package app.transfer;

import com.elvalio.api.fileApi.FileApiError;

import app.result.ResultCallback;

/** The file API's upload listener: callback hears how a sent upload ended, onError that it could not be made. */
public final class FileTransfer {
    public abstract static class UploadListener {
        public ResultCallback callback;

        public abstract void onError(FileApiError error);
    }
}
