package app.updater.remote;

import android.app.Service;
import android.content.Context;

import app.bus.UserAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the update server for the newest app version on behalf of this install's uuid.
 */
public class VersionFetcher {
  public final String uuid;

  public VersionFetcher(Context context, String uuid, Service service) {
    this.uuid = uuid;
  }

  /**
   * Opens the reply body; a status other than 200 is an IOException.
   */
  public InputStream openStream(String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestProperty("User-Agent", UserAgent.userAgent);
    // Both connecting and reading give up after 30 s with an IOException.
    connection.setConnectTimeout(30000);
    connection.setReadTimeout(30000);
    connection.setUseCaches(false);
    // This sends the request. Network failures surface here as IOException.
    int status = connection.getResponseCode();
    if (status != HttpURLConnection.HTTP_OK) {
      // The caller gets no stream to close on this path, so the connection is released here.
      connection.disconnect();
      throw new IOException("Version check failed with status " + status);
    }
    // The caller owns the returned stream and must close it.
    return connection.getInputStream();
  }
}
