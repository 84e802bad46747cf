package app.ads2;

import android.app.Application;

import app.functions.TwoArgFunction;

import app.lang.Unit;

import app.inject.ContextSource;
import app.inject.ContextUnwrapper;

public final class ImageCacheFactory implements ContextSource {
    public static TwoArgFunction<Application, String, Unit> createCache(CrashReportingSetup module) {
        return (ContextUnwrapper.createFunction(module.getCrashSetup()));
    }
}
