package app.feed.cache;

/** A cacheable string and the tags used to check whether the cache is still valid (not out-of-date). */
public final class CachedText {
   /**
    * Null text, etag or lastModified are stored as given; nothing here checks them.
    */
   public final String text;
   public final String etag;
   public final String lastModified;

   public CachedText(String text, String etag, String lastModified) {
      this.text = text;
      this.etag = etag;
      this.lastModified = lastModified;
   }
}
