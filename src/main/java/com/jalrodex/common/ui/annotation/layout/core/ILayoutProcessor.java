/*
 * Contract for one pass that applies a ViewGroup's annotations to it.
 */
package com.jalrodex.common.ui.annotation.layout.core;

import android.view.ViewGroup;

/**
 * 自动化注解处理器接口定义
 */
public interface ILayoutProcessor {

    void process(ViewGroup viewGroup);
}
