package app.fileapi;

import com.elvalio.api.fileApi.FileApiError;

/** A file API download: the written path, its progress in percent, or why it failed. */
public interface DownloadListener {
    void onSuccess(String path);

    void onProgress(int progress);

    void onError(FileApiError error);
}
