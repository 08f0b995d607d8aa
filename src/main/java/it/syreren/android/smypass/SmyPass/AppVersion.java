/*
 * Plain holder for an app version, its message and a Boolean forceInstall flag that can also be
 * null.
 */
package it.syreren.android.smypass.SmyPass;

public class AppVersion
{
    public String name;
    public String version;
    public String message;
    public Boolean forceInstall;
}
