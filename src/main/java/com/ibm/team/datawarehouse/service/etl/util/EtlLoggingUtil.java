/*
 * Builds ETL progress messages and writes them to a Log supplied by the caller. Every message goes
 * through logEtlInfo or logEtlDebug, which add the shared "ETL: " prefix. Job start and finish are
 * logged at info level. Build events, timings and record counts are logged at debug level, so they
 * disappear when debug is off. Durations are turned into text by timeToString, while record counts
 * are appended as plain numbers after a label taken from one of the private getters.
 */
package com.ibm.team.datawarehouse.service.etl.util;

import java.text.DateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;

public class EtlLoggingUtil {

	public static void logEtlJobStarted(Log log, String jobName) {
		// The timestamp comes from DateFormat.getInstance(), which uses the short date and time
		// style of the default locale.
		logEtlInfo(log, String.format("*****Started Job %s at %s*****", jobName, DateFormat.getInstance().format(new Date())));
	}

	
    /**
     * @deprecated use #logEtlJobFinished(Log, String, boolean) instead.
     */
    @Deprecated
	public static void logEtlJobFinished(Log log, String jobName) {
    // This overload always reports the job as "successful", whatever actually happened.
    logEtlJobFinished(log, jobName, true);
    }

    public static void logEtlJobFinished(Log log, String jobName, boolean successful) {
    	// The flag only chooses the word placed in the message; the message is logged at info
    	// level either way.
    	String message = successful ? "successful" : "unsuccessful";
		logEtlInfo(log, String.format("*****Finished Job %s at %s. The job was %s.*****", jobName, DateFormat.getInstance().format(new Date()), message));
	}
	
	public static void logEtlBuildStarted(Log log, String buildName) {
		// Build messages use three asterisks where job messages use five, and they go to debug
		// rather than info.
		logEtlDebug(log, String.format("***Started Build %s at %s***", buildName, DateFormat.getInstance().format(new Date())));
	}

	public static void logEtlBuildFinished(Log log, String buildName, boolean successful) {
		String message = successful ? "successful" : "unsuccessful";
		logEtlDebug(log, String.format("***Finished Build %s at %s. The build was %s***", buildName, DateFormat.getInstance().format(new Date()), message));
	}

	/**
	 * Writes five debug lines in parameter order. Delete time is not part of this group, so it
	 * must be logged separately through logEtlBuildTotalDelete.
	 */
	public static void logEtlBuildTimes(Log log, long totalInsert, long totalUpdate, long totalLookupTime, long totalTimeFetching, long totalTime){
		logEtlBuildTotalInsert(log, totalInsert);
		logEtlBuildTotalUpdate(log, totalUpdate);
		logEtlBuildTotalLookupTime(log, totalLookupTime);
		logEtlBuildTotalFetchTime(log, totalTimeFetching);
		logEtlBuildTotalTime(log, totalTime);
	}
	

	public static void logEtlBuildTotalLookupTime(Log log, long value){
		// Example: 65000 logs "ETL: Time Looking Up: 1 minute 5 seconds ", with the trailing space
		// kept.
		logEtlDebug(log,getTotalLookupTimeString() + timeToString(value));
	}
	
	public static void logEtlBuildTotalInsert(Log log, long value){
		logEtlDebug(log,getTotalInsertTimeString() + timeToString(value));
	}
	
	public static void logEtlBuildTotalUpdate(Log log, long value){
		logEtlDebug(log,getTotalUpdateTimeString() + timeToString(value));
	}
	
	public static void logEtlBuildTotalDelete(Log log, long value){
		logEtlDebug(log,getTotalDeleteTimeString() + timeToString(value));
	}	
	
	public static void logEtlBuildTotalFetchTime(Log log, long totalTimeFetching){
		logEtlDebug(log,getTotalFetchingTimeString() + timeToString(totalTimeFetching));			
	}

	public static void logEtlBuildTotalTime(Log log, long totalTime){
		logEtlDebug(log,getTotalTimeString() + timeToString(totalTime));
	}

