package jalvelix;

import rogo.iot.module.cloudapi.http.IoTApiRequest;

/**
 * @param <T> type of the parsed result
 */
public abstract class ApiRequest<T> extends IoTApiRequest
{
    public ApiRequest ()
    {
        super();
    }

    /**
     * Receives the response already parsed into T; each subclass decides what to store and report.
     */
    abstract protected void handleResult(T result);
}
