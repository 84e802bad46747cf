/*
 * Data for a share action: the id and URL fields are serialized, while the image URI, text and
 * section URL are transient.
 */
package flipboard.sharepackages;

import android.net.Uri;

import base.BaseModel;

public final class SharePackage extends BaseModel {
    public String id;
    public String sourceURL;
    public String shortFlipboardPreviewUrl;
    public String shortURL;
    public transient Uri imageUri;
    public transient String text;
    public transient String sectionUrl;
}
