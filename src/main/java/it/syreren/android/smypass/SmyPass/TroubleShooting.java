/*
 * Serializable list of troubleshooting steps.
 */
package it.syreren.android.smypass.SmyPass;

import java.io.Serializable;
import java.util.ArrayList;

public class TroubleShooting implements Serializable {
    public ArrayList<TroubleShootingContent> contents;
}
