/*
 * Supplies the crash reporting library with a CrashReportSender built from the given context
 * whenever it asks for a report sender.
 */
package com.belrazo.mepwl.acra;

import android.content.Context;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

import app.crash.CrashReportSender;

public class LogSenderFactory implements ReportSenderFactory {
    @Override
    public ReportSender create(Context context, ACRAConfiguration config) {
        return new CrashReportSender(context);
    }
}
