/*
 * Checks under Robolectric that AltoWebView turns field updates into calls of page JavaScript
 * functions, read back from ShadowWebView as the last evaluated script. It also checks that the
 * JavaScriptInterface bridge hands parsed input fields and messages to the delegate.
 */
package com.privezo.alto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: AltoWebView fills and marks a page's form fields and receives fields and messages through its bridge. */
@RunWith(RobolectricTestRunner.class)
public class AltoWebViewTest {
    private AltoWebView webView;
    private ShadowWebView page;

    @Before
    public void createWebView() {
        webView = new AltoWebView(RuntimeEnvironment.getApplication());
        page = shadowOf(webView);
    }

    private static Map<String, String> option(String value, String description) {
        Map<String, String> option = new HashMap<>();
        option.put("value", value);
        option.put("description", description);
        return option;
    }

    @Test
    public void fillsAndMarksFieldsThroughThePageFunctions() {
        // Each row holds a field type code, a value and the expected script. The name na'me tests
        // escaping: a quote becomes backslash-quote, a backslash is doubled and a newline becomes
        // backslash-n.
        String[][] calls = {
                {"1", "it's \\ here", "setTextBox('na\\'me','it\\'s \\\\ here')"},
                {"1", "two\nlines", "setTextBox('na\\'me','two\\nlines')"},
                {"2", "TRUE", "setCheckBox('na\\'me','true')"},
                {"2", "1", "setCheckBox('na\\'me','false')"},
                {"3", "a,b", "setCheckBoxMulti('na\\'me','a,b')"},
                {"4", "IT", "setDropdownList('na\\'me','IT')"},
                {"5", "7", "setSlider('na\\'me','7')"},
        };
        for (String[] call : calls) {
            webView.setField(Integer.parseInt(call[0]), "na'me", call[1]);
            // For checkboxes, the uppercase value TRUE gives 'true' while "1" gives 'false'.
            assertEquals(call[2], page.getLastEvaluatedJavascript());
        }
        webView.setField(AltoWebView.kWebField_TextBox, "name", (String) null);
        // A null value evaluates nothing, so the last script is still the slider call.
        assertEquals("setSlider('na\\'me','7')", page.getLastEvaluatedJavascript());

        // The text box and the slider use addErrorClass and removeErrorClass, while drop-down
        // lists use the Picker variants.
        webView.setFieldError(AltoWebView.kWebField_TextBox, "email", true);
        assertEquals("addErrorClass('email')", page.getLastEvaluatedJavascript());
        webView.setFieldError(AltoWebView.kWebField_Slider, "email", false);
        assertEquals("removeErrorClass('email')", page.getLastEvaluatedJavascript());
        webView.setFieldError(AltoWebView.kWebField_DropDown_List, "country", true);
        assertEquals("addErrorClassPicker('country')", page.getLastEvaluatedJavascript());
        webView.setFieldError(AltoWebView.kWebField_DropDown_List, "country", false);
        assertEquals("removeErrorClassPicker('country')", page.getLastEvaluatedJavascript());

        ArrayList<Map<String, String>> options = new ArrayList<>();
        options.add(option("IT", "Italia"));
        options.add(option("FR", "Côte d'Azur"));
        // An option list gives one addOptionDropdownList call per option, joined into one script,
        // with descriptions escaped like values.
        webView.setField(AltoWebView.kWebField_DropDown_List, "country", options);
        assertEquals("addOptionDropdownList('country','IT','Italia');addOptionDropdownList('country','FR','Côte d\\'Azur');",
                page.getLastEvaluatedJavascript());

        webView.getInputFields();
        assertEquals("getInputFields()", page.getLastEvaluatedJavascript());
    }

    @Test
    public void bridgeHandsInputFieldsAndMessagesToTheDelegate() throws Exception {
        ArrayList<Object> received = new ArrayList<>();
        webView.delegate = new AltoWebView.AltoWebViewDelegate() {
            @Override
            public void altoWebViewDidReceiveInputFields(AltoJSONObject inputFields) { received.add(inputFields); }

            @Override
            public void altoWebViewDidReceiveMessage(String message) { received.add(message); }
        };
        // The bridge is the object the view registered under the name JavaScriptInterface.
        AltoWebView.JavaScriptInterface bridge = (AltoWebView.JavaScriptInterface) page.getJavascriptInterface("JavaScriptInterface");

        bridge.sendInputFields("{\"email\":\"a@b.it\",\"hours\":5}");
        // Malformed JSON reaches no delegate method, so only two items are received in all.
        bridge.sendInputFields("{not json");
        bridge.sendMessage("saved");

        assertEquals(2, received.size());
        AltoJSONObject fields = (AltoJSONObject) received.get(0);
        assertEquals("a@b.it", fields.getString("email"));
        assertEquals(5, fields.getInt("hours"));
        assertEquals("saved", received.get(1));
    }
}
