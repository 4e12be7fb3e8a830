package download;

/** Progress of a profile picture download (ProfilePhotoDownloader), on the main thread. */
public interface DownloadListener {

    void onDownloadFinished();

    void onImageReady(String imagePath);

    void onProgress(int percent);
}
