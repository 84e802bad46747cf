/*
 * Returns the Context held by a ContextHolder after passing it through ContextUnwrapper.unwrap.
 */
package app.context;

import android.content.Context;

import factories.ContextSource;
import xl.ContextUnwrapper;

public final class ContextHelper implements ContextSource {

    public static Context getContext(ContextHolder holder){
        return ContextUnwrapper.unwrap(holder.getContext());
    }
}
