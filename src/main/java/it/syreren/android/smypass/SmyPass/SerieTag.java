/*
 * Serializable pair of a series id and its code, with no behaviour of its own.
 */
package it.syreren.android.smypass.SmyPass;

import java.io.Serializable;

public class SerieTag implements Serializable {
    public String serieId;
    public String serieCode;
}
