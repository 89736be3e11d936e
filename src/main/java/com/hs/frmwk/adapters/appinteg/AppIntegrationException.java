package com.hs.frmwk.adapters.appinteg;

/**
 * Checked exception thrown by watchers and consumers. It adds nothing to Exception.
 */
public class AppIntegrationException extends Exception {
}
