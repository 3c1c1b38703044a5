package debug;

import android.app.Application;

import com.belvatix.doznut.R;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Application : ACRA 로 앱 비정상 종료를 AcraSender ( set_error.cm ) 에 보고
 */
@ReportsCrashes(formKey = "")
public class Acra extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
        ACRA.getErrorReporter().setReportSender(new AcraSender(this));
        ACRA.getErrorReporter().putCustomData("site_code", getString(R.string.site_code));
        ACRA.getErrorReporter().putCustomData("app_name", getString(R.string.app_name));
    }
}
