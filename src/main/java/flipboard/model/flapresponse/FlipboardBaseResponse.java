package flipboard.model.flapresponse;

import base.BaseModel;

/** The envelope of most content-API answers: success, or the error. */
public class FlipboardBaseResponse extends BaseModel {
    public boolean success;
    public int errorcode;
    public String errormessage;
    public String displaymessage;
}
