/*
 * Response wrapper holding the list of magazines returned by a request.
 */
package flipboard.model;

import base.BaseModel;

import java.util.List;

public class MagazineListResult extends BaseModel {
    public List<Magazine> magazines;
}
