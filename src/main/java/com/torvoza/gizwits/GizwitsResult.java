package com.torvoza.gizwits;

import com.torvoza.BaseResult;

public class GizwitsResult extends BaseResult {

    public GizwitsResult(Gizwits.Cfg cfg, String jsonStr) {
        super(cfg, jsonStr);
    }

    /**
     * The string goes to BaseResult unchanged. error_code is read as text, as Gizwits sends it as
     * a number.
     */
    public static GizwitsResult create(Gizwits.Cfg cfg, String jsonStr) {
        return new GizwitsResult(cfg, jsonStr);
    }

    @Override
    public String getErrorCode() {
        return getStr("error_code");
    }

    @Override
    public String getErrorMsg() {
        return get("error_message");
    }

}
