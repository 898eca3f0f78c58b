/*
 * The states an update reports; only CRITICAL_UPDATE counts as in progress.
 */
package app.updater;

public enum UpdateState {
  NOT_UPDATING,
  CRITICAL_UPDATE,
  CRITICAL_UPDATE_FAILED_RETRY,
  REGULAR_UPDATE,
}
