package com.jalrodex.business.service.managers.tinker.config;

import com.jalrodex.business.service.BuildConfig;

/**
 * The version of the patch this build is (0 for the base package).
 */
public class BuildInfo {
    public static final int PATCH_VERSION = BuildConfig.patchVersion;
}
