/*
 * Orders crash files by name, descending, by negating String.compareTo; CrashReporter.sendReports
 * then reads the first file, the one with the greatest name.
 */
package com.rallano.octopus.sdk.crash;

import java.io.File;
import java.util.Comparator;

class ReverseNameComparator implements Comparator {

    final CrashReporter reporter;

    ReverseNameComparator(CrashReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public int compare(Object object, Object object2) {
        return compareByNameDesc((File) object, (File) object2);
    }

    public int compareByNameDesc(final File f1, final File f2) {
        return -f1.getName().compareTo(f2.getName());
    }

}
