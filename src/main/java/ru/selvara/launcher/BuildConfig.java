package ru.selvara.launcher;

/**
 * Константы конфигурации сборки.
 */
public final class BuildConfig {

    /**
     * Базовый адрес API.
     */
    public static final String API_BASE_URL = "https://launcher.example/";
    public static final String APPLICATION_ID = "ru.selvara.launcher";
    public static final String BUILD_TYPE = "release";
    /**
     * Флаг окружения сборки.
     */
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 40;
    public static final String VERSION_NAME = "1.0.30";

}
