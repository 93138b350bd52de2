/*
 * Process-wide holder for the level adapter an app registers. The field is null until
 * setLevelAdapter is called, so callers of getLevelAdapter must handle a null return.
 */
package com.dravanex.scale.adapter;

/**
 * 持有 App 注册的等级适配器；没有注册时由 {@link DefaultFatAndBmiLevelAdapter} 定等级
 */
public class LevelAdapterManager {

    private static final LevelAdapterManager INSTANCE = new LevelAdapterManager();

    private FatAndBmiLevelAdapter levelAdapter;

    public static LevelAdapterManager getInstance() {
        return INSTANCE;
    }

    public FatAndBmiLevelAdapter getLevelAdapter() {
        return levelAdapter;
    }

    public void setLevelAdapter(FatAndBmiLevelAdapter levelAdapter) {
        this.levelAdapter = levelAdapter;
    }
}
