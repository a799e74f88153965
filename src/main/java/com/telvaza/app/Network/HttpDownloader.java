/*
 * Downloads one HTTP resource per open/download cycle, either into an in-memory ByteBuffer or into
 * a file, and publishes the outcome through package-visible fields. A caller first calls open with
 * a method code, may add headers and, for POST, a body, and then calls download. download
 * connects, checks the status, length and content type, and streams the body. download writes
 * responseCode, contentLength, redirectUrl and complete for the caller to read afterwards. busy is
 * true while download runs, and cancelled, checked between reads, ends the read loop early. When
 * filePath is set and resumable is true, a non-empty existing file is extended rather than
 * overwritten.
 */
package com.telvaza.app.Network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownServiceException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

final class HttpDownloader {
    /**
     * A reported length above this makes download fail, so with the default 0 any positive
     * reported length is rejected until a caller raises it.
     */
    int maxContentLength = 0;
    /**
     * Size of the chunk array filled by each read, 100 KiB by default.
     */
    int bufferSize = 102400;
    /**
     * Used as contentLength when the server reports none; the body is then read only if this is
     * positive, and contentLength is afterwards replaced by the count actually read.
     */
    int fallbackLength = 0;
    private boolean postRequest = false;
    private boolean hasBody = false;
    boolean busy = false;
    boolean complete = false;
    boolean redirected = false;
    boolean cancelled = false;
    boolean resumable = false;
    HttpURLConnection connection = null;
    int responseCode = -1;
    int contentLength = -1;
    private float timeoutSeconds = 60.0f;
    private String url = null;
    String redirectUrl = null;
    String contentType = null;
    String contentEncoding = null;
    String filePath = null;
    /**
     * Running total that starts at the existing file length on resume, unlike the count download
     * returns, which covers only the current call.
     */
    int downloadedBytes = 0;
    ByteBuffer buffer = null;

    /**
     * Sends a separate HEAD request and returns the reported length only for status 200; other
     * statuses, malformed URLs and I/O failures all give -1.
     */
    private static int fetchContentLength(String urlStr) {
        URL url;
        HttpURLConnection conn;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return -1;
        }
        try {
            conn = (HttpURLConnection) url.openConnection();
            if (conn != null) {
                conn.setRequestMethod("HEAD");
                conn.connect();
            }
            return conn.getResponseCode() == 200 ? conn.getContentLength() : -1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public final void clearBuffer() {
        if (this.buffer != null) {
            this.buffer.clear();
            this.buffer = null;
        }
    }

    /**
     * method selects the verb: 1 is GET, 2 is POST and 3 is HEAD, and any other value fails and
     * leaves connection null. The timeout is applied to both connect and read, so 2.5 seconds
     * becomes 2500 ms. Returns true only when a configured connection exists.
     */
    public final boolean open(String urlStr, float timeoutSec, int method) {
        this.url = urlStr;
        this.timeoutSeconds = timeoutSec;
        this.connection = null;
        // Reset on every open so the flags of an earlier request do not carry over.
        this.postRequest = false;
        this.hasBody = false;
        URL url;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }
        try {
            this.connection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            this.connection = null;
            return false;
        }
        if (this.connection != null) {
            try {
                if (method == 2) {
                    this.connection.setRequestMethod("POST");
                    this.postRequest = true;
                    this.hasBody = true;
                } else if (method == 1) {
                    this.connection.setRequestMethod("GET");
                    this.hasBody = true;
                } else {
                    if (method != 3) {
                        throw new IOException("Error");
                    }
                    this.connection.setRequestMethod("HEAD");
                }
                int timeoutMilliseconds = (int) (1000.0f * timeoutSec);
                this.connection.setConnectTimeout(timeoutMilliseconds);
                this.connection.setReadTimeout(timeoutMilliseconds);
            } catch (IOException e) {
                e.printStackTrace();
                this.connection = null;
                return false;
            }
        }
        return this.connection != null;
    }

