/*
 * Turns an ACRA crash report into a small JSON error record and hands it to the app's API client.
 * ACRA calls send once per report. send first has createCrashLog build the record into the
 * logJsonObj field, then passes that field to ClsDnApi.setError, so the two calls must stay in
 * that order. An exception from either step is caught in send and logged.
 */
package debug;

import android.os.Build;
import android.util.Log;

import com.galritro.doznut.ClsDnApi;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.json.JSONException;
import org.json.JSONObject;

class AcraSender implements ReportSender {
    /**
     * Holds the record between createCrashLog and setError. It stays null until the first report
     * has been built.
     */
    private JSONObject logJsonObj = null;
    private ClsDnApi dnApi;

    AcraSender(Acra acra){
        this.dnApi = new ClsDnApi(acra);
    }

    public void send(CrashReportData report){
        try {

            this.createCrashLog(report);

            this.dnApi.setError(this.logJsonObj);

        }
        catch (Exception e)
        {
            Log.e("SendMail", e.getMessage(), e);
        }
    }


    private void createCrashLog(CrashReportData report) {
        String siteCode = ACRA.getErrorReporter().getCustomData("site_code");
        String appName = ACRA.getErrorReporter().getCustomData("app_name");
        String packageName = report.get(ReportField.PACKAGE_NAME);
        String versionCode = report.get(ReportField.APP_VERSION_CODE);
        String androidVersion = report.get(ReportField.ANDROID_VERSION);
        String manufacturer = Build.MANUFACTURER;
        String phoneModel = report.get(ReportField.PHONE_MODEL);
        String product = report.get(ReportField.PRODUCT);
        String logDate = report.get(ReportField.USER_CRASH_DATE);
        // Keeps the first ten characters and the five that start at index 11. A crash date shorter
        // than 16 characters throws StringIndexOutOfBoundsException, and a null one throws
        // NullPointerException; both reach the catch in send.
        String date = logDate.substring(0, 10) + " " + logDate.substring(11, 16);
        String userCommnet = report.get(ReportField.USER_COMMENT);
        String logData = report.get(ReportField.STACK_TRACE);

        try {
            // A new object is made for each report, so keys from an earlier crash never carry
            // over. Only the type, the user comment and the stack trace are put into it.
            this.logJsonObj = new JSONObject();
            this.logJsonObj.put("type", "app_finish");
            this.logJsonObj.put("use_commnet", userCommnet);
            this.logJsonObj.put("error_log", logData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
