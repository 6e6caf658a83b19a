/*
 * Subclasses EvalResult only to make its protected setters reachable from package core. Each
 * override forwards unchanged to the superclass, so code in core can fill in result fields.
 */
package core;

import engine.EvalResult;

class AiEngineSessionAdapter extends EvalResult {

    @Override
    protected void setAudio(byte[] audio) {
        super.setAudio(audio);
    }

    @Override
    protected void setLast(boolean last) {
        super.setLast(last);
    }

    @Override
    protected void setRecFilePath(String recFilePath) {
        super.setRecFilePath(recFilePath);
    }

    @Override
    protected void setText(String text) {
        super.setText(text);
    }

    @Override
    protected void setError(int errId, String error) {
        super.setError(errId, error);
    }

    @Override
    protected void setTokenId(String tokenId) {
        super.setTokenId(tokenId);
    }

    @Override
    protected void setType(EvalResult.ResultType resultType) {
        super.setType(resultType);
    }
}
