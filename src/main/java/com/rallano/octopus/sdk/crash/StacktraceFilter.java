/*
 * Accepts only names ending in .stacktrace, so renamed .deleted files and the .logcat helper file
 * are never listed as crash files.
 */
package com.rallano.octopus.sdk.crash;

import java.io.File;
import java.io.FilenameFilter;

class StacktraceFilter implements FilenameFilter {

    final CrashReporter reporter;

    StacktraceFilter(CrashReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public boolean accept(final File dir, final String name) {
        return name.endsWith(".stacktrace");
    }
}
