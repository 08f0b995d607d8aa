/*
 * Subclasses the platform WebView to drive form fields in the loaded page and to hear back from
 * it. Setter methods escape their arguments, build a call to a page function such as
 * setTextBox('name','value') and run it as script. Every constructor registers a bridge object
 * under the script name "JavaScriptInterface", and the page uses it to push messages and
 * input-field JSON back to the delegate. A call to getInputFields returns nothing itself; field
 * data reaches the delegate only if the page then calls sendInputFields.
 */
package com.privezo.alto;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Map;

public class AltoWebView extends WebView {

    /**
     * Field type codes that choose which page function setField and setFieldError call; a code
     * outside 1 to 5 falls to the default text-box style branch in setFieldError and builds no
     * command in setField.
     */
    public final static int kWebField_TextBox       = 1;
    public final static int kWebField_CheckBox      = 2;
    public final static int kWebField_CheckBoxMulti = 3;
    public final static int kWebField_DropDown_List = 4;
    public final static int kWebField_Slider        = 5;

    /**
     * Read by the bridge methods without a null check, so it should be set before the page can
     * call sendMessage or sendInputFields.
     */
    public AltoWebViewDelegate delegate;

    public interface AltoWebViewDelegate {
        void altoWebViewDidReceiveInputFields(AltoJSONObject inputFields);
        void altoWebViewDidReceiveMessage(String message);
    }

    public AltoWebView(Context context) {
        super(context);
        // Attach the JavaScript bridge
        setWebChromeClient(new WebChromeClient());
        // Only methods marked @JavascriptInterface on the bridge can be called from page script,
        // which reaches it as window.JavaScriptInterface.
        addJavascriptInterface(new JavaScriptInterface(context), "JavaScriptInterface");
    }

    public AltoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attach the JavaScript bridge
        setWebChromeClient(new WebChromeClient());
        addJavascriptInterface(new JavaScriptInterface(context), "JavaScriptInterface");
    }

    public AltoWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attach the JavaScript bridge
        setWebChromeClient(new WebChromeClient());
        addJavascriptInterface(new JavaScriptInterface(context), "JavaScriptInterface");
    }

    /**
     * Text box, check boxes, slider and any unknown code share one branch; only the drop-down list
     * uses the Picker variants. For example, (kWebField_DropDown_List, "city", true) runs
     * addErrorClassPicker('city').
     */
    public void setFieldError(int fieldType, String name, Boolean hasError) {
        name = escapeJsString(name);
        String cmd = "";
        switch(fieldType) {
            case kWebField_TextBox:
            case kWebField_CheckBox:
            case kWebField_CheckBoxMulti:
            case kWebField_Slider:
            default:
                if (hasError) {
                    cmd = "addErrorClass('" + name + "')";
                }
                else {
                    cmd = "removeErrorClass('" + name + "')";
                }
                break;
            case kWebField_DropDown_List:
                if (hasError) {
                    cmd = "addErrorClassPicker('" + name + "')";
                }
                else {
                    cmd = "removeErrorClassPicker('" + name + "')";
                }
                break;
        }

        // evaluateJavascript exists from API 19 (KITKAT); older devices run the same text as a
        // javascript: URL. Every method here uses this same branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.evaluateJavascript(cmd,null);
        }
        else {
            this.loadUrl("javascript:" + cmd);
        }
    }

    /**
     * A null value makes the call a no-op. A field code outside the cases leaves cmd empty, and
     * that empty script is still run.
     */
    public void setField(int fieldType, String name, String value) {
        if (value == null) {
            return;
        }

        value = escapeJsString(value);
        name = escapeJsString(name);

        String cmd = "";
        switch(fieldType) {
            case kWebField_TextBox:
                cmd = "setTextBox('" + name + "'" + "," + "'" + value + "')";
                break;
            case kWebField_CheckBox:
                // Boolean.valueOf yields true only for "true" in any letter case, so "1" or "yes"
                // sets the box to false.
                Boolean boolValue = Boolean.valueOf(value);
                if (boolValue) {
                    cmd = "setCheckBox('" + name + "'" + "," + "'" + "true" + "')";
                }
                else {
                    cmd = "setCheckBox('" + name + "'" + "," + "'" + "false" + "')";
                }
                break;
            case kWebField_CheckBoxMulti:
                cmd = "setCheckBoxMulti('" + name + "'" + "," + "'" + value + "')";
                break;
            case kWebField_Slider:
                cmd = "setSlider('" + name + "'" + "," + "'" + value + "')";
                break;
            case kWebField_DropDown_List:
                cmd = "setDropdownList('" + name + "'" + "," + "'" + value + "')";
                break;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.evaluateJavascript(cmd,null);
        }
        else {
            this.loadUrl("javascript:" + cmd);
        }
    }

    /**
     * Only the drop-down code builds anything. Each map adds one addOptionDropdownList call from
     * its "value" and "description" entries, joined with semicolons into one script so options are
     * added in list order.
     */
    public void setField(int fieldType, String name, ArrayList<Map<String, String>> value) {
        if (value == null) {
            return;
        }
        name = escapeJsString(name);

        String cmd = "";
        switch(fieldType) {
            case kWebField_DropDown_List:
                for (Map<String, String> item: value) {
                    String itemID = item.get("value");
                    // if the string has the ' inside, escape it
                    itemID = itemID.replace("\\", "\\\\").replace("'", "\\'");
                    String itemName = escapeJsString(item.get("description"));
                    cmd += "addOptionDropdownList('" + name + "'" + "," + "'" + itemID + "'" + "," + "'" + itemName + "'" + ");";
                }
                break;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.evaluateJavascript(cmd,null);
        }
        else {
            this.loadUrl("javascript:" + cmd);
        }
    }

    /**
     * Asks the page to report its fields; any answer comes back later on the bridge thread through
     * sendInputFields.
     */
    public void getInputFields() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.evaluateJavascript("getInputFields()",null);
        }
        else {
            this.loadUrl("javascript:" + "getInputFields()");
        }
    }

    /**
     * Runs cmd exactly as given, with no escaping, so quotes in caller data must already be
     * escaped.
     */
    public void callJavascript(String cmd) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.evaluateJavascript(cmd,null);
        }
        else {
            this.loadUrl("javascript:" + cmd);
        }
    }

    /**
     * Makes text fit inside a quoted script literal. Backslashes are doubled first so the
     * backslashes added by later steps are not doubled again. For example, O'Neil followed by a
     * newline becomes O\'Neil\n. U+2028 and U+2029 are escaped because older script engines treat
     * them as line ends inside a string. Null stays null and then concatenates as the text "null".
     */
    private static String escapeJsString(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /** Bridge exposed to the page's JavaScript */
    public class JavaScriptInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        /** Send message to the application */
        @JavascriptInterface
        public void sendMessage(String message) {
            // Bridge calls arrive on a thread of the WebView, not the UI thread, so the delegate
            // must switch threads before touching views.
            delegate.altoWebViewDidReceiveMessage(message);
        }

        /** Send input fields to the application */
        @JavascriptInterface
        public void sendInputFields(String inputFields) {
            try {
                // If the text fails to parse, the delegate is not called; that error, and any
                // exception the delegate throws, is only logged at debug level.
                AltoJSONObject json = new AltoJSONObject(inputFields);
                delegate.altoWebViewDidReceiveInputFields(json);
            }
            catch(Exception ex) {
                Log.d("VetApp", ex.toString());
            }
        }
    }
}
