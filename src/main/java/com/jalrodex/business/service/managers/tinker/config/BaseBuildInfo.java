package com.jalrodex.business.service.managers.tinker.config;

import com.jalrodex.business.service.BuildConfig;

/**
 * The base package version, the same in every patch of one base package.
 */
public class BaseBuildInfo {
    public static final String BASE_VERSION = BuildConfig.packageVersion;
}
