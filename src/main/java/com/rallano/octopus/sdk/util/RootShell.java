/*
 * Runs shell commands in a child sh or su process by writing them to its stdin followed by exit,
 * optionally collecting stdout and stderr, and returns the exit code and output as a
 * CommandResult. isRooted and both execCommand overloads all go through execCommands. For root,
 * getSuCommand chooses the shell by probing su -h, with a ThreadInterrupter limiting that wait to
 * about three seconds.
 */
package com.rallano.octopus.sdk.util;

import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 通过 exec 执行 shell 命令，可选使用 su
 */
public class RootShell {

	public static boolean isRooted() {
		boolean isRooted = false;
		String exportLibraryCmd = "export LD_LIBRARY_PATH=/vendor/lib:/system/lib\n";
		// type su exits with 0 when su is found, and echo $? prints that status; the check itself
		// runs in plain sh, not su.
		String checkRootKitCmd = "type su > /dev/null 2>&1; echo $?\n";
		CommandResult result = RootShell.execCommand(exportLibraryCmd + checkRootKitCmd, false, true);
		ConsoleLogger.debug("Check Root CommandResult %s" , result.successMsg);
		// The collected output is each line prefixed with a newline, so a found su gives "\n0";
		// any output containing the digit 0 counts as rooted.
		if (result.successMsg != null && result.successMsg.contains("0")) {
			isRooted = true;
		}
		
		return isRooted;
	}

	/**
	 * 执行单条命令并读取输出
	 */
	public static CommandResult execCommand(String command, boolean isRoot) {
		// Defaults to reading the output and destroying the process.
		return execCommands(new String[] { command }, isRoot, true, true);
	}
	
	/**
	 * 执行单条命令，可选是否读取输出
	 */
	public static CommandResult execCommand(String command, boolean isRoot, boolean isNeedResult) {
		return execCommands(new String[] { command }, isRoot, isNeedResult, true);
	}

	/**
	 * 
	 * @param commands 要执行的命令
	 * @param isRoot 是否通过 su 执行
	 * @param isNeedResult 是否读取标准输出和错误输出
	 * @param destroyProcess 是否需要 process destroy
	 * @return 执行结果
	 */
	public static CommandResult execCommands(String[] commands, boolean isRoot, boolean isNeedResult, boolean destroyProcess) {
		// The result stays -1 when there is nothing to run or when an exception comes before
		// waitFor.
		int result = -1;
		if (commands == null || commands.length == 0) {
			return new CommandResult(result, null, null);
		}

		Process process = null;
		BufferedReader successResult = null;
		BufferedReader errorResult = null;
		StringBuilder successMsg = null;
		StringBuilder errorMsg = null;

		DataOutputStream dos = null;

		try {
			String header = isRoot ? getSuCommand() : "sh";
			ConsoleLogger.debug("header command=[" + header + "]");

			// All commands go to one shell as lines of its stdin, so state such as exported
			// variables carries from one command to the next.
			process = Runtime.getRuntime().exec(header);
			dos = new DataOutputStream(process.getOutputStream());

			for (String command : commands) {
				if (command == null) {
					// Null entries are skipped.
					continue;
				}

				dos.write(command.getBytes());
				dos.writeBytes("\n");
				dos.flush();
			}

			// exit ends the shell after the last command, letting waitFor return; with no argument
			// it passes on the last command's status.
			dos.writeBytes("exit\n");
			dos.flush();

			// get command result
			if (isNeedResult) {
				successMsg = new StringBuilder();
				errorMsg = new StringBuilder();
				successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
				errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				// Both pipes are read while the process runs, stderr on its own thread, so a full
				// pipe never blocks it.
				Thread errorReader = new Thread(new LineReader(errorResult, errorMsg));
				errorReader.start();
				new LineReader(successResult, successMsg).run();
				// The join makes sure stderr is fully collected before errorMsg is read.
				errorReader.join();
			}

			result = process.waitFor();

		} catch (IOException e) {
			ConsoleLogger.error(e);
		} catch (Exception e) {
			ConsoleLogger.error(e);
		} finally {
			CommonUtils.closeQuietly(dos);
			CommonUtils.closeQuietly(successResult);
			CommonUtils.closeQuietly(errorResult);

			// The process is destroyed only when requested.
			if (destroyProcess && process!=null) {
				try {
					process.destroy();
				} catch (Exception e) {
					ConsoleLogger.error(e);
				}
			}
		}

		// Both messages are null when output was not read; otherwise lines a and b give "\na\nb".
		return new CommandResult(result, successMsg == null ? null : successMsg.toString(),
				errorMsg == null ? null : errorMsg.toString());
	}

	/**
	 * 获取 su 命令：su 的帮助信息中包含 --command 时使用 su -c sh，否则使用 su
	 * 等待 su -h 最多 3 秒
	 *
	 * @return su 或 su -c sh
	 */
	private static String getSuCommand() {
		String suCommand = "su";
		Process process = null;
		BufferedReader r = null;
		try {
			process = Runtime.getRuntime().exec("su -h");

			// The interrupter interrupts this thread after 3 s, making waitFor throw; the
			// exception is logged and plain su is returned.
			Thread interruptThread = new Thread(new ThreadInterrupter(Thread.currentThread()));
			interruptThread.start();

			int exitCode = process.waitFor();
			// This interrupts the interrupter's sleep, so it ends without ever touching this
			// thread.
			interruptThread.interrupt();
			// The help text is read only after a zero exit, from the finished process's output.
			if (exitCode == 0) {
				r = new BufferedReader(new InputStreamReader(process.getInputStream()));
				StringBuilder out = new StringBuilder();
				String line;
				while ((line = r.readLine()) != null) {
					out.append("\n").append(line);
				}
				String text = out.toString();
				ConsoleLogger.debug(text);
				if (text.contains("--command")) {
					suCommand = "su -c sh";
				}
			}
		} catch (Exception e) {
			ConsoleLogger.error(e);
		} finally {
			CommonUtils.closeQuietly(r);
			if (process != null) {
				try {
					process.destroy();
				} catch (Throwable t) {
					ConsoleLogger.error(t);
				}
			}
		}
		return suCommand;
	}

	/**
	 * Appends each line of a reader to a builder, prefixed with "\n".
	 */
	static class LineReader implements Runnable {
		private final BufferedReader reader;
		private final StringBuilder out;

		LineReader(BufferedReader reader, StringBuilder out) {
			this.reader = reader;
			this.out = out;
		}

		@Override
		public void run() {
			try {
				String s;
				// Reading stops at end of stream, which comes when the process closes it; an
				// IOException is logged and ends reading early.
				while ((s = reader.readLine()) != null) {
					out.append("\n").append(s);
				}
			} catch (IOException e) {
				ConsoleLogger.error(e);
			}
		}
	}

	public static class CommandResult {
		public int    code;
		public String successMsg;
		public String errorMsg;

		public CommandResult(int result, String successMsg, String errorMsg) {
			this.code = result;
			this.successMsg = successMsg;
			this.errorMsg = errorMsg;
		}

		/**
		 * True only for exit code 0, so the -1 from a failed run counts as failure.
		 */
		public boolean isSuccess() {
			return code == 0;
		}

		public String toString() {
			return new StringBuilder()
					.append("code:[").append(this.code).append("]")
					.append(", successMsg:[").append(this.successMsg).append("]")
					.append(", errorMsg:[").append(this.errorMsg).append("]").toString();
		}
		

	}

}
