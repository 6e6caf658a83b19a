package engine;

import org.json.JSONObject;

/**
 * 评测结果。
 */
public class EvalResult {

    /**
     * Type of a result. UNKNOWN is the default until setType is called.
     */
    public enum ResultType {
        UNKNOWN,
        ERROR,		/**< 出错 */
        RESULT,	    /**< 评分结果 */
        BIN,	    /**< 语音合成音频数据 */
        VAD,	    /**< 语音活动检测 */
        SOUND_INTENSITY    /**< 音量大小 */
    }

    private String tokenId = null;    // token id
    private boolean last = false;	  // 是否为最后一个result
    private ResultType type = ResultType.UNKNOWN;		// 结果的类型
    private String text = null;		    // 结果的文本
    private byte[] audio = null;	    // 语音合成数据
    private String recFilePath = null; // 记录文件路径

    /**
     * 获取语音合成的音频数据。
     * @return byte[] 音频数据。该方法可能返回null。
     */
    public byte[] getAudio(){
        return audio;
    }

    /**
     * 判断是否为eof。
     * @return boolean true表示是eof，false不是。
     */
    public boolean isLast() {
        return last;
    }

    /**
     * 获取录音文件路径。
     * @return String 录音文件路径。如果是录音评测，且有录音保存为一个文件时，改方法返回录音文件。否则返回null。
     */
    public String getRecFilePath() {
        return recFilePath;
    }

    /**
     * 仅内部使用。
     */
    protected void setAudio(byte[] audio){
        this.audio = audio;
    }

    /**
     * 仅内部使用。
     */
    protected void setLast(boolean last) {
        this.last = last;
    }

    /**
     * 仅内部使用。
     */
    protected void setRecFilePath(String recFilePath) {
        this.recFilePath = recFilePath;
    }

    /**
     * 仅内部使用。
     */
    protected void setText(String text) {
        this.text = text;
    }

    /**
     * 仅内部使用。
     */
    protected void setError(final int errId, final String error) {
        // Builds the error text as JSON, with the message escaped by JSONObject.quote. For
        // example, setError(900010, "a\"b") gives {"errId":900010, "error":"a\"b"}.
        this.text = "{\"errId\":"  + errId + ", \"error\":" + JSONObject.quote(error) + "}";
    }

    /**
     * 仅内部使用。
     */
    protected void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    /**
     * 仅内部使用。
     */
    protected void setType(ResultType type) {
        this.type = type;
    }

    /**
     * 获取评测结果的文本数据。
     * @return String 评测结果文本数据。
     */
    public String getText() {
        return text;
    }

    /**
     * 获取token id。
     * token id用于评测开始后，评测结束之前的语音数据唯一的id标识。
     * @return String token id。
     */
    public String getTokenId() {
        return tokenId;
    }

    /**
     * 获取评测结果的类型。
     * 类型有可能是UNKNOWN，ERROR，RESULT， BIN，VAD，SOUND_INTENSITY。
     * @return EvalResult.ResultType 类型。
     */
    public ResultType getType() {
        return type;
    }

    /**
     * Length of the text, 0 when there is none.
     */
    public int textLength() {
        return text != null ? text.length() : 0;
    }

    /**
     * Length of the audio data, 0 when there is none.
     */
    public int dataLength() {
        return audio != null ? audio.length : 0;
    }

    @Override
    public String toString() {
        // The audio bytes are left out of the string form.
        return "EvalResult{" +
                "tokenId='" + tokenId + '\'' +
                ", isLast=" + last +
                ", type=" + type +
                ", text='" + text + '\'' +
                ", recFilePath='" + recFilePath + '\'' +
                '}';
    }
}
