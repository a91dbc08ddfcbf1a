/*
 * Four string fields describing an update, with no logic.
 */
package com.velrero.vendingmachine.model;

public class UpdateInfo {
    public String version_code;
    public String version_name;
    public String intro;
    public String download_url;
}
