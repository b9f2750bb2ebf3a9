/*
 * Stand-in for Google Analytics v3's StandardExceptionParser (the SDK jar is not available): describes
 * an exception as "Cause (@Class:method:line) {thread}", taking the first stack frame from the app's
 * or the given packages when there is one.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StandardExceptionParser {

    private final List<String> packages = new ArrayList<String>();

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
        if (context != null) {
            packages.add(context.getPackageName());
        }
        if (additionalPackages != null) {
            packages.addAll(additionalPackages);
        }
    }

    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
        StackTraceElement frame = findFrame(cause.getStackTrace());
        if (frame != null) {
            String className = frame.getClassName();
            description.append(" (@").append(className.substring(className.lastIndexOf('.') + 1))
                    .append(':').append(frame.getMethodName()).append(':').append(frame.getLineNumber())
                    .append(')');
        }
        if (threadName != null) {
            description.append(" {").append(threadName).append('}');
        }
        return description.toString();
    }

    private StackTraceElement findFrame(StackTraceElement[] frames) {
        for (StackTraceElement frame : frames) {
            for (String pkg : packages) {
                if (pkg != null && frame.getClassName().startsWith(pkg)) {
                    return frame;
                }
            }
        }
        return frames.length > 0 ? frames[0] : null;
    }
}
