/*
 * Turns recognition responses into log lines and reports whether a response ends the stream. print
 * logs middle and final word lists through parseWords, plus heartbeats and last markers, ignores
 * THIRD and throws on any other type. It then returns true for a LAST response or for any response
 * with a non-zero error number.
 */
package com.lanvoro.voice.lib.common.baiduAsrV2;

import com.lib.commonlib.utils.MLog;

import java.util.logging.Logger;

public class ResponsePrinter {
    private static final Logger logger = Logger.getLogger("main");

    /**
     * For words a and b and no uncertain words, the result is word:["a";"b"];uncertain_word:[].
     */
    private static String parseWords(StreamApi.ASRResult result) {
        StringBuilder sb = new StringBuilder();
        sb.append("word:[");
        for (int i = 0; i < result.getWordCount(); ++i) {
            if (i > 0) {
                sb.append(";");
            }
            sb.append("\"");
            sb.append(result.getWord(i));
            sb.append("\"");
        }
        sb.append("]");

        sb.append(";");

        sb.append("uncertain_word:[");
        for (int i = 0; i < result.getUncertainWordCount(); ++i) {
            if (i > 0) {
                sb.append(";");
            }
            sb.append("\"");
            sb.append(result.getUncertainWord(i));
            sb.append("\"");
        }
        sb.append("]");

        return sb.toString();
    }

    /**
     * Returns true when the stream is done, meaning a LAST response or a non-zero error number.
     * The error check also applies to middle and final results.
     */
    public static boolean print(StreamApi.APIResponse response, String prefix) {
        boolean result = false;
        String id = response.getId();
        switch (response.getType()) {
            case API_RESP_TYPE_MIDDLE:
                MLog.i("[" + prefix + "]recv middle res:" + parseWords(response.getResult()) + "; id:" + id);
                break;
            case API_RESP_TYPE_RES:
                MLog.i("[" + prefix + "]recv final res:" + parseWords(response.getResult()) + "; id:" + id);

                break;
            case API_RESP_TYPE_THIRD:
                break;
            case API_RESP_TYPE_HEART:
                MLog.i("[" + prefix + "]recv heart; id:" + id);
                break;
            case API_RESP_TYPE_LAST:
                result = true;
                MLog.i("[" + prefix + "]recv last r; id:" + id);
                break;
            default:
                // Unknown types stop processing with an exception instead of being skipped, and
                // the caller catches it.
                throw new RuntimeException("type unknown:" + response.getType());
        }

        if (response.hasErrNo() && response.getErrNo() != 0) {
            MLog.i("[" + prefix + "] asr error, err_no: " + response.getErrNo() +
                    "; err_msg: " + response.getErrMsg() + " ; id:" + id);
            result = true;
        }
        return result;
    }

}
