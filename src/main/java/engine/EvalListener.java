package engine;

/**
 * 评测事件监听器。
 * @note 以下回调方法在内部线程中被调用，如果需要在指定线程中处理返回结果，需要自行处理线程切换。
 *
 */
public interface EvalListener{
    /**
     * 返回评测结果回调方法。
     * @param tokenId  	  token id。
     * @param result 		  返回结果。
     */
    void onResult(String tokenId, EvalResult result);

    /**
     * 错误回调方法。
     * @param tokenId  	  token id。
     * @param result 		  返回结果，其中包含错误信息。
     */
    void onError(String tokenId, EvalResult result);

    /**
     * 发音数据回调方法。
     * @param tokenId  	  token id。
     * @param result 		  返回结果，其中包含音频数据。
     */
    void onBin(String tokenId, EvalResult result);

    /**
     * VAD状态回调方法。
     * @param tokenId  	  token id。
     * @param result 		  返回结果，其中包含VAD数据。
     */
    void onVad(String tokenId, EvalResult result);

    /**
     * 声音强度回调方法。
     * @param tokenId  	  token id。
     * @param result 		  返回结果，其中包含声音强度数据。
     */
    void onSoundIntensity(String tokenId, EvalResult result);

    /**
     * 未知(错误)类型回调方法。
     * @param tokenId  	  token id。
     * @param result 		  返回结果。
     */
    void onUnknown(final String tokenId, final EvalResult result);
}
