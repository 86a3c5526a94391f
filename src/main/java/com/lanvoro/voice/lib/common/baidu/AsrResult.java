package com.lanvoro.voice.lib.common.baidu;

/**
 * A recognition answer in the service's JSON form: err_no "0" and the words in result, or a
 * nonzero err_no and err_msg.
 */
public class AsrResult {

    private String id;

    private String err_no;

    private String err_msg;

    private Result result;

    public void setId(String id) {
        this.id = id;
    }

    public void setErr_no(String err_no) {
        this.err_no = err_no;
    }

    public void setErr_msg(String err_msg) {
        this.err_msg = err_msg;
    }

    public void setResult(Result result) {
        this.result = result;
    }
}
