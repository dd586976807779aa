/*
 * Tracks user idleness and asks MainActivity to start a reset, holding the reset back while a
 * dialog, a session or a pause is active. onPrefsChanged sets the timeout and registers
 * IdleTimeoutHandler, which posts a delayed message once the queue goes idle; resetIdle cancels
 * that message. A blocked reset sets deferred, and resume or onDialogClosed retries it once its
 * own flag clears. One instance lives from initialize until release.
 */
package com.lanretix.familysmile.mvno;

public final class IdleManager
  implements PrefsChangeListener
{
  private static IdleManager instance = null;
  private final ActivityHost host;
  private IdleTimeoutHandler idleHandler = new IdleTimeoutHandler(this);
  private boolean deferred = false;
  private boolean busy = false;
  private boolean resetOnClose = false;
  private boolean dialogShowing = false;
  private boolean paused = false;
  boolean enabled = true;
  long timeoutMillis;
  
  private IdleManager(ActivityHost host ) { this.host = host; }
  
  /**
   * Only the first call's host is kept; later calls return the existing instance and ignore their
   * argument.
   */
  public static IdleManager initialize(ActivityHost host) {
    if (instance == null)
      synchronized (IdleManager.class) {
        if (instance == null)
          instance = new IdleManager(host);
      }
    return instance;
  }
  

  public static synchronized IdleManager getInstance()
  {
    if (instance == null) {
      // Thrown before initialize has run, or after release has cleared the instance.
      throw new IllegalStateException();
    }
    return instance;
  }
  
  // Resets now, or defers the reset while a dialog, session or pause is active
  final void requestReset()
  {
    if (!this.enabled)
      return;

    if ((this.dialogShowing) || (this.busy) || (this.paused)) {

      this.deferred = true;
      return;
    }

    if (this.host != null)
      ((MainActivity) this.host).startReset();
  
    // Cleared after a reset, so further requests are ignored until resetIdle sets it again.
    this.enabled = false;
  }
  



  @Override
  public final void onPrefsChanged(AppPreferences prefs)
  {
    if (prefs.isAutoresetEnable()) {
      this.resetOnClose = prefs.isAutoresetOnClose();
      // Seconds to milliseconds: a delay of 30 gives 30000.
      this.timeoutMillis = (prefs.getAutoresetIdleDelay() * 1000L);
    } else {
      this.resetOnClose = false;
      this.timeoutMillis = 0L;
    }
    resetIdle();
    // The idle handler is registered only when auto reset is on with a positive timeout; otherwise
    // it is removed, and in both cases any pending message is dropped first.
    IdleTimeoutHandler.updateIdleHandler(this.idleHandler, (prefs.isAutoresetEnable()) && (0L < this.timeoutMillis));
  }
  
  final void release() { IdleTimeoutHandler.updateIdleHandler(this.idleHandler, false);
    synchronized (IdleManager.class) {
      // Lets the next initialize build a fresh manager with a new host.
      instance = null;
    }
  }

  final boolean isDeferred() { return this.deferred; }
  




  public final void showPrompt(boolean confirm)
  {
    if (this.host != null) {
      ((MainActivity) this.host).closeBlockedTab();
      if (this.resetOnClose) {
        ((MainActivity) this.host).leaveIfBackgrounded(confirm);
      }
    }
    // Set even without a host, so later requests defer until onDialogClosed.
    this.dialogShowing = true;
  }
  
  final void resume() {
    this.paused = false;
    if (this.deferred) {
      // Cleared first, so a reset that requestReset defers again stays pending.
      this.deferred = false;
      requestReset();
    }
  }
  
  final void onDialogClosed() { this.dialogShowing = false;
    // Closing the dialog also ends the busy state set by onSessionStarted.
    this.busy = false;
    if (this.deferred) {
      // Cleared first, so a reset that requestReset defers again stays pending.
      this.deferred = false;
      requestReset();
    }
  }
  
  final void pause() { this.paused = true; }
  



  final void onSessionStarted() { this.busy = true; }
  



  public final void resetIdle()
  {
    // With a zero timeout no countdown is ever posted, so only the enabled flag is restored.
    if (0L < this.timeoutMillis) {
      IdleTimeoutHandler.cancelPendingIdle(this.idleHandler);
    }
    this.enabled = true;
  }
}
