/*
 * An Application subclass that, as the app process starts, initializes ACRA, installs AcraSender
 * as the report sender, and attaches the site code and app name as custom data to crash reports.
 */
package debug;

import android.app.Application;

import com.belvatix.doznut.R;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

/**
 * Application : ACRA 로 앱 비정상 종료를 AcraSender ( set_error.cm ) 에 보고
 * - 수집 항목은 AcraSender 가 읽는 것만
 */
@ReportsCrashes(formKey = "", customReportContent = {ReportField.PACKAGE_NAME, ReportField.APP_VERSION_CODE,
        ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.PRODUCT, ReportField.USER_CRASH_DATE,
        ReportField.USER_COMMENT, ReportField.STACK_TRACE})
public class Acra extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // init has to run first, because the error reporter is only used after ACRA has been set
        // up.
        ACRA.init(this);
        ACRA.getErrorReporter().setReportSender(new AcraSender(this));
        ACRA.getErrorReporter().putCustomData("site_code", getString(R.string.site_code));
        ACRA.getErrorReporter().putCustomData("app_name", getString(R.string.app_name));
    }
}
