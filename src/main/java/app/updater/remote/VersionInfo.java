package app.updater.remote;

/**
 * The newest version the update server knows of, and its message for the user.
 */
public class VersionInfo {
  /**
   * Immutable: both fields are set once in the constructor.
   */
  public final int version;
  public final String message;

  public VersionInfo(int version, String message) {
    this.version = version;
    this.message = message;
  }
}
