/*
 * Runs one crash upload pass. It lists the .stacktrace files in the reporter's crash directory,
 * sends them as a JNI crash report, then deletes them. A null or empty listing does nothing.
 */
package com.rallano.octopus.sdk.crash;

import java.io.File;

class CrashReportTask implements Runnable {

    final CrashReporter reporter;

    CrashReportTask(CrashReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void run() {
        submitFiles(reporter.listCrashFiles(reporter.getCrashDir()), true);
    }

    private void submitFiles(File[] crFiles, boolean jniCrash) {
        if (crFiles != null && crFiles.length > 0) {
            reporter.sendReports(crFiles, jniCrash);
            reporter.deleteFiles(crFiles);
        }
    }

}