    /**
     * Must run after open and before download connects; setting a property once connected throws
     * IllegalStateException, which is reported as false.
     */
    public final boolean setHeader(String field, String value) {
        if (this.connection != null) {
            try {
                this.connection.setRequestProperty(field, value);
                return true;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return false;
            } catch (NullPointerException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Only works after open with method 2. Fixed-length streaming commits to sending exactly
     * body.length bytes. Any write or close failure disconnects the connection and returns false.
     */
    public final boolean sendBody(byte[] body) {
        if (!this.postRequest || this.connection == null) {
            return false;
        }
        try {
            this.connection.setDoOutput(true);
            this.connection.setFixedLengthStreamingMode(body.length);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        boolean sent = true;
        OutputStream os = null;
        try {
            os = this.connection.getOutputStream();
            os.write(body);
            os.flush();
        } catch (UnknownServiceException e) {
            e.printStackTrace();
            this.connection.disconnect();
            sent = false;
        } catch (IOException e) {
            e.printStackTrace();
            this.connection.disconnect();
            sent = false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    this.connection.disconnect();
                    sent = false;
                }
            }
        }
        return sent;
    }

    /**
     * Returns the number of bytes read in this call, or -1 when there is no connection or a
     * failure happens before reading starts. Failures are printed, not thrown. The count is then
     * compared with contentLength to set complete.
     */
    public final int download() {
        int downloadedCount = -1;
        this.busy = true;
        if (this.connection == null) {
            this.busy = false;
            return downloadedCount;
        }
        FileOutputStream fileOutputStream = null;
        try {
            boolean lengthUnknown;
            if (this.filePath != null) {
                File f = new File(this.filePath);
                int existingLength;
                if (f.exists()) {
                    existingLength = (int) f.length();
                } else {
                    f.createNewFile();
                    existingLength = 0;
                }
                // An empty file or a non-resumable download truncates the file and writes it from
                // the start.
                if (existingLength == 0 || !this.resumable) {
                    fileOutputStream = new FileOutputStream(f);
                } else {
                    // Resume a partial file: compare with the remote size and request the rest
                    int len = fetchContentLength(this.url);
                    if (len < 0) {
                        throw new Exception("Error");
                    }
                    // For example, a local file of 5000 bytes and a remote length of 5000: nothing
                    // is fetched, 200 is recorded and 5000 is returned without connecting.
                    if (existingLength == len) {
                        this.responseCode = 200;
                        this.complete = true;
                        this.busy = false;
                        return existingLength;
                    }
                    this.connection.setRequestProperty("Range", String.format("bytes=%d-%d", existingLength, len));
                    fileOutputStream = new FileOutputStream(f, true);
                    this.downloadedBytes = existingLength;
                }
            }
            try {
                this.connection.connect();
            } catch (IOException e) {
                e.printStackTrace();
                throw new Exception("Error");
            }
            try {
                this.responseCode = this.connection.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
                throw new Exception("Error");
            }
            // A redirect that the connection did not follow is recorded in redirectUrl.
            if (this.responseCode == 301 || this.responseCode == 302) {
                this.redirectUrl = this.connection.getHeaderField("Location");
                if (this.redirectUrl != null) {
                    this.redirected = true;
                }
            } else if (this.responseCode != 200 && (!this.resumable || this.responseCode != 206)) {
                throw new Exception("Error");
            }
            this.contentLength = this.connection.getContentLength();
            if (this.contentLength < 0) {
                this.contentLength = this.fallbackLength;
                lengthUnknown = true;
            } else {
                if (this.contentLength > this.maxContentLength) {
                    throw new Exception("Error");
                }
                lengthUnknown = false;
            }
            this.contentType = this.connection.getContentType();
            // A response without a content type is treated as a failure.
            if (this.contentType == null) {
                throw new Exception("Error");
            }
            this.contentEncoding = this.connection.getContentEncoding();
            downloadedCount = 0;
            // HEAD requests, where hasBody is false, and zero lengths skip the read loop entirely.
            if (this.hasBody && this.contentLength > 0) {
                InputStream inputStream = null;
                try {
                    if (this.filePath == null) {
                        // In memory mode the buffer is sized exactly to contentLength; a longer
                        // body raises BufferOverflowException, which ends the loop and keeps the
                        // bytes read so far.
                        this.buffer = ByteBuffer.allocate(this.contentLength);
                        this.buffer.clear();
                    }
                    inputStream = this.connection.getInputStream();
                    byte[] buffer = new byte[this.bufferSize];
                    while (true) {
                        int bytesRead = inputStream.read(buffer, 0, buffer.length);
                        // A read that returns 0 or -1 at end of stream ends the loop, as does
                        // cancelled, which leaves a partial count.
                        if (bytesRead <= 0 || this.cancelled) {
                            break;
                        }
                        if (this.filePath != null) {
                            fileOutputStream.write(buffer, 0, bytesRead);
                        } else {
                            this.buffer.put(buffer, 0, bytesRead);
                        }
                        this.downloadedBytes += bytesRead;
                        downloadedCount += bytesRead;
                        // Interruption is only printed, and the loop keeps reading.
                        try {
                            Thread.sleep(0);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (lengthUnknown) {
                        this.contentLength = downloadedCount;
                    }
                } catch (IllegalArgumentException | BufferOverflowException | ReadOnlyBufferException
                        | NullPointerException | IOException e) {
                    // Read errors are swallowed so that the partial count is still returned and
                    // checked for completeness.
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            }
            // For HEAD the returned value is the reported or fallback length rather than a count
            // of bytes read.
            if (!this.hasBody) {
                downloadedCount = this.contentLength;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This also runs after the resume shortcut returns early, because that return is
            // inside the try.
            this.connection.disconnect();
            // The file is closed here once, on every path, including those that end before the
            // body is read.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // contentLength stays -1 only when download failed before reading it, and complete then
        // keeps its previous value. For example, with 4000 reported and 3000 read before a cancel,
        // complete becomes false.
        if (this.contentLength >= 0) {
            this.complete = downloadedCount == this.contentLength;
        }
        this.busy = false;
        return downloadedCount;
    }
}
