package com.renroro.relay.lalibrairie.activity;

/**
 * Outcome of one AdobeSyncAccount step.
 */
public enum ExecResult {
	erNeedsSync, erWebSyncAccountIsOK, erErrorSync, erSyncIsCancel, erSyncIsComplete
}
