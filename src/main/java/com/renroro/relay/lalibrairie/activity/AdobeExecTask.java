/*
 * Single-method contract that runs one Adobe sync task and returns its ExecResult.
 */
package com.renroro.relay.lalibrairie.activity;

interface AdobeExecTask
{
    ExecResult ExecuteTask(AdobeSyncAccount.SyncAdobeTask pTask);
}
