/*
 * Shows a chat page that needs a server-issued token. When the base fragment calls setupFragment,
 * or the user taps retry, getToken shows a status label and spinner and asks the shared
 * WebServiceManager for a token. The manager's callbacks handle only the action stored in
 * getChatTokenAction; on success openChat fills the URL template and loads it. The fragment
 * registers as a delegate in onCreate and unregisters in onDestroy.
 */
package it.syreren.android.smypass;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privezo.alto.AltoFragment;
import com.privezo.alto.AltoReturnCode;
import com.privezo.alto.AltoUtil;

import it.syreren.android.smypass.webservice.WebServiceAction;
import it.syreren.android.smypass.webservice.WebServiceManager;

public class ChatFragment extends AltoFragment implements WebServiceManager.WebServiceManagerDelegateGetChatToken {

    /**
     * #USERNAME# and #TOKEN# are placeholders replaced in openChat.
     */
    private static final String CHAT_URL = "https://www.vendor.example/profilo/smypass-chat-from-mobile?userName=#USERNAME#&token=#TOKEN#";

    private View rootView;

    private WebServiceManager webServiceManager;
    private WebServiceAction getChatTokenAction;

    private TextView lblMessage;
    private ProgressBar activityIndicator;
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.webServiceManager = AppDelegate.getInstance().webServiceManager;
        this.webServiceManager.addDelegate(this);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The inflated view is cached, so a second onCreateView returns the same view and the
        // WebView keeps its loaded page; portrait orientation is still set on each call.
        if (this.rootView != null) {
            return this.rootView;
        }

        this.rootView = inflater.inflate(R.layout.fragment_chat, null);

        lblMessage = this.rootView.findViewById(R.id.lblMessage);
        this.activityIndicator = this.rootView.findViewById(R.id.activityIndicator);
        this.webView = this.rootView.findViewById(R.id.webView);
        this.webView.setWebViewClient(new MyWebViewClient());
        // The chat page needs script and DOM storage to run.
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);

        return this.rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);

        //set the title of the page to the left title bar
        Toolbar toolbar = this.getActivity().findViewById(R.id.toolbar);
        TextView lblTitle = toolbar.findViewById(R.id.lblTitle);
        lblTitle.setText(this.getString(R.string.menu_chat));

        //clear all the preceding menu items
        menu.clear();

        //add new menu items
        inflater.inflate(R.menu.chat_fragment_right_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_retry) {
            // A new request replaces getChatTokenAction, so a late answer to an earlier request
            // fails the identity check and is ignored.
            this.getToken();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this the manager would keep calling back into a destroyed fragment.
        this.webServiceManager.removeDelegate(this);
    }


    @Override
    public void setupFragment(final Bundle savedInstanceState) {

       this.getToken();
    }

    /**
     * Touches the views, so it needs onCreateView to have run.
     */
    private void getToken() {
        this.lblMessage.setVisibility(View.VISIBLE);
        this.lblMessage.setText(getString(R.string.retrieving_chat_token));
        this.activityIndicator.setVisibility(View.VISIBLE);

        this.getChatTokenAction = this.webServiceManager.getChatToken();
    }


    // ----------------------------------------- //
    // -- Override WebServiceManagerDelegate  -- //
    // ----------------------------------------- //

    @Override
    public void didProgress(WebServiceAction action, float progress) {
    }

    @Override
    public void didGetChatToken(WebServiceAction action, String chatToken) {
        // Compares by identity, so callbacks meant for other listeners or older requests are
        // skipped.
        if (action != this.getChatTokenAction) {
            return;
        }

        this.getChatTokenAction = null;
        // The label stays visible here because openChat changes its text.
        this.activityIndicator.setVisibility(View.GONE);

        // Open the chat
        this.openChat(chatToken);
    }

    @Override
    public void didFailGetChatToken(WebServiceAction action, AltoReturnCode rc) {
        if (action != this.getChatTokenAction) {
            return;
        }

        this.getChatTokenAction = null;

        // Hides both indicators, then hands the return code to the shared failure handler with a
        // chat-specific message.
        this.lblMessage.setVisibility(View.GONE);
        this.activityIndicator.setVisibility(View.GONE);
        WebServiceManager.manageWebServiceFail(this.getContext(), rc, this.getString(R.string.error_accessing_chat), null);
    }


    private void openChat(String chatToken) {
        // Open the chat using the chatToken
        this.lblMessage.setText(this.getString(R.string.accessing_chat));
        this.activityIndicator.setVisibility(View.VISIBLE);
        // Needs webServiceManager.currentUser to be set. Both values are encoded as query values.
        String chatURL = CHAT_URL.replace("#USERNAME#", Uri.encode(webServiceManager.currentUser.realmGet$username())).replace("#TOKEN#", Uri.encode(chatToken));

        // For example, user name "a b" becomes userName=a%20b; the label and spinner stay visible
        // until onPageFinished.
        this.webView.loadUrl(chatURL);
    }

    public class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links with any scheme other than http or https are handed to the system as
            // ACTION_VIEW intents. When no app handles them, a warning is shown.
            if (!(url.startsWith("http:") || url.startsWith("https:"))) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    AltoUtil.showWarning(getContext(), getString(R.string.error_opening_file));
                }
                // Returning true stops the WebView loading a non-web link that has been handed to
                // another app.
                return true;
            }
            // Returning false lets the WebView load http and https pages itself.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every finished page load, including later navigation inside the chat.
            lblMessage.setVisibility(View.GONE);
            activityIndicator.setVisibility(View.GONE);
        }
    }
}
