package com.torvoza.gizwits;

import com.torvoza.BaseResult;

public class GizwitsResult extends BaseResult {

    public GizwitsResult(Gizwits.Cfg cfg, String jsonStr) {
        super(cfg, jsonStr);
    }

    /**
     * The string goes to BaseResult unchanged. error_code must parse as a string, or the cast in
     * getErrorCode fails.
     */
    public static GizwitsResult create(Gizwits.Cfg cfg, String xmlStr) {
        return new GizwitsResult(cfg, xmlStr);
    }

    @Override
    public String getErrorCode() {
        return (String) get("error_code");
    }

    @Override
    public String getErrorMsg() {
        return (String) attrs.get("error_message");
    }

}
