/*
 * Static provider that returns the crash-reporting setup function held by the module, with
 * Dagger's null check applied to it.
 */
package app.ads2;

import android.app.Application;

import dagger.internal.Preconditions;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ImageCacheFactory {
    public static Function2<Application, String, Unit> provide(CrashReportingSetup module) {
        return Preconditions.checkNotNullFromProvides(module.getCrashSetup());
    }
}
