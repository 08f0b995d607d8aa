/*
 * Serializable point of interest with an id, a title and a float x/y position.
 */
package it.syreren.android.smypass.SmyPass;

import java.io.Serializable;

public class SynopticPoi implements Serializable {
    public int poiId;
    public float posX;
    public float posY;
    public String title;
}
