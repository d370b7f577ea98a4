package com.jalrodex.business.service.models;

import com.jalrodex.business.service.io.network.BaseResult;

/**
 * The patch check reply; data is null when there is no patch.
 */
public class PatchResult extends BaseResult {

    private PatchData data;

    public PatchData getData() {
        return data;
    }

    public static class PatchData {
        private int patchVersion;
        private String packageVersion;
        private String file;
        private String md5;

        public int getPatchVersion() {
            return patchVersion;
        }

        public String getPackageVersion() {
            return packageVersion;
        }

        /**
         * The download URL of the patch.
         */
        public String getFile() {
            return file;
        }

        public String getMd5() {
            return md5;
        }
    }
}
