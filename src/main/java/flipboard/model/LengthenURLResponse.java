/*
 * Response for lengthening a URL; the nested Result holds link, url and type strings.
 */
package flipboard.model;

import base.BaseModel;

public class LengthenURLResponse extends BaseModel {
    public static class Result extends BaseModel {
        public String link;
        public String url;
        public String type;
    }

    public Result result;
    public boolean success;
    public int code;
    public int time;
}