    /**
     * The log order (selected, inserted, updated) differs from the parameter order (inserted,
     * selected, updated), so callers must pass the inserted count first.
     */
    public static void logEtlRecords(Log log, long totalInserted, long totalSelected, long totalUpdated){
        logEtlRecordsSelected(log, totalSelected);
        logEtlRecordsInserted(log, totalInserted);
        logEtlRecordsUpdated(log, totalUpdated);

    }
	
	public static void logEtlRecordsInserted(Log log, long totalRecordsInserted) {
		// Example: 42 logs "ETL: Records Inserted: 42".
		logEtlDebug(log, getInsertingString() + totalRecordsInserted);
	}
	
	public static void logEtlRecordsInsertedText(Log log, long totalRecordsInserted, String additionalText) {
		// The extra text follows a single space; a null text is appended as "null" by string
		// concatenation.
		logEtlDebug(log, getInsertingString() + totalRecordsInserted + " " + additionalText);
	}
	
	public static void logEtlRecordsUpdated(Log log, long totalRecordsUpdated) {
		logEtlDebug(log, getUpdatedString() + totalRecordsUpdated);
	}
	
	public static void logEtlRecordsUpdatedText(Log log, long totalRecordsUpdated, String additionalText) {
		logEtlDebug(log, getUpdatedString() + totalRecordsUpdated + " " + additionalText);
	}
	
	public static void logEtlRecordsIgnored(Log log, long totalRecordsIgnored) {
		logEtlDebug(log, getIgnoredString() + totalRecordsIgnored);
	}
	
	public static void logEtlRecordsFailed(Log log, long totalRecordsFailed) {
		logEtlDebug(log, getFailedString() + totalRecordsFailed);
	}
	
	public static void logEtlRecordsSelected(Log log, long totalRecordsSelected) {
		logEtlDebug(log, getSelectedString() + totalRecordsSelected);
	}

	private static void logEtlInfo(Log log, String string) {
		// This method and logEtlDebug are the only places that write to the Log, so changing the
		// prefix here affects every message.
		log.info(getExecutingString() + string);
	}
	
	private static void logEtlDebug(Log log, String string) {
		log.debug(getExecutingString() + string);
	}

	/**
	 * Values up to 0 give "0ms" and values up to 1000 give "Less than 1s". Larger values become
	 * whole seconds and are split into hours, minutes and seconds; zero parts are dropped.
	 * Example: 3725000 becomes 3725 seconds, which gives "1 hour 2 minutes 5 seconds ". The text
	 * keeps a trailing space and is never empty, since at least one part is nonzero.
	 */
	private static String timeToString(long duration) {
		if (duration <= 0)
			return "0ms";

		if (duration <= 1000)
			return "Less than 1s";

		// Integer division drops the remainder, so 1999 becomes 1 second and gives "1 second ".
		duration /= 1000;

		long sec = duration % 60;
		duration /= 60;

		long min = duration % 60;
		// Hours are not folded into days: 90000000 gives "25 hours ".
		long hours = duration / 60;

		StringBuilder builder = new StringBuilder();

		if (hours > 0)
			builder.append(hours).append(hours > 1 ? " hours " : " hour ");

		if (min > 0)
			builder.append(min).append(min > 1 ? " minutes " : " minute ");

		if (sec > 0)
			builder.append(sec).append(sec > 1 ? " seconds " : " second ");

		return builder.toString();
	}

	private static String getExecutingString() {
		return "ETL: ";
	}
	
	private static String getInsertingString() {
		return "Records Inserted: ";
	}
	

	private static String getUpdatedString() {
		return "Records Updated: ";
	}

	
	private static String getTotalLookupTimeString() {
		return "Time Looking Up: ";
	}
	
	private static String getTotalInsertTimeString() {
		return "Time Inserting: ";
	}
	
	private static String getTotalUpdateTimeString() {
		return "Time Updating: ";
	}
	
	private static String getTotalFetchingTimeString() {
		return "Time Fetching Data: ";
	}
	
	private static String getTotalTimeString() {
		return "Time Running: ";
	}
	private static String getTotalDeleteTimeString() {
		return "Time Deleting: ";
	}


	private static String getSelectedString() {
		return "Records Selected: ";
	}

	private static String getIgnoredString() {
		return "Records Ignored: ";
	}
	

	private static String getFailedString() {
		return "Records Failed: ";
	}	
}
