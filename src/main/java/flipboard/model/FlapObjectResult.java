/*
 * Generic response envelope: a success flag, codes, a time, messages and a typed result payload.
 */
package flipboard.model;

import base.BaseModel;

public class FlapObjectResult<T> extends BaseModel {
    public boolean success;

    public int code;
    public int errorcode;
    public long time;

    public String displaymessage;
    public String errormessage;
    public String message;

    public T result;
}
