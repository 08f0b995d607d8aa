/*
 * Serializable single troubleshooting step: its text and its position as an int.
 */
package it.syreren.android.smypass.SmyPass;

import java.io.Serializable;

public class TroubleShootingContent implements Serializable {
    public String stepDescription;
    public int stepOrder;
}
