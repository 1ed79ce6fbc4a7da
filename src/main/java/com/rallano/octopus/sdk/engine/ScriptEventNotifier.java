/*
 * Applies one script lifecycle event to the shared fields of a ScriptRunner, reports a usage stat
 * and forwards the event to the runner's remote listener. Event 0 marks the script running and
 * records the start time. Event 1 turns the runner's stopId into a stat name and a reason code,
 * then reports how long the run lasted. Events 2 and 3 report an error message. Events 1 to 3
 * clear runId and stopId, and a RemoteException from the listener is only logged.
 */
package com.rallano.octopus.sdk.engine;

import android.os.RemoteException;

import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.stat.StatReporter;

class ScriptEventNotifier implements Runnable {

    final ScriptRunner runner;
    final int eventType;

    ScriptEventNotifier(ScriptRunner runner, int event) {

        this.runner = runner;
        this.eventType = event;
    }

    @Override
    public void run() {

        switch (eventType) {
        case 0: // script started
            runner.running = true;
            // Only runId 5 counts as a button start; every other runId, including 0, is reported
            // as virtual_start.
            String startEvent = runner.runId == 5 ? "button_start" : "virtual_start";
            if (runner.entry != null) {
                StatReporter.addStat(startEvent, String.valueOf(runner.entry.scriptId), null, null);
            }
            // The stopped event subtracts this time to get the run duration, so it must be set on
            // every start.
            runner.timestamp = System.currentTimeMillis();
            if (runner.listener != null) {
                try {
                    runner.listener.onScriptStart(runner.entry);
                } catch (RemoteException e) {
                    ConsoleLogger.error(e);
                }
            }
            break;
        case 1: // script finished
            runner.running = false;
            String finishEvent = null;
            int reason = 0;
            // Maps the stop code to a stat name and a listener reason. For example, stopId 2 gives
            // button_stop with reason 1, 9 gives force_stop with reason 3, and 0 or any unlisted
            // code gives auto_stop with reason 0.
            switch (runner.stopId) {
            case 1:
            case 2:
            case 3:
                finishEvent = "button_stop";
                reason = 1;
                break;
            case 7:
                finishEvent = "virtual_stop";
                reason = 1;
                break;
            case 8:
                finishEvent = "force_stop";
                reason = 2;
                break;
            case 9:
                finishEvent = "force_stop";
                reason = 3;
                break;
            default:
                finishEvent = "auto_stop";
                reason = 0;
                break;
            }
            ConsoleLogger.debug("Stop Reason: %s", reason);
            if (runner.entry != null) {
                // The run time in milliseconds since the start event. For example, a start at 1000
                // and a stop at 4500 give "3500".
                String duration = String.valueOf(System.currentTimeMillis() - runner.timestamp);
                String stopValue = null;
                // A virtual stop (7) reports no value; any other code is sent as text, for example
                // "8".
                if (runner.stopId != 7) {
                    stopValue = String.valueOf(runner.stopId);
                }
                StatReporter.addStat(finishEvent, String.valueOf(runner.entry.scriptId), duration, stopValue);
            }
            if (runner.listener != null) {
                try {
                    runner.listener.onScriptFinished(runner.entry, reason);
                } catch (RemoteException e) {
                    ConsoleLogger.error(e);
                }
            }
            // Cleared after notifying, so a later finish with no new stop request falls into the
            // auto_stop default.
            runner.runId = 0;
            runner.stopId = 0;
            break;
        case 2: // tool stopped abnormally
            runner.running = false;
            if (runner.listener != null) {
                try {
                    runner.listener.onScriptError(runner.entry, "工具异常停止");
                } catch (RemoteException e) {
                    ConsoleLogger.error(e);
                }
            }
            runner.runId = 0;
            runner.stopId = 0;
            break;
        case 3: // no permission to run the script
            runner.running = false;
            if (runner.listener != null) {
                try {
                    runner.listener.onScriptError(runner.entry, "没有权限执行脚本");
                } catch (RemoteException e) {
                    ConsoleLogger.error(e);
                }
            }
            runner.runId = 0;
            runner.stopId = 0;
            break;
        default:
            break;
        }
    }
}
