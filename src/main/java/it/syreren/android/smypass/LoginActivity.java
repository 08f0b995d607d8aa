/*
 * Logs a user in through the shared WebServiceManager, which answers asynchronously through the
 * delegate callbacks. The action returned by login is kept in loginAction, so callbacks for any
 * other action are ignored. On success, the user is saved via DataManager and online mode is set.
 * On failure, a server error message is shown. If the service could not be reached, the stored
 * user's encrypted password is compared with the encrypted typed password to allow entry in
 * offline mode.
 */
package it.syreren.android.smypass;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.privezo.alto.AltoAppCompatActivity;
import com.privezo.alto.AltoReturnCode;
import com.privezo.alto.AltoReturnCode.Codes;
import com.privezo.alto.AltoUtil;

import it.syreren.android.smypass.SmyPass.DataManager;
import it.syreren.android.smypass.SmyPass.PasswordEncrypter;
import it.syreren.android.smypass.SmyPass.SmiResponse;
import it.syreren.android.smypass.SmyPass.User;
import it.syreren.android.smypass.webservice.WebServiceAction;
import it.syreren.android.smypass.webservice.WebServiceManager;

/**
 * Login screen. A user the service accepts is stored for offline use; with the service out of
 * reach, a stored user with the same password enters in offline mode.
 */
public class LoginActivity extends AltoAppCompatActivity implements WebServiceManager.WebServiceManagerDelegateLogin {

    private EditText txtUsername;
    private EditText txtPassword;
    private Button btnLogin;
    private ProgressBar activityIndicator;

    private WebServiceManager webServiceManager;
    private WebServiceAction loginAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isLonelyActivity = true;
        if (checkIfAndroidKilledMyApp()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_login);

        webServiceManager = AppDelegate.getInstance().webServiceManager;
        // Paired with removeDelegate in onDestroy; the null check there covers the early finish,
        // where this line is never reached.
        webServiceManager.addDelegate(this);

        txtUsername = findViewById(R.id.txtUsername);
        txtPassword = findViewById(R.id.txtPassword);
        activityIndicator = findViewById(R.id.activityIndicator);
        btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webServiceManager != null) webServiceManager.removeDelegate(this);
    }

    private void login() {
        // The username is trimmed but the password is not, so spaces in a password count, here and
        // in the offline check.
        String username = txtUsername.getText().toString().trim();
        String password = txtPassword.getText().toString();
        if (username.length() == 0 || password.length() == 0) {
            AltoUtil.showWarning(this, getString(R.string.invalid_form));
            return;
        }

        // The button stays disabled until a callback arrives, which prevents a second request
        // meanwhile.
        btnLogin.setEnabled(false);
        activityIndicator.setVisibility(View.VISIBLE);
        loginAction = webServiceManager.login(username, password);
    }

    @Override
    public void didLogin(WebServiceAction action, User user) {
        // Only the pending action is handled; clearing loginAction makes a repeated callback for
        // the same action do nothing.
        if (action != loginAction) return;
        loginAction = null;

        webServiceManager.currentUser = user;
        // Saved so that a later offline login can find this user by username.
        DataManager.saveUser(user);
        AppDelegate.getInstance().isOfflineMode = false;
        gotoMain();
    }

    @Override
    public void didFailLogin(WebServiceAction action, AltoReturnCode returnCode) {
        if (action != loginAction) return;
        loginAction = null;
        btnLogin.setEnabled(true);
        activityIndicator.setVisibility(View.GONE);

        // A server response error shows the server's own message and never tries offline entry;
        // for this code, returnCode.object is cast to SmiResponse.
        if (returnCode.returnCode == Codes.WEB_SERVICE_MANAGER_ERROR_SERVER_RESPONSE) {
            AltoUtil.showWarning(this, ((SmiResponse) returnCode.object).responseMessage);
            return;
        }

        // The service counts as unreachable when there is no internet or an HTTP error has status
        // 0; a real status such as 500 is not unreachable and goes to the generic handler.
        boolean unreachable = returnCode.returnCode == Codes.WEB_SERVICE_MANAGER_NO_INTERNET
                || (returnCode.returnCode == Codes.WEB_SERVICE_MANAGER_ERROR_HTTP && returnCode.httpReturnCode == 0);
        // The fields are read again here, so edits made while the request ran are the ones
        // checked.
        User storedUser = DataManager.getUser(txtUsername.getText().toString().trim());
        if (unreachable && storedUser != null
                && storedUser.encryptedPassword.equals(PasswordEncrypter.encryptPassword(txtPassword.getText().toString()))) {
            webServiceManager.currentUser = storedUser.getUnmanaged();
            AppDelegate.getInstance().isOfflineMode = true;
            gotoMain();
            return;
        }

        // Every other failure, including an unreachable service with no matching stored user, goes
        // to the shared failure handler.
        WebServiceManager.manageWebServiceFail(this, returnCode, getString(R.string.error_retrieving_data), null);
    }

    @Override
    public void didProgress(WebServiceAction action, float progress) {
    }

    private void gotoMain() {
        // finish removes the login screen, so Back from the main screen does not return to it.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
