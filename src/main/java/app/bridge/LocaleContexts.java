/*
 * Chooses the app's display language and builds a Context whose resources use it. resolveLocale
 * first accepts the stored preference if it appears in supportedLanguages. Otherwise it maps the
 * device locale, sending Chinese scripts and regions to zh or zh-Hant, and it defaults to zh.
 * wrapContext keeps one localized Context in static volatile fields and rebuilds it only when the
 * resolved code changes. getLocalizedString reads strings through it and falls back to the given
 * Context on failure.
 */
package app.bridge;

import config.ConfigStore;

import java.util.Arrays;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

/**
 * 按用户首选语言包装 Context 并取本地化字符串。 */
public abstract class LocaleContexts {

    /**
     * Every value resolveLocale returns is in this list, including both Chinese branches and the
     * "zh" default. Only contains() is used on it.
     */
    public static final java.util.List<String> supportedLanguages =
        Arrays.asList("zh", "zh-Hant", "en", "ja", "ko", "ru", "es", "de");

    // 使用繁体中文的地区代码
    public static final Set<String> chinaTraditionalRegions = ConfigStore.setOf(new String[]{
            "TW", "HK", "MO"
    });

    // 本地化 Context 缓存，避免每次通知/toast 重建 Context/Configuration 对象
    public static volatile android.content.Context localizedContext = null;
    /**
     * The language code the cached Context was built for. Each wrapContext call compares it with
     * the newly resolved code.
     */
    public static volatile String currentLocale = null;

    /**
     * 返回根据用户首选语言配置过的 Context，用于 getString(resId) 拿到本地化字符串。
     */
    public static android.content.Context wrapContext(android.content.Context base) {
        try {
            android.content.Context context = base;
            android.content.Context appCtx = context.getApplicationContext();
            // The application context is preferred, so the cache is built from, and keeps, that
            // context rather than the caller's.
            android.content.Context source = (appCtx != null) ? appCtx : context;
            String locale = resolveLocale(source);
            // 缓存：语言没变就复用已创建的 Context，避免重复 Configuration 拷贝 + createConfigurationContext 开销。
            android.content.Context cached = localizedContext;
            // Intrinsics.areEqual is null-safe, so the first call, where currentLocale is null,
            // always builds a Context.
            if (cached != null && Intrinsics.areEqual(currentLocale, locale)) {
                return cached;
            }
            android.content.res.Configuration config = new android.content.res.Configuration(
                source.getResources().getConfiguration()
            );
            // Locale.forLanguageTag reads "zh-Hant" as Chinese with script Hant, which lets
            // script-qualified resources be selected.
            config.setLocale(java.util.Locale.forLanguageTag(locale));
            android.content.Context wrapped = source.createConfigurationContext(config);
            localizedContext = wrapped;
            currentLocale = locale;
            return wrapped;
        } catch (Throwable ignored) {
            // On any failure the caller's Context is returned unchanged, so strings then follow
            // the device configuration.
            return base;
        }
    }

    public static String resolveLocale(android.content.Context context) {
        String pref = null;
        try {
            android.content.SharedPreferences prefs = context.getSharedPreferences(
                "FlutterSharedPreferences",
                android.content.Context.MODE_PRIVATE
            );
            // The shared_preferences plugin stores values in this file with a "flutter." key
            // prefix. A missing key or a read error leaves pref null.
            pref = prefs.getString("flutter.pref_locale", null);
        } catch (Throwable ignored) {}
        java.util.Locale device = null;
        try {
            android.content.res.Configuration cfg = context.getResources().getConfiguration();
            device = cfg.getLocales().get(0);
        } catch (Throwable ignored) {}
        java.util.List<String> supported = supportedLanguages;
        // Example: a stored "ja" returns "ja" at once. A stored "fr", or an empty value, falls
        // through to the device locale.
        if (pref != null && pref.length() != 0 && supported.contains(pref)) return pref;
        // 没有有效的首选语言时按系统语言推断。
        String rawLang = device != null ? device.getLanguage() : "";
        String language = rawLang.toLowerCase(java.util.Locale.ROOT);
        String script  = (device != null && device.getScript() != null) ? device.getScript() : "";
        // Example: yue-Hans gives "zh". Cantonese with script Hant, or with no script, gives
        // "zh-Hant".
        if (language.equals("yue")) {
            return script.equals("Hans") ? "zh" : "zh-Hant";
        } else if (language.equals("zh")) {
            if (script.equals("Hant")) return "zh-Hant";
            // script 为空时按国家区域代码（转为大写后）判断是否繁体。
            if (script.length() == 0) {
                String regionCode = (device != null && device.getCountry() != null) ? device.getCountry() : "";
                // Example: zh-TW with no script gives "zh-Hant", while zh-CN gives "zh".
                if (chinaTraditionalRegions.contains(regionCode.toUpperCase(java.util.Locale.ROOT))) return "zh-Hant";
            }
            return "zh";
        }
        // Example: a device language "de" returns "de", and "fr" returns "zh". No device locale
        // leaves the language "", which also gives "zh".
        return supported.contains(language) ? language : "zh";
    }

    /** 取已按首选语言设定过的 Context 的本地化字符串，失败 fallback 原始 Context。 */
    public static String getLocalizedString(android.content.Context base, int resId, Object... args) {
        try {
            android.content.Context context = wrapContext(base);
            String r;
            // With no arguments the one-argument getString is used, so the resource text comes
            // back raw and is not passed through format processing.
            if (args.length == 0) r = context.getString(resId);
            else r = context.getString(resId, args);
            return r;
        } catch (Throwable ignored) {
            String r;
            // The fallback repeats the lookup on the original Context. An exception thrown here
            // propagates to the caller.
            if (args.length == 0) r = base.getString(resId);
            else r = base.getString(resId, args);
            return r;
        }
    }
}
