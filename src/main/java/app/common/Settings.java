/*
 * What a DozeOffController asks its owner once the notification prompt has been answered. The
 * owner can do its own follow-up there (the setup screen re-renders) and answers whether the
 * battery settings are to be skipped (the main screen goes on to them).
 */
package app.common;

public interface Settings {
  boolean getSkipPermission();
}
