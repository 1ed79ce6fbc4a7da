/*
 * Runs shell commands by starting a sh or su process, writing each command to its standard input
 * followed by exit, and optionally collecting stdout and stderr into a CommandResult with the exit
 * code. isRooted uses this to run type su and read the echoed status. For root runs,
 * detectSuCommand first probes su -h, with a TimeoutInterrupter bounding the wait, to choose how
 * su is launched.
 */
package com.rallano.octopus.sdk.util;

import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class RootUtils {

    public static boolean isRooted() {
        // The library path is exported before the check, and echo $? prints the exit status of
        // type su, which is 0 when su is found on the PATH.
        String command = "export LD_LIBRARY_PATH=/vendor/lib:/system/lib\n"
                + "type su > /dev/null 2>&1; echo $?\n";
        CommandResult result = execCommand(command, false, true);
        ConsoleLogger.debug("Check Root CommandResult %s", result.successMsg);
        // A null output, as after a failed run, counts as not rooted.
        return result.successMsg != null && result.successMsg.contains("0");
    }

    public static CommandResult execCommand(String command, boolean isRoot) {
        return runCommands(new String[] {command}, isRoot, true, true);
    }

    public static CommandResult execCommand(String command, boolean isRoot, boolean needResult) {
        return runCommands(new String[] {command}, isRoot, needResult, true);
    }

    /**
     * The exit code stays -1 when no commands are given or when starting, writing or waiting
     * throws; both output strings are null when needResult is false. The timeout flag only decides
     * whether the process is destroyed once done.
     */
    public static CommandResult runCommands(String[] commands, boolean isRoot, boolean needResult, boolean timeout) {
        int result = -1;

        if (commands == null || commands.length == 0) {
            return new CommandResult(result, null, null);
        }

        Process process = null;
        DataOutputStream os = null;
        BufferedReader successResult = null;
        BufferedReader errorResult = null;
        StringBuilder successMsg = null;
        StringBuilder errorMsg = null;

        try {
            String header = isRoot ? detectSuCommand() : "sh";
            ConsoleLogger.debug("header command=[" + header + "]");
            process = Runtime.getRuntime().exec(header);
            os = new DataOutputStream(process.getOutputStream());
            // Null entries are skipped; each command ends with a newline so the shell runs it, and
            // the final exit makes the shell end so waitFor can return.
            for (String command : commands) {
                if (command != null) {
                    os.write(command.getBytes());
                    os.writeBytes("\n");
                    os.flush();
                }
            }
            os.writeBytes("exit\n");
            os.flush();

            // Output is read while the shell runs, stderr on its own thread, so a full pipe never
            // blocks it.
            if (needResult) {
                successMsg = new StringBuilder();
                errorMsg = new StringBuilder();
                successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
                errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                Thread errorReader = new Thread(new RootShell.LineReader(errorResult, errorMsg));
                errorReader.start();
                new RootShell.LineReader(successResult, successMsg).run();
                // Joining makes errorMsg complete before it is turned into a string.
                errorReader.join();
            }
            result = process.waitFor();
        } catch (IOException e) {
            ConsoleLogger.error(e);
        } catch (Exception e) {
            ConsoleLogger.error(e);
        } finally {
            // Streams are closed whether or not an exception occurred; closeQuietly ignores the
            // null ones left by an early failure.
            IoUtils.closeQuietly(os);
            IoUtils.closeQuietly(successResult);
            IoUtils.closeQuietly(errorResult);
            if (timeout && process != null) {
                try {
                    process.destroy();
                } catch (Exception e) {
                    ConsoleLogger.error(e);
                }
            }
        }
        return new CommandResult(result, successMsg == null ? null : successMsg.toString(),
                errorMsg == null ? null : errorMsg.toString());
    }

    // Uses "su -c sh" when the su binary lists a --command option, plain "su" otherwise.
    private static String detectSuCommand() {
        // If su -h fails, exits non-zero or is interrupted, plain su is kept.
        String cmd = "su";
        Process p = null;
        BufferedReader reader = null;
        try {
            p = Runtime.getRuntime().exec(cmd + " -h");
            Thread thread = Thread.currentThread();
            // The killer interrupts this thread after three seconds, so a hanging su -h makes
            // waitFor throw InterruptedException and the code falls back to plain su.
            Thread killer = new Thread(new TimeoutInterrupter(thread));
            killer.start();
            int result = p.waitFor();
            // Interrupting the killer cuts its sleep short so it does not interrupt this thread
            // later.
            killer.interrupt();

            if (result == 0) {
                reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                StringBuilder builder = new StringBuilder();
                String s = null;
                while ((s = reader.readLine()) != null) {
                    builder.append("\n").append(s);
                }
                String out = builder.toString();
                ConsoleLogger.debug(out);
                if (out.contains("--command")) {
                    cmd = cmd + (" -c sh");
                }
            }
        } catch (Exception e) {
            ConsoleLogger.error(e);
        } finally {
            IoUtils.closeQuietly(reader);
            if (p != null) {
                try {
                    p.destroy();
                } catch (Throwable e) {
                    ConsoleLogger.error(e);
                }
            }
        }
        return cmd;
    }

    /**
     * exitCode keeps -1 when runCommands had no commands or hit an exception; isSuccess accepts
     * only 0.
     */
    public static class CommandResult {
        public int exitCode;
        public String successMsg;
        public String errorMsg;

        public CommandResult(int exitCode, String success, String error) {
            this.exitCode = exitCode;
            this.successMsg = success;
            this.errorMsg = error;
        }

        public boolean isSuccess() {
            return exitCode == 0;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("code:[").append(exitCode).append("], ");
            builder.append("successMsg:[").append(successMsg).append("], ");
            builder.append("errorMsg:[").append(errorMsg).append("]");
            return builder.toString();
        }
    }
}
