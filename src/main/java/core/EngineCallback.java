package core;

import engine.EvalResult;

/**
 * Engine callback interface<br>
 */
public interface EngineCallback {

    /**
     * Result callback<br>
     *
     * @param result @see EvalResult
     */
    public void onSessionReady(EvalResult result);
}
