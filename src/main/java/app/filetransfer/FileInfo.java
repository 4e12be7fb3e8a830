/*
 * Builds the metadata for one file transfer in one of two ways. The path constructor reads a local
 * file and fills in its name, MIME type (looked up from the extension), size, modification time
 * and an MD5 hex digest. The ByteArray constructor parses the same values from the peer's text
 * attribute lines: file-selector, file-disposition, chunk-size and zipped. All fields are public
 * and mutable, and toString renders them for logging.
 */
package app.filetransfer;

import android.webkit.MimeTypeMap;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import timber.log.Timber;

public final class FileInfo {
  public String name, mimeType, size, hashKey, disposition;
  public FileTimes times;
  public int chunkSize;
  public boolean zipped;
  public String path;

  /**
   * If the path is null or the file does not exist, every field keeps its default (null strings,
   * chunkSize 0, zipped false) and nothing is thrown.
   */
  public FileInfo(String path) {
    if (path != null) {
      File file = new File(path);
      if (file.exists()) {
        this.path = path;
        this.name = file.getName();
        String mimeType = "application/octet-stream";
        try {
          String fileURL = file.toURI().toURL().toString();
          Timber.i("fileURL: " + fileURL);
          String fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileURL);
          Timber.i("fileExtension: " + fileExtension);
          // The lookup returns null for an unknown or missing extension; the check below then
          // restores the octet-stream default.
          String newMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
          mimeType = newMimeType;
        } catch (Exception e) {
          e.printStackTrace();
        }
        Timber.i("mimeType: " + mimeType);
        if (mimeType == null || mimeType.length() == 0) {
          mimeType = "application/octet-stream";
        }
        Timber.i("mimeType: " + mimeType);
        this.mimeType = mimeType;
        // Size is kept as the decimal string of the byte length, e.g. a 2048-byte file gives
        // "2048".
        this.size = String.valueOf(file.length());
        FileTimes ft = new FileTimes();
        ft.modified = new Date(file.lastModified());
        this.times = ft;
        StringBuffer sb = new StringBuffer("");
        FileInputStream fis = null;
        try {
          MessageDigest m = MessageDigest.getInstance("MD5");
          fis = new FileInputStream(path);
          byte[] data = new byte[1024];
          int read = 0;
          // Only the bytes actually read are fed to the digest, so a short final block adds no
          // stale bytes from the previous read.
          while ((read = fis.read(data)) != -1) {
            m.update(data, 0, read);
          }
          byte[] hashData = m.digest();
          int hasDatalen = hashData.length;
          for (int i = 0; i < hasDatalen; i++) {
            // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, giving
            // two zero-padded digits per byte: 0x0a becomes 0x10a, then "10a", then "0a". A
            // 16-byte MD5 yields 32 characters.
            sb.append(Integer.toString((hashData[i] & 0xff) + 0x100, 16).substring(1));
          }
        } catch (NoSuchAlgorithmException e) {
          e.printStackTrace();
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        } finally {
          if (fis != null) {
            try {
              fis.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
        // Digits are appended only after the whole file is digested, so any exception leaves
        // hashKey as an empty string.
        this.hashKey = sb.toString();
      }
    }
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("File Name : ");
    sb.append(this.name).append("\n");
    sb.append("File Type : ");
    sb.append(this.mimeType).append("\n");
    sb.append("File Size : ");
    sb.append(this.size).append("\n");
    sb.append("File hashKey : ");
    sb.append(this.hashKey).append("\n");
    sb.append("File Disposition : ");
    sb.append(this.disposition).append("\n");
    sb.append("File Chunk Size : ");
    sb.append(this.chunkSize).append("\n");
    sb.append("File is zipped : ");
    sb.append(this.zipped).append("\n");
    sb.append("File date Creation : ");
    // creation time is not tracked
    sb.append((Object) null).append("\n");
    sb.append("File date Modified : ");
    // Instances parsed from a buffer never set times, so this prints null for them.
    sb.append(this.times == null ? null : this.times.modified).append("\n");
    sb.append("File date last Read : ");
    // last read time is not tracked
    sb.append((Object) null).append("\n");
    return sb.toString();
  }

  public FileInfo(ByteArray buffer4a) {
    ByteArray buffer4q = new ByteArray();
    ByteArray tmpBuffer = new ByteArray();
    // fileinfo parse...
    buffer4a.getStrValueUptoSlashR("a=file-selector:", buffer4q, 150);
    String fileinfo = buffer4q.toString();
    // With fileinfo `name:"a.txt" type:...`, the start is 0+6=6, just past the quote, and the end
    // is 13-2=11, before the closing quote, giving "a.txt". If a marker is absent, indexOf returns
    // -1 and substring throws StringIndexOutOfBoundsException out of the constructor.
    this.name = fileinfo.substring(fileinfo.indexOf("name:") + 6, fileinfo.indexOf("type:") - 2);
    this.mimeType = fileinfo.substring(fileinfo.indexOf("type:") + 5, fileinfo.indexOf("size:") - 1);
    this.size = fileinfo.substring(fileinfo.indexOf("size:") + 5, fileinfo.indexOf("hash:") - 1);
    // The hash is read from the already extracted file-selector text, not from the whole buffer.
    buffer4q.getStrValueUptoSlashR("hash:md5:", tmpBuffer, 150);
    this.hashKey = tmpBuffer.toString();
    tmpBuffer.reset();
    // fileinfo parse end

    // filedisposition parse...
    buffer4a.getStrValueUptoSlashR("a=file-disposition:", tmpBuffer, 150);
    this.disposition = tmpBuffer.toString();
    tmpBuffer.reset();
    // filedisposition parse end

    // filechunksize parse...
    buffer4a.getStrValueUptoSlashR("a=chunk-size:", tmpBuffer, 150);
    // Non-digits are stripped before parsing, e.g. "1024\r" gives 1024. An empty or missing value
    // leaves "" and throws NumberFormatException out of the constructor.
    this.chunkSize = Integer.parseInt(tmpBuffer.toString().replaceAll("\\D", ""));
    tmpBuffer.reset();
    // filechunksize parse end

    // zipped
    buffer4a.getStrValueUptoSlashR("a=zipped:", tmpBuffer, 150);
    // Only the exact text "true" sets zipped; anything else, including "TRUE", leaves it false.
    this.zipped = tmpBuffer.toString().equals("true");
  }

  public final class FileTimes {
    public Date modified;
  }

  public final String getPath() {
    return path;
  }
}
