/*
 * Request of type SERVICE_SETTINGS that adds no fields of its own to RequestPos.
 */
package com.ralmedex.java.lib.connection.requestPos;

import com.ralmedex.java.lib.annotation.JsonSerializable;
import com.ralmedex.java.lib.connection.RequestPos;

@JsonSerializable
public class SettingsRequest extends RequestPos {

    public SettingsRequest() {
        super(RequestType.SERVICE_SETTINGS);
    }
}
