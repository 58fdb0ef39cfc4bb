/*
 * Builds the message as ErrorCode:Description from a response map. A missing key shows as null, as
 * in "E12:null".
 */
package com.talreria.core.tools;

import java.util.HashMap;

public class WebServiceException extends Exception {

    public WebServiceException(HashMap<String, ?> map) {
        super(map.get("ErrorCode") + ":" + map.get("Description"));
    }

    private static final long serialVersionUID = -2916765585734794016L;

}
