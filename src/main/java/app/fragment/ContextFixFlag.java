/*
 * Reads the optionally bound flag through an entry point on the given context. The context fix
 * counts as disabled when nothing is bound or when the bound value is true.
 */
package app.fragment;

import android.content.Context;

import java.util.Set;

import entrypoint.EntryPoints;

import app.util.functional.Preconditions;

public final class ContextFixFlag {

    public interface FlagSource {
        Set<Boolean> flagValues();
    }

    public static boolean isContextFixDisabled(Context context) {
        Set<Boolean> flagValues = EntryPoints.get(context, FlagSource.class).flagValues();
        // At most one value may be bound, and a larger set fails this state check before the value
        // is read.
        Preconditions.checkState(flagValues.size() <= 1, "Cannot bind the flag @DisableFragmentGetContextFix more than once.");

        // Disabled when no value is bound
        return flagValues.isEmpty() || flagValues.iterator().next();
    }
}
