/*
 * Wraps another stream, delegating reads, skips, mark/reset, `available` and `close` to it
 * unchanged, and carries the etag and last-modified values that came with it.
 */
package app.feed.cache;

import java.io.IOException;
import java.io.InputStream;

/** Input stream with associated cache tags. */
public class TaggedInputStream extends InputStream {

   /**
    * Owned by this wrapper: `close` closes it.
    */
   public final InputStream stream;
   public final String etag;
   public final String lastModified;

   public TaggedInputStream(InputStream stream, String etag, String lastModified) {
      this.stream = stream;
      this.etag = etag;
      this.lastModified = lastModified;
   }

   public String getEtag() {
      return etag;
   }

   @Override
   public int available() throws IOException {
      return stream.available();
   }

   public String getLastModified() {
      return lastModified;
   }

   @Override
   public void close() throws IOException {
      stream.close();
   }

   @Override
   public void mark(int readlimit) {
      stream.mark(readlimit);
   }

   @Override
   public boolean markSupported() {
      return stream.markSupported();
   }

   @Override
   public int read(byte[] buffer) throws IOException {
      return stream.read(buffer);
   }

   @Override
   public void reset() throws IOException {
      stream.reset();
   }

   @Override
   public long skip(long n) throws IOException {
      return stream.skip(n);
   }

   @Override
   public int read() throws IOException {
      return stream.read();
   }

   @Override
   public int read(byte[] buffer, int offset, int length) throws IOException {
      return stream.read(buffer, offset, length);
   }
}
