package ru.selvara.launcher

import java.io.IOException

class ApiRateLimitException(val retryMs: Long) :
    IOException("Слишком много запросов. Повторите через ${retryMs / 1000} с.")
