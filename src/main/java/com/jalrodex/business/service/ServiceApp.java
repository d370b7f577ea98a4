/*
 * Application entry point that passes startup to Tinker's loader, naming ServiceAppLike as the
 * class that receives the application lifecycle.
 */
package com.jalrodex.business.service;

import com.tencent.tinker.loader.app.TinkerApplication;

public class ServiceApp extends TinkerApplication {

    public ServiceApp() {
        // Both classes are passed by name as strings rather than referenced, so renaming either
        // class means updating these literals too.
        super(7, "com.jalrodex.business.service.ServiceAppLike",
                "com.tencent.tinker.loader.TinkerLoader", false);
    }
}
