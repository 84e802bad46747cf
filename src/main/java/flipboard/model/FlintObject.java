/*
 * Response holding a list of ads, with success flag, code and time.
 */
package flipboard.model;

import base.BaseModel;

import java.util.List;

public class FlintObject extends BaseModel {
    public int code;
    public List<Ad> ads;
    public boolean success;
    public long time;
}
